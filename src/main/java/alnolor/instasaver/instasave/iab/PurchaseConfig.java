/*
 * Returns a product id and a key string, each picked from a fixed pair of constants by
 * AppVariant.isFacebookVersion on the given context.
 */
package alnolor.instasaver.instasave.iab;

import android.content.Context;

import unnamed.AppVariant;

public class PurchaseConfig {

    public static String getRemoveAdsSku(Context context) {
        if (AppVariant.isFacebookVersion(context)) {
            return "facebookvideodownloader.videodownloaderforfacebook.removeads";
        } else {
            return "com.popularapp.videodownloaderforinstagram.removeads";
        }
    }

    /**
     * Uses the same check as getRemoveAdsSku, so both values come from the same variant.
     */
    public static String getPublicKey(Context context) {
        if (AppVariant.isFacebookVersion(context)) {
            return "FACEBOOK_VERSION_BASE64_PUBLIC_KEY_PLACEHOLDER";
        } else {
            return "INSTAGRAM_VERSION_BASE64_PUBLIC_KEY_PLACEHOLDER";
        }
    }
}
