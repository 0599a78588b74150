package unnamed;

import android.content.Context;

/**
 * Which app variant this build is, told by its package name: the Facebook video variant has
 * "facebook" in it, this photo-site build does not.
 */
public class AppVariant {

    public static boolean isFacebookVariant(Context context) {
        return context.getPackageName().contains("facebook");
    }

    public static boolean isFacebookVersion(Context context) {
        return isFacebookVariant(context);
    }

    public static boolean isInstagramOnly(Context context) {
        return !isFacebookVariant(context);
    }
}
