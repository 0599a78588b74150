/*
 * Splash screen that decides when to open MainActivity and whether an ad goes with it. If no
 * splash is needed and a download folder name is stored, it opens the main screen at once.
 * Otherwise it shows the logo and posts a delayed message to a main-thread handler, which does the
 * hand-off. When no folder name is stored yet and storage is mounted and writable, a worker thread
 * first sets up the download folder and saves its name, then posts the hand-off.
 */
package alnolor.instasaver.instasave;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;

import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.util.DebugLog;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.util.SplashAdConfig;
import alnolor.instasaver.instasave.util.StorageDirs;
import alnolor.instasaver.instasave.vo.User;

import java.io.File;
import java.io.FileFilter;

import unnamed.AppEventManager;
import unnamed.ErrorReporter;

public class SplashActivity extends AppCompatActivity {

    /**
     * Stops message 0 from running its hand-off and ad a second time; set up front when the screen
     * goes straight to main.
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
                    AppEventManager.getInstance().show(MainTabActivity.getInstanceOrRestart(SplashActivity.this), 1);
                    break;
                case 1:
                    goToMain();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Marks the splash as done for the process, opens MainActivity and finishes this screen so
     * Back doesn't return to it.
     */
    private synchronized void goToMain() {
        App.splashDone = true;
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    private boolean isAdReady() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both conditions are needed for the fast path; an empty folder name forces the slow path
        // so the folder setup below can run.
        if (!SplashAdConfig.getInstance().shouldShowSplash(this)
                && !TextUtils.isEmpty(User.getInstance(this).getDownloadDir())) {
            handled = true;
            goToMain();
        } else {
            try {
                // requestWindowFeature has to precede setContentView; Exception and Error are both
                // caught, so a failure here only loses the fullscreen styling.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            setContentView(R.layout.activity_splash);

            ImageView imageView = (ImageView) findViewById(R.id.logo_view);
            // Folder setup runs only when no name is saved, storage is mounted and write
            // permission is granted; otherwise this screen saves no folder name.
            if (TextUtils.isEmpty(User.getInstance(this).getDownloadDir())
                    && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Glide.with(this)
                        .load(R.drawable.splash_bg)
                        .crossFade(1000)
                        .into(imageView);
                // Directory listing and renaming run off the UI thread; finally posts message 1
                // after 300 ms even when the migration throws, so the hand-off still happens.
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            renameDownloadDir();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.getInstance().report(SplashActivity.this, e);
                            CrashLogger.log(SplashActivity.this, "rename download dir fail exception = " + e.getMessage());
                        } finally {
                            handler.sendEmptyMessageDelayed(1, 300);
                        }
                    }
                };
                thread.start();
            } else if (SplashAdConfig.getInstance().isSplashAdEnabled(this)) {
                if (isAdReady() && AppEventManager.getInstance().canShow(this)
                        && AppEventManager.getInstance().hasAd()) {
                    Log.e("splash ads", "check has ad");
                    Glide.with(this)
                            .load(R.drawable.splash_bg)
                            .crossFade(3000)
                            .into(imageView);
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    Glide.with(this)
                            .load(R.drawable.splash_bg)
                            .dontAnimate()
                            .into(imageView);

                    handler.sendEmptyMessageDelayed(1, 300);
                }
            } else {
                Glide.with(this)
                        .load(R.drawable.splash_bg)
                        .dontAnimate()
                        .into(imageView);
                handler.sendEmptyMessageDelayed(1, 300);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing both message types keeps a delayed hand-off from starting MainActivity after
        // this screen is destroyed.
        if (handler != null) {
            handler.removeMessages(0);
            handler.removeMessages(1);
        }
        Glide.get(SplashActivity.this).clearMemory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed so the splash can't be left before the hand-off.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chooses the download folder name under InstaSave on external storage and saves it on the
     * user record. A new user reuses the first subfolder holding the marker file, else gets the
     * first free name, or the default name when InstaSave is absent. An existing user has
     * InstaSave/download moved to a fresh free name, with "download" kept if the move fails.
     */
    private void renameDownloadDir() {
        AnalyticsLogger.logEventWithLabel(SplashActivity.this, "rename download dir", "rename start", "");
        String value = StorageDirs.getDefaultDownloadFolder();
        File dir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/");
        if (User.getInstance(SplashActivity.this).isNewUser()) {
            AnalyticsLogger.logEventWithLabel(SplashActivity.this, "rename download dir", "is newUser start", "");
            String oldDir = value;
            boolean isOldDirFound = false;
            if (dir.exists() && dir.isDirectory()) {
                File[] subDirFiles = dir.listFiles();
                if (subDirFiles != null && subDirFiles.length > 0) {
                    for (File subDirFile : subDirFiles) {
                        if (subDirFile.exists() && subDirFile.isDirectory()) {
                            final File file = new File(subDirFile, StorageDirs.getMarkerFileName());
                            DebugLog.logDebug("subDir name = " + subDirFile.getName());
                            if (file.exists()) {
                                oldDir = subDirFile.getName();
                                isOldDirFound = true;
                                break;
                            }
                        }
                    }
                }
                if (!isOldDirFound) {
                    oldDir = uniqueDirName(dir);
                }
            }
            value = oldDir;
            AnalyticsLogger.logEventWithLabel(SplashActivity.this, "rename download dir", "is newUser finished", "");
        } else {
            AnalyticsLogger.logEventWithLabel(SplashActivity.this, "rename download dir", "is not newUser", "");
            value = uniqueDirName(dir);
            final File newDir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/" + value + "/");

            final File oriDir = new File(Environment.getExternalStorageDirectory()
                    + "/InstaSave/download/");
            if (oriDir.exists() && oriDir.isDirectory()) {
                // The media list is taken before the rename because the old paths no longer exist
                // afterwards; only names ending in .jpg, .png or .mp4 are kept, matched
                // case-sensitively.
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
                    AnalyticsLogger.logEventWithLabel(SplashActivity.this, "rename download dir", "success", "");
                    CrashLogger.log(SplashActivity.this, "rename download dir success ");
                    DebugLog.logDebug("rename download dir success");
                    FileDownloader.getImpl().pauseAll();

                    // For each listed file, the gallery entry at the old path is removed once that
                    // path is gone, and the file at the new path is scanned into the media index.
                    for (File file : oldFiles) {
                        if (!file.exists()) {
                            ShareHelper.deleteFromGallery(SplashActivity.this, file.getAbsolutePath());
                        }
                        File movedFile = new File(newDir.getAbsolutePath(), file.getName());
                        if (movedFile.exists()) {
                            ShareHelper.scanMediaFile(SplashActivity.this, movedFile.getAbsolutePath());
                        }
                    }
                } else {
                    AnalyticsLogger.logEventWithLabel(SplashActivity.this, "rename download dir", "fail", "");
                    CrashLogger.log(SplashActivity.this, "rename download dir fail");
                    DebugLog.logDebug("rename download dir fail");
                    value = "download";
                }
            }
        }
        // Saved on every path, so on later launches a stored name lets onCreate take the fast path
        // when no splash is needed.
        User.getInstance(SplashActivity.this).setDownloadDir(value);
        User.getInstance(SplashActivity.this).save(SplashActivity.this);
        AnalyticsLogger.logEventWithLabel(SplashActivity.this, "rename download dir", "rename finished", "");
    }

    /**
     * Returns the default name if no directory of that name exists under parent, else the first
     * free of default_0, default_1 and so on; with default D and directories D and D_0 present, it
     * returns D_1. A plain file with the name counts as free.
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
