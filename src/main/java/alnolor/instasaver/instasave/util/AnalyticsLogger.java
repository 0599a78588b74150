/*
 * Thin static wrappers that send named events through com.zjsoft.firebase_analytics and pass
 * exceptions to ErrorReporter. Only logEvent and logEventWithValue check isGaEnabled first. The
 * fixed counter events for star clicks, login and download start are sent without that check.
 * logStartDownload and logEventWithLabel also write a line through CrashLogger.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;

import alnolor.instasaver.instasave.vo.User;

import unnamed.ErrorReporter;

public class AnalyticsLogger {
    public static void logEvent(Context context, String message) {
        if (isGaEnabled(context)) {
            com.zjsoft.firebase_analytics.b.a(context, message);
        }
    }

    public static void logClickStarTotal(Context context) {
        String[] values = new String[1];
        com.zjsoft.firebase_analytics.a.a(context, "click_star_total_count", values, values);
    }

    private static boolean isGaEnabled(Context context) {
        // True only when User allows GA and com.zjsoft.baseadlib.a.a(context) returns false;
        // CrashHandler switches the User flag off after certain SecurityExceptions, which silences
        // the gated methods here.
        return User.getInstance(context).isEnableGa() && !com.zjsoft.baseadlib.a.a(context);
    }

    public static void logLoginSuccess(Context context) {
        String[] values = new String[1];
        com.zjsoft.firebase_analytics.a.a(context, "login_success_count", values, values);
    }

    public static void logOpenLoginPage(Context context) {
        String[] values = new String[1];
        com.zjsoft.firebase_analytics.a.a(context, "open_login_page_count", values, values);
    }

    public static void logStartDownload(Context context) {
        String[] values = new String[1];
        com.zjsoft.firebase_analytics.a.a(context, "start_download_file", values, values);
        // The download start is also recorded through CrashLogger under the fixed tag
        // startDownloadFile.
        CrashLogger.log(context, "startDownloadFile");
    }

    public static void logEventWithValue(Context context, String key, String value) {
        if (isGaEnabled(context)) {
            com.zjsoft.firebase_analytics.a.a(context, key, value);
        }
    }

    public static void logEventWithLabel(Context context, String key, String value, String label) {
        logEventWithValue(context, key, value);
        // The CrashLogger line joins key and value with a dash, e.g. key share and value video
        // give share-video, and it is written even when the gated analytics call was skipped.
        CrashLogger.log(context, key + "-" + value);
    }

    public static void logException(Context context, String message, Throwable throwable, boolean isFatal) {
        // Only the throwable is reported, through the shared ErrorReporter instance.
        ErrorReporter.getInstance().report(context, throwable);
    }

    public static void logFiveStarClick(Context context) {
        String[] values = new String[1];
        com.zjsoft.firebase_analytics.a.a(context, "click_five_star_count", values, values);
    }
}
