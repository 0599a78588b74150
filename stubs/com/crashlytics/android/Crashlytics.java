// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics); the service is shut down, so
// this only logs what it is given.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
