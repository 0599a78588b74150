package alnolor.instasaver.instasave.util;

import android.app.Activity;

import alnolor.instasaver.instasave.MainTabActivity;

import unnamed.AppEventManager;

/**
 * First-launch steps of the main screen, run once per fresh start.
 */
public class StartupInitializer {

    /** Lets the Instagram tooltip banners show, unless the user already closed them. */
    public static void prepare(Activity activity) {
        FitPrefs.initInstagramTooltip(activity);
    }

    /** Drops the trusted-link cache, so link checks use the remote values fetched at the splash. */
    public static void setup(Activity activity) {
        AppConfig.clearTrustedUrls();
    }

    /** Loads the full-screen ad for the app events ahead. */
    public static void warmUp(Activity activity) {
        AppEventManager.getInstance().register(MainTabActivity.getInstanceOrRestart(activity));
    }
}
