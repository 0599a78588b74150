/*
 * Shared base for the app's screens: onCreate applies the stored language index, records the
 * screen's simple class name in AppState, registers on the default EventBus, sets the subclass
 * layout, colors the status bar and then calls initView followed by initData. The resumed flag is
 * true from the end of onCreate and from onResume until onPause, and it gates whether a
 * completed-download event sends event 2 to AppEventManager. Storage permission results with
 * request code 12 are routed back to the callback held by StoragePermissions, or to a rationale or
 * settings dialog on denial. onStart logs each screen's class name as an analytics event.
 */
package alnolor.instasaver.instasave.base;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.liulishuo.filedownloader.model.FileDownloadStatus;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.FitPrefs;
import alnolor.instasaver.instasave.util.LanguageUtil;
import alnolor.instasaver.instasave.util.StatusBarHelper;
import alnolor.instasaver.instasave.util.StoragePermissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppEventManager;
import unnamed.DownloadStatusEvent;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set true at the end of onCreate and in onResume, false in onPause, so download events that
     * arrive while the screen is paused send no event.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置 语言
        LanguageUtil.setLanguage(this, FitPrefs.getIntValue(this,"langage_index",-1));
        // A failure here is only printed, so screen creation carries on.
        try {
            AppState.getInstance().className = this.getClass().getSimpleName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // EventBus throws if the same subscriber is registered twice, and subclasses such as
        // BasePreActivity register again, so each registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Order matters: the layout must be set before initView looks up views, and initData runs
        // after initView so the views it fills already exist.
        setContentView(getLayoutResId());
        applyStatusBarColor();

        initView();
        initData();
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
            super.onDestroy();
        } catch (Exception e) {
            AnalyticsLogger.logException(this, "BaseActivity/onDestroy", e, false);
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadStatusEvent downloadEvent) {
        // Every status other than completed is ignored, as are all events while paused.
        if (resumed && downloadEvent.status == FileDownloadStatus.completed) {
            sendAdEvent(2);
        }
    }

    /**
     * Layout resource that onCreate passes to setContentView before initView runs.
     */
    public abstract int getLayoutResId();

    public abstract void initView();

    public abstract void initData();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 12 is handled here; every other code goes to the default handling.
        switch (requestCode) {
            case 12://处理存储权限申请
                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial; only the first result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (StoragePermissions.getPendingCallback() != null) {
                        StoragePermissions.getPendingCallback().onPermissionGranted();
                    }
                } else {
                    // True means the user denied but can still be asked, so the rationale is
                    // shown; false (for example after choosing not to be asked again) leads to the
                    // dialog that points to system settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        StoragePermissions.showPermissionRationale(BaseActivity.this);
                    } else {
                        showPermissionDialog();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void applyStatusBarColor() {
        int statusBarColor;
        // From API 23 the light status bar flag exists, so C2 is paired with dark icons; older
        // versions get C1 with no light flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            statusBarColor = R.color.C2;
            StatusBarHelper.getInstance().setStatusBarColor(this, statusBarColor);
            StatusBarHelper.getInstance().setLightStatusBar(this);
        } else {
            statusBarColor = R.color.C1;
            StatusBarHelper.getInstance().setStatusBarColor(this, statusBarColor);
        }
    }


    protected void showPermissionDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.menu_need_permission));
            builder.setMessage(getString(R.string.alert_permission_denied));
            builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Opens this app's own details page in system settings, where the user can
                        // grant the permission by hand.
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_cancel), null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAdEvent(int event) {
        AppEventManager.getInstance().sendEvent(this, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        DownloadHelper.logActivityName(this);
    }

    @Override
    protected void onResume() {
        // The flag is set before the language and super calls, so events delivered from this point
        // on are acted on.
        resumed = true;
        // 设置 语言
        LanguageUtil.setLanguage(this, FitPrefs.getIntValue(this,"langage_index",-1));
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Error is caught as well as Exception, so an analytics failure of either kind only
            // prints a stack trace.
            AnalyticsLogger.logEvent(this, this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
