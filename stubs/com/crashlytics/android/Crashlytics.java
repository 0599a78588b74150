// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics); the service is shut down, so
// this only records what it is given.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

/**
 * Keeps the exceptions reported through logException, in order.
 */
public class Crashlytics extends Kit {
    public static final List<Throwable> loggedExceptions = new ArrayList<>();

    public static void logException(Throwable throwable) {
        synchronized (loggedExceptions) {
            loggedExceptions.add(throwable);
        }
    }
}
