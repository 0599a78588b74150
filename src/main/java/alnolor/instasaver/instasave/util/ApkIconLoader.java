package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ApkIconLoader {
    /**
     * Returns null when the archive can't be parsed or any exception occurs.
     */
    public static Drawable loadApkIcon(Context context, PackageManager packageManager, String apkPath){

        Drawable drawable = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            if(packageInfo != null){
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // Both source paths must point at the archive so loadIcon reads resources from the
                // uninstalled APK file.
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                drawable = appInfo.loadIcon(packageManager);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return drawable;
    }


}
