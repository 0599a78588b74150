/*
 * Sends reports to two places: logException forwards a throwable to Crashlytics, and log appends
 * lines to a local file, but only when AppConfig.isUseLog allows it. The file logger is set up
 * lazily on the first allowed call, and a static flag keeps it from being set up twice. Failures
 * in either path are printed and swallowed, so logging never throws into the caller.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import unnamed.FileNameGenerator;
import unnamed.FileWriter;
import unnamed.LogConfig;
import unnamed.Logger;
import unnamed.PatternFormatter;
import unnamed.TimeCleanStrategy;

public class CrashLogger {

    private static CrashLogger instance;

    private CrashLogger() {}

    public static synchronized CrashLogger getInstance() {
        if (instance == null) {
            instance = new CrashLogger();
        }
        return instance;
    }

    public void logException(Throwable e) {
        try {
            // Errors thrown by Crashlytics itself, for example when it is not initialized, are
            // caught here, so reporting a crash cannot cause another one.
            Crashlytics.logException(e);
        } catch (Throwable crashlyticsError) {
            crashlyticsError.printStackTrace();
        }
    }


    private static boolean initialized = false;

    /**
     * Only called from the synchronized log method, which keeps the check of initialized and its
     * setting to true from racing.
     */
    private static void initLogger(Context context) {
        if (!initialized) {
            LogConfig.Builder builder = new LogConfig.Builder();
            builder.setTag("i");
            LogConfig logConfig = builder.build();
            FileWriter.Builder writerBuilder = new FileWriter.Builder(StorageDirs.getCrashDir(context));
            writerBuilder.setFileNameGenerator(new FileNameGenerator() {
                @Override
                public String generateFileName(int logLevel, long timestamp) {
                    // A fixed name with isFileNameChanged false sends every line to one crash.log
                    // file in the crash directory, whatever the level or time.
                    return "crash.log";
                }

                @Override
                public boolean isFileNameChanged() {
                    return false;
                }
            });
            // log files older than three days are removed
            writerBuilder.setCleanStrategy(new TimeCleanStrategy(3 * 24 * 60 * 60 * 1000));
            // Each line holds a millisecond timestamp, the level, the tag "i" and the message.
            writerBuilder.setFormatter(new PatternFormatter("{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}"));
            Logger.init(logConfig, writerBuilder.build());
        }
        // Set even if the builder throws partway, since the exception propagates past this line
        // only when it escapes; a throw aborts the method before this line, so the next call
        // retries setup.
        initialized = true;
    }

    public synchronized static void log(Context context, String log) {
        try {
            if (AppConfig.isUseLog(context)) {
                CrashLogger.initLogger(context);
                Logger.log(log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
