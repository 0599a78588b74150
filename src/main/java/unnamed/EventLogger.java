package unnamed;

import android.content.Context;
import android.util.Log;

import alnolor.instasaver.instasave.util.AnalyticsLogger;

/**
 * Event and exception logging for the rate dialogs; records through AnalyticsLogger and logcat.
 */
public class EventLogger {
    private static final EventLogger INSTANCE = new EventLogger();

    public static EventLogger getInstance() {
        return INSTANCE;
    }

    /** value may be null. */
    public void logEvent(Context context, String category, String action, String label, Long value) {
        Log.d("EventLogger", category + " " + action + " " + label + (value == null ? "" : " " + value));
        AnalyticsLogger.logEventWithLabel(context, category, action, label);
    }

    public void logException(Context context, String where, Exception e, boolean isFatal) {
        Log.e("EventLogger", where, e);
        AnalyticsLogger.logException(context, where, e, isFatal);
    }
}
