/*
 * Base for screens that preview one downloaded file: initData reads the FileInfo passed as the
 * "fileInfo" extra, finishes the screen when it is missing and makes sure the screen is registered
 * on EventBus, where any CloseEvent finishes it. Option items act on that file: delete (after
 * storage permission), copy caption or hashtags, share, repost with a built caption and open the
 * original post link, each followed by an analytics event labelled with getPageName.
 * onCreateOptionsMenu here returns true without inflating anything. onMenuOpened and onPanelClosed
 * together invalidate the options menu once after each opened action bar menu is closed.
 */
package alnolor.instasaver.instasave.base;

import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.StoragePermissions;
import alnolor.instasaver.instasave.vo.FileInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppEventManager;
import unnamed.CloseEvent;

public abstract class BasePreActivity extends BaseCheckUrlActivity {

    /**
     * fileInfo and currentFileInfo start as the same object; deletion uses currentFileInfo while
     * sharing, copying and reposting use fileInfo, so reassigning currentFileInfo changes only
     * what gets deleted.
     */
    public FileInfo fileInfo;
    public FileInfo currentFileInfo;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread.
     */
    public PreHandler handler = new PreHandler();

    /**
     * Set when a menu opens and cleared in onPanelClosed, so only a close that follows an opening
     * triggers a menu refresh.
     */
    private boolean menuOpened;

    public static class PreHandler extends Handler {
    }

    @Override
    public void initData() {
        fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
        currentFileInfo = fileInfo;
        // finish only schedules the close; execution continues to the registration below and the
        // method returns normally.
        if (fileInfo == null) {
            AnalyticsLogger.logEventWithValue(this, "查看预览参数为null", getPageName());
            finish();
        }
        // BaseActivity.onCreate has normally registered already, so this check keeps a second
        // registration from throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Copy the repost caption to clipboard
     */
    protected void copyCaption() {
        ShareHelper.copyCaption(this, fileInfo);
    }

    /**
     * Copy hash tags to clipboard
     */
    protected void copyHashTags() {
        ShareHelper.copyHashTags(this, fileInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public abstract String getPageName();

    @Override
    protected void onDestroy() {
        // The parent onDestroy already unregisters; this second attempt is wrapped so any failure
        // is only printed.
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseEvent closeEvent) {
        finish();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        menuOpened = true;
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Event 5 is sent only for file types 1, 2 and 8, after finish has been requested.
                if(fileInfo.getFileType() == 1
                        || fileInfo.getFileType() == 2
                        || fileInfo.getFileType() == 8){
                    AppEventManager.getInstance().sendEvent(this, 5);
                }
                break;
            case R.id.action_delete:
                // The method returns true when permission is already held, and the delete runs at
                // once; otherwise the callback runs later, when BaseActivity receives a granted
                // result for request code 12.
                if (StoragePermissions.requestStoragePermission(this, new StoragePermissions.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        AnalyticsLogger.logEventWithLabel(BasePreActivity.this, getPageName(), "删除按钮", "");
                        DownloadHelper.deleteDownload(BasePreActivity.this, currentFileInfo, true);
                        finish();
                    }
                })) {
                    AnalyticsLogger.logEventWithLabel(this, this.getPageName(), "删除按钮", "");
                    DownloadHelper.deleteDownload(this, currentFileInfo, true);
                    finish();
                }
                break;
            case R.id.action_copy_all:
                copyCaption();
                AnalyticsLogger.logEventWithLabel(this, this.getPageName(), "copyall按钮", "");
                break;
            case R.id.action_share:
                ShareHelper.shareFile(this, fileInfo);
                AnalyticsLogger.logEventWithLabel(this, this.getPageName(), "分享按钮", "");
                break;
            case R.id.action_repost:
                // The third argument is true only for file types 1 and 2.
                ShareHelper.shareMedia(
                        this,
                        fileInfo.getFilePath(),
                        fileInfo.getFileType() == 1 || fileInfo.getFileType() == 2,
                        ShareHelper.buildRepostCaption(this, fileInfo.getUsername(), fileInfo.getTitle())
                );
                AnalyticsLogger.logEventWithLabel(this, this.getPageName(), "转发按钮", "");
                break;
            case R.id.action_copy_tags:
                copyHashTags();
                AnalyticsLogger.logEventWithLabel(this, this.getPageName(), "copytags按钮", "");
                break;
            case R.id.action_go_to_instagram_post:
                ShareHelper.openInstagramUrl(this, fileInfo.getDownloadLink());
                AnalyticsLogger.logEventWithLabel(this, this.getPageName(), "定位帖子", "");
                break;
        }
        // The parent handling runs for every item, handled or not, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        // 108 is the support action bar feature id
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null && menuOpened) {
            invalidateOptionsMenu();
            menuOpened = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
