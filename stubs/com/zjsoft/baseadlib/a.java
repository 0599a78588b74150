// Stand-in for the ad library's entry points (com.zjsoft.baseadlib.a): its set-up, its "no
// tracking / test device" check and its privacy-policy page. The library cannot be had; nothing
// here talks to a server.
package com.zjsoft.baseadlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Set-up keeps track of the activity in front, on which the stand-in shows its full-screen ads.
 */
public class a {

    private static Activity front;

    /** Library set-up, once per process. */
    public static void a(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                front = activity;
                AdSdk.onFront(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (front == activity) {
                    front = null;
                }
            }
        });
    }

    /** True on a test device or when tracking is refused; never the case here. */
    public static boolean a(Context context) {
        return false;
    }

    /** The privacy-policy page: a plain dialog with the title in the given colour and the address. */
    public static void a(Activity activity, String title, int color, String address) {
        SpannableString coloredTitle = new SpannableString(title);
        coloredTitle.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new AlertDialog.Builder(activity)
                .setTitle(coloredTitle)
                .setMessage(address)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The activity now in front, or null. */
    static Activity front() {
        return front;
    }
}
