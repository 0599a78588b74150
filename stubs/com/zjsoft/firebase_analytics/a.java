// Stand-in for the analytics library's event calls (com.zjsoft.firebase_analytics.a); the library
// and its service cannot be had. Events are kept in memory and logged; nothing is sent.
package com.zjsoft.firebase_analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the events it is given in {@link #events}, in order, while the set predicate allows it.
 */
public class a {

    /** Decides whether events may be kept. */
    public interface a_2 {
        boolean a();
    }

    public static final List<String> events = new ArrayList<>();

    private static a_2 allowed;

    public static void a(a_2 predicate) {
        allowed = predicate;
    }

    public static void a(Context context, String key, String value) {
        record(key + ": " + value);
    }

    public static void a(Context context, String key, String[] names, String[] values) {
        record(key + ": " + Arrays.toString(names) + " = " + Arrays.toString(values));
    }

    static void record(String event) {
        if (allowed != null && !allowed.a()) {
            return;
        }
        synchronized (events) {
            events.add(event);
        }
        Log.i("analytics", event);
    }
}
