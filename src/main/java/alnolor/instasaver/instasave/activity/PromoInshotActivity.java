/*
 * Shows a promotion image with a close button. Tapping the image logs the tap, opens a Google Play
 * listing through BrowserOpener and closes the screen; the close button logs and closes. The views
 * are wired in onCreate while initView and initData stay empty, and onDestroy clears Glide's
 * memory cache.
 */
package alnolor.instasaver.instasave.activity;

import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.base.BaseActivity;
import alnolor.instasaver.instasave.myview.MyImageView;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.BrowserOpener;

/**
 * Description: Inshot推广对话框
 */

public class PromoInshotActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_iv:
                AnalyticsLogger.logEventWithLabel(this, "inshot推广对话框", "点击关闭", "");
                finish();
                break;
            case R.id.promo_thumb_iv:
                AnalyticsLogger.logEventWithLabel(this, "inshot推广对话框", "点击推广", "");

                BrowserOpener.getInstance().openUrl(this, "https://play.google.com/store/apps/details?id=com.camerasideas.instashot");
                finish();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyImageView imageView = (MyImageView) findViewById(R.id.promo_thumb_iv);
        imageView.setOnClickListener(this);
        // The drawable is loaded without a fade, so the image appears at once.
        Glide.with(this).load(R.drawable.app_thumb_inshot).dontAnimate().into(imageView);


        findViewById(R.id.close_iv).setOnClickListener(this);
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Glide.get(this).clearMemory();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_promo_inshot;
    }
}
