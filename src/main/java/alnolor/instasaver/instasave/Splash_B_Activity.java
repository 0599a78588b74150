/*
 * Alternate splash screen that counts launches and sets the new-user flag before deciding when to
 * open MainActivity. After saving the counter it starts a remote fetch. It then either opens the
 * main screen at once, or shows the layout, schedules a Lottie animation and posts a delayed
 * message to a main-thread handler that does the hand-off. The delay, and whether an ad is shown
 * or loaded, depends on folder setup, ad removal and the ad manager's state.
 */
package alnolor.instasaver.instasave;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;

import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.util.DebugLog;
import alnolor.instasaver.instasave.util.RatePrefs;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.StorageDirs;
import alnolor.instasaver.instasave.vo.User;

import java.io.File;
import java.io.FileFilter;

import unnamed.SplashAdManager;
import unnamed.ErrorReporter;
import unnamed.FetchCallback;
import unnamed.FetchManager;
import unnamed.FetchResult;

public class Splash_B_Activity extends AppCompatActivity {

    private ImageView logoView;
    private LottieAnimationView animationView;

    /**
     * Keeps message 0 from showing the ad twice; goToMain also sets it.
     */
    private boolean handled = false;
    // 0: open main and show the splash ad, 1: just open main
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (handled) {
                        return;
                    }
                    handled = true;
                    goToMain();
                    // The ad is shown over the recorded MainTabActivity, or over this screen once
                    // MainTabActivity is restarted if none is recorded.
                    SplashAdManager.getInstance().showAd(MainTabActivity.getInstanceOrRestart(Splash_B_Activity.this));
                    break;
                case 1:
                    goToMain();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long openAppTimes = User.getInstance(Splash_B_Activity.this).getOpenAppTimes();

        enableCutoutMode(this);

        // existing rate data means the app was used before, so a count of 0 becomes 1
        RatePrefs prefs = new RatePrefs(this);
        final int rateCount = prefs.getRateCount();
        final int version = prefs.getVersion();
        // E.g. a stored count of 0 with a rate count of 2 becomes 1, so the user is not marked
        // new.
        if (openAppTimes == 0 && (rateCount > 0 || version > 0)) {
            openAppTimes = 1;
        }

        User.getInstance(Splash_B_Activity.this).setNewUser(openAppTimes == 0);
        if (User.getInstance(Splash_B_Activity.this).isNewUser()) {
            // New users get the download directory set up through StorageDirs; the returned value
            // is not used here.
            StorageDirs.getDownloadDir(Splash_B_Activity.this);
        }
        // Each launch adds one; past 1,000,000,000 the counter starts again at 1, so it stays far
        // from overflow and a wrapped counter is never 0.
        User.getInstance(Splash_B_Activity.this).setOpenAppTimes(openAppTimes + 1);
        if (User.getInstance(Splash_B_Activity.this).getOpenAppTimes() > 1000000000) {
            User.getInstance(Splash_B_Activity.this).setOpenAppTimes(1);
        }
        // Saved before branching, so the count and flag persist on every path, including the fast
        // one.
        User.getInstance(Splash_B_Activity.this).save(Splash_B_Activity.this);

        FetchManager.getInstance().fetch(Splash_B_Activity.this, new FetchCallback() {
            @Override
            public void onFetched(FetchResult result) {

            }
        });

        // The fast path needs the splash ad disabled and a saved folder name; with no name, the
        // slow path runs so the folder can be set up.
        if (!AppConfig.isEnableSplashAd(this)
                && !TextUtils.isEmpty(User.getInstance(Splash_B_Activity.this).getDownloadDir())) {
            handled = true;
            goToMain();
        } else {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            setContentView(R.layout.activity_splash_b);

            logoView = (ImageView) findViewById(R.id.logo_view);
            animationView = (LottieAnimationView) findViewById(R.id.animation_view);
            if (TextUtils.isEmpty(User.getInstance(Splash_B_Activity.this).getDownloadDir())
                    && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && androidx.core.content.ContextCompat.checkSelfPermission(Splash_B_Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                playAnimationDelayed(300);
                // Folder work runs off the UI thread; finally posts message 1 after 300 ms even
                // when it throws, so the hand-off still happens.
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            renameDownloadDir();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.getInstance().report(Splash_B_Activity.this, e);
                            CrashLogger.log(Splash_B_Activity.this, "rename download dir fail exception = " + e.getMessage());
                        } finally {
                            handler.sendEmptyMessageDelayed(1, 300);
                        }
                    }
                };
                thread.start();
            } else if (User.getInstance(Splash_B_Activity.this).isRemoveAd()) {
                playAnimationDelayed(300);
                handler.sendEmptyMessageDelayed(1, 300);
            } else if (SplashAdManager.getInstance().isReady()) {
                playAnimationDelayed(1000);
                handler.sendEmptyMessageDelayed(0, 1000);
            } else if (SplashAdManager.getInstance().shouldShowAd(this)) {

                final int duration = AppConfig.getSplashShowDuration(this);
                playAnimationDelayed(duration);
                handler.sendEmptyMessageDelayed(1, duration);

                SplashAdManager.getInstance().loadAd(MainTabActivity.getInstanceOrRestart(this), new SplashAdManager.AdCallback() {
                });
            } else {
                playAnimationDelayed(300);
                handler.sendEmptyMessageDelayed(1, 300);
            }
        }
    }

    /**
     * Starts the animation 200 ms before the hand-off delay: with 300 it plays at 100 ms, with
     * 1000 at 800 ms. A delay under 200 gives a negative delay, which the handler runs as soon as
     * possible. Nothing is posted while logoView is null, as on the fast path.
     */
    private void playAnimationDelayed(final int delay) {
        if (logoView != null) {
            logoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationView.playAnimation();
                }
            }, delay - 200);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing both message types stops a delayed hand-off from starting MainActivity after
        // destruction.
        if (handler != null) {
            handler.removeMessages(0);
            handler.removeMessages(1);
        }
        Glide.get(Splash_B_Activity.this).clearMemory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets handled so a later message 0 skips the ad, marks the splash done for the process, opens
     * MainActivity and finishes this screen.
     */
    private synchronized void goToMain() {
        handled = true;
        App.splashDone = true;
        startActivity(new Intent(Splash_B_Activity.this, MainActivity.class));
        finish();
    }

    /**
     * On Android 9 and later the window may draw into the display cutout along the short edges,
     * with a translucent status bar; exceptions are only logged.
     */
    public static void enableCutoutMode(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = activity.getWindow()
                        .getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                activity.getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves InstaSave/download on external storage to the first free folder name and saves the
     * chosen name on the user record, with no new-user check. The saved name is the fresh one
     * after a successful move or when no legacy folder exists, and "download" when the move fails.
     */
    private void renameDownloadDir() {
        AnalyticsLogger.logEventWithLabel(Splash_B_Activity.this, "rename download dir", "rename start", "");
        String value = null;

        final File dir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/");
        {
            AnalyticsLogger.logEventWithLabel(Splash_B_Activity.this, "rename download dir", "is not newUser", "");

            value = uniqueDirName(dir);
            final File newDir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/" + value + "/");

            final File oriDir = new File(Environment.getExternalStorageDirectory()
                    + "/InstaSave/download/");
            if (oriDir.exists() && oriDir.isDirectory()) {
                // Listed before the rename since those paths stop existing afterwards; only .jpg,
                // .png and .mp4 names are kept, case-sensitively.
                final File[] oldFiles = oriDir.listFiles(
                        new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return file.getName().endsWith(".jpg")
                                        || file.getName().endsWith(".png")
                                        || file.getName().endsWith(".mp4");
                            }
                        });
                if (oriDir.renameTo(newDir)) {
                    AnalyticsLogger.logEventWithLabel(Splash_B_Activity.this, "rename download dir", "success", "");
                    CrashLogger.log(Splash_B_Activity.this, "rename download dir success ");
                    DebugLog.logDebug("rename download dir success");
                    FileDownloader.getImpl().pauseAll();

                    // Old gallery entries are removed for paths that are gone, and files now in
                    // the new folder are scanned into the media index.
                    for (File file : oldFiles) {
                        if (!file.exists()) {
                            ShareHelper.deleteFromGallery(Splash_B_Activity.this, file.getAbsolutePath());
                        }
                        File movedFile = new File(newDir.getAbsolutePath(), file.getName());
                        if (movedFile.exists()) {
                            ShareHelper.scanMediaFile(Splash_B_Activity.this, movedFile.getAbsolutePath());
                        }
                    }
                } else {
                    AnalyticsLogger.logEventWithLabel(Splash_B_Activity.this, "rename download dir", "fail", "");
                    CrashLogger.log(Splash_B_Activity.this, "rename download dir fail");
                    DebugLog.logDebug("rename download dir fail");
                    value = "download";
                }
            }
        }
        User.getInstance(Splash_B_Activity.this).setDownloadDir(value);
        User.getInstance(Splash_B_Activity.this).save(Splash_B_Activity.this);
        AnalyticsLogger.logEventWithLabel(Splash_B_Activity.this, "rename download dir", "rename finished", "");
        CrashLogger.log(Splash_B_Activity.this, "rename file dir = " + value);
    }

    /**
     * Returns the default name when no directory of that name exists under parent, else the first
     * free of default_0, default_1 and so on; e.g. with D and D_0 taken it returns D_1.
     */
    private String uniqueDirName(File parent) {
        String value = StorageDirs.getDefaultDownloadFolder();
        int count = 0;
        File oldDir = new File(parent, value);
        while (oldDir.exists() && oldDir.isDirectory()) {
            value = StorageDirs.getDefaultDownloadFolder() + "_" + count;
            count++;
            oldDir = new File(parent, value);
        }
        return value;
    }
}
