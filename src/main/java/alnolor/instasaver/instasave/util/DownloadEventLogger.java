package alnolor.instasaver.instasave.util;

import android.content.Context;

public class DownloadEventLogger {

    /**
     * Empty; nothing is set up before logging.
     */
    public static void init(Context context){

    }


    /**
     * Both methods log under the "download event" category, with the type appended to the label.
     */
    public static void logDownloadSuccess(Context context, String type){
        AnalyticsLogger.logEventWithValue(context, "download event", "download success : " + type);
    }

    public static void logDownloadFail(Context context, String type){
        AnalyticsLogger.logEventWithValue(context, "download event", "download fail : " + type);
    }


}
