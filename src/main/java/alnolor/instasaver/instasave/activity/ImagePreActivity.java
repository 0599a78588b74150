/*
 * Displays one image from the fileInfo inherited from BasePreActivity, checked after
 * super.initData. It prefers the local file and otherwise loads a remote link through Glide,
 * chosen by file type. It then logs a page-view event, and onDestroy clears Glide's memory cache.
 */
package alnolor.instasaver.instasave.activity;

import com.bumptech.glide.Glide;

import alnolor.instasaver.instasave.base.BasePreActivity;
import alnolor.instasaver.instasave.common.ZoomImageView;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.vo.FileInfo;

import java.io.File;

public class ImagePreActivity extends BasePreActivity {
    private ZoomImageView imageView;

    @Override
    public void initView() {
        imageView = (ZoomImageView) findViewById(2131230987);
    }

    @Override
    public void initData() {
        super.initData();
        // A null fileInfo returns before any loading, so neither the image nor the analytics event
        // happens.
        if (fileInfo == null) {
            return;
        }
        // An existing local path wins. Otherwise type 0 uses the image link, type 3 the download
        // link, and any other type leaves the view empty. For example, a type 3 file deleted from
        // disk shows its download link.
        if (new File(fileInfo.getFilePath()).exists()) {
            Glide.with(this).load(fileInfo.getFilePath()).into(imageView);
        } else {
            int fileType = fileInfo.getFileType();
            if (fileType == 0) {
                Glide.with(this).load(fileInfo.getImageLink()).into(imageView);
            } else if (fileType == 3) {
                Glide.with(this).load(fileInfo.getDownloadLink()).into(imageView);
            }
        }
        AnalyticsLogger.logEventWithLabel(this, "ImagePreActivity", "查看图片", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageView = null;
        Glide.get(this).clearMemory();
    }

    @Override
    public int getLayoutResId() {
        return 2131427359;
    }

    @Override
    public String getPageName() {
        return "图片详情页面";
    }
}
