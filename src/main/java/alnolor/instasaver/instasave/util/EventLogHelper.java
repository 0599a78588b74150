package alnolor.instasaver.instasave.util;

import android.content.Context;

class EventLogHelper {

    /**
     * Package-private passthrough that hands category and event unchanged to AnalyticsLogger.
     */
    public static void logEvent(Context context, String cate, String event){
        AnalyticsLogger.logEventWithValue(context, cate, event);
    }
}
