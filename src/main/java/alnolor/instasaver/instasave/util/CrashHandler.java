/*
 * An uncaught-exception handler that counts crashes in the Global preferences, reacts to a few
 * recognised exception shapes, and then passes the exception on. It passes it to the handler that
 * was the default when this one was built. The constructor also makes sure an anr_uuid exists in
 * the same preferences. Matches are made on class-name, message and thread-name strings, and each
 * match either calls DownloadEventLogger.init or turns a flag off in User and saves it.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.content.SharedPreferences;

import alnolor.instasaver.instasave.vo.User;

import java.util.Random;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    /**
     * Read at construction, so this object must be built before it is installed as the default
     * handler; built afterwards it would capture itself and recurse.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Context context) {
        this.context = context;
        // A random long is written as decimal text only when no anr_uuid is stored yet, so the
        // value stays fixed after the first construction.
        if (getAnrUuid(context).equals("")) {
            setAnrUuid(context, "" + new Random().nextLong());
        }
    }

    public static void setAnrUuid(Context context, String anrUuid) {
        getPrefs(context).edit().putString("anr_uuid", anrUuid).apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Global", Context.MODE_PRIVATE);
    }

    public static String getAnrUuid(Context context) {
        return getPrefs(context).getString("anr_uuid", "");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        int anrTracker = getAnrTracker(this.context);
        // The tracker starts at 1000 on the first crash and then counts up: stored 0 becomes 1000,
        // stored 1000 becomes 1001, and any stored value below 1000 restarts at 1000.
        if (anrTracker >= 1000) {
            anrTracker++;
        } else {
            anrTracker = 1000;
        }
        setAnrTracker(this.context, anrTracker);
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        String className = "";
        if (e.getClass() != null) {
            className = "" + e.getClass().getName();
        }
        if (className.equals("java.lang.NullPointerException") || className.equals("java.lang.IllegalArgumentException")) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                String classN = "" + stackTraceElement.getClassName();
                if (classN.contains("zo") && stackTraceElement.getMethodName().equals("a") && stackTraceElement.getLineNumber() == 172) {
                    DownloadEventLogger.init(this.context);
                }
                if (classN.contains("android.webkit.WebViewClassic")) {
                    DownloadEventLogger.init(this.context);
                }
                if (classN.contains("com.google.android.gms.ads")) {
                    DownloadEventLogger.init(this.context);
                }
                if (classN.contains("com.android.webview.chromium")) {
                    DownloadEventLogger.init(this.context);
                }
            }
        } else if (className.equals("java.lang.SecurityException")) {
            // Prefixing with an empty string turns a null message into the text null, so contains
            // never dereferences null; the same holds for the message check further down.
            if (("" + e.getMessage()).contains("READ_GSERVICES")) {
                DownloadEventLogger.init(this.context);
            }
            for (StackTraceElement element : stackTraceElements) {
                if (("" + element.getClassName()).contains("com.google.android.gms.analytics")) {
                    // Any frame from the gms analytics package disables GA and stamps the time,
                    // which makes AnalyticsLogger.isGaEnabled false from then on; User is saved
                    // once per matching frame.
                    User.getInstance(this.context).setEnableGa(false);
                    User.getInstance(this.context).setGaErrorTime(System.currentTimeMillis());
                    User.getInstance(this.context).save(this.context);
                }
            }
        }
        if (("" + e.getMessage()).contains("Cannot load WebView")) {
            DownloadEventLogger.init(this.context);
        }
        if (t.getName() != null && t.getName().contains("AdWorker")) {
            DownloadEventLogger.init(this.context);
        }
        // Unlike the checks above, this frame scan runs for every exception type.
        for (StackTraceElement element : stackTraceElements) {
            String classN1 = "" + element.getClassName();
            if (classN1.contains("com.crashlytics.android") || classN1.contains("io.fabric.sdk.android")) {
                User.getInstance(this.context).setEnableFabric(false);
                User.getInstance(this.context).setFabricErrorTime(System.currentTimeMillis());
                User.getInstance(this.context).save(this.context);
            }
        }
        // Delegation comes last, so the preference writes and User saves above are issued before
        // the default handler runs.
        this.defaultHandler.uncaughtException(t, e);
    }

    public int getAnrTracker(Context context) {
        return getPrefs(context).getInt("anr_tracker", 0);
    }

    public void setAnrTracker(Context context, int anrTimes) {
        getPrefs(context).edit().putInt("anr_tracker", anrTimes).apply();
    }
}
