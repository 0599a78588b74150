// Stand-in for the analytics library's screen-event call (com.zjsoft.firebase_analytics.b); the
// library and its service cannot be had.
package com.zjsoft.firebase_analytics;

import android.content.Context;

/**
 * Keeps the event with the others in {@link a#events}.
 */
public class b {

    public static void a(Context context, String name) {
        a.record(name);
    }
}
