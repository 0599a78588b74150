/*
 * Resolves two working folders, a crash folder and the download folder, and caches each once per
 * process, creating it on first use. Both prefer external storage when it is mounted and fall back
 * to the app cache directory. The download folder also depends on the folder name saved in User.
 * The first time it is resolved, it gets a marker file holding the package name.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import alnolor.instasaver.instasave.vo.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AppVariant;

public class StorageDirs {
    /**
     * Cached absolute paths; once set they are not recomputed, so later storage or setting changes
     * take effect only in a new process.
     */
    private static String crashDirPath = null;
    private static String downloadDirPath = null;

    public static String getCrashDir(Context context) {
        File writeDir;
        if (TextUtils.isEmpty(crashDirPath)) {
            if (Environment.getExternalStorageState().equals("mounted")) {
                // AppVariant.isFacebookVariant selects crash_fb instead of crash under the same
                // InstaGet root.
                if (AppVariant.isFacebookVariant(context)) {
                    writeDir = new File(Environment.getExternalStorageDirectory() + "/InstaGet/crash_fb/");
                } else {
                    writeDir = new File(Environment.getExternalStorageDirectory() + "/InstaGet/crash/");
                }
            } else {
                writeDir = new File(context.getCacheDir().getAbsolutePath() + "/crash/");
            }
            if (!writeDir.exists()) {
                // A second mkdirs runs when the first left no directory; the path is cached and
                // returned even if both attempts fail.
                writeDir.mkdirs();
                if (!writeDir.isDirectory()) {
                    writeDir.mkdirs();
                }
            }
            crashDirPath = writeDir.getAbsolutePath();
        }
        return crashDirPath;
    }

    public static synchronized String getDownloadDir(Context c) {
        File writeDir;
        if (TextUtils.isEmpty(downloadDirPath)) {
            if (Environment.getExternalStorageState().equals("mounted")) {
                // Only a new user with no saved folder is given the default InstaDownload, giving
                // external storage plus /InstaSave/InstaDownload; an existing user with no saved
                // folder gets /InstaSave/download instead.
                if (TextUtils.isEmpty(User.getInstance(c).getDownloadDir()) && User.getInstance(c).isNewUser()) {
                    User.getInstance(c).setDownloadDir(getDefaultDownloadFolder());
                    User.getInstance(c).save(c);
                }
                if (TextUtils.isEmpty(User.getInstance(c).getDownloadDir())) {
                    writeDir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/download/");
                } else {
                    writeDir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/" + User.getInstance(c).getDownloadDir() + "/");
                }
            } else {
                writeDir = new File(c.getCacheDir().getAbsolutePath() + "/download/");
            }
            if (!writeDir.exists()) {
                writeDir.mkdirs();
                if (!writeDir.isDirectory()) {
                    writeDir.mkdirs();
                }
            }
            // The path must be cached before writeMarkerFile runs, because that method calls
            // getDownloadDir again; the cached value ends the recursion, and the class lock is
            // reentrant.
            downloadDirPath = writeDir.getAbsolutePath();
            writeMarkerFile(c);
        }
        return downloadDirPath;
    }

    public static String getDefaultDownloadFolder() {
        return "InstaDownload";
    }

    // Writes the app's package name into a marker file in the download folder.
    private static void writeMarkerFile(Context context) {
        // Written only when absent, in append mode, as the package name in the platform default
        // charset; write errors are printed and the stream is always closed.
        File markerFile = new File(getDownloadDir(context), getMarkerFileName());
        if (!markerFile.exists()) {
            FileOutputStream markerStream = null;
            try {
                markerStream = new FileOutputStream(markerFile, true);
                markerStream.write(context.getPackageName().getBytes());
                markerStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (markerStream != null) {
                    try {
                        markerStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static String getMarkerFileName() {
        // Fixed name that writeMarkerFile uses inside the download folder.
        return "comPopularAppInstaget.txt";
    }
}
