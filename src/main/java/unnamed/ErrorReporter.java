package unnamed;

import android.content.Context;
import android.util.Log;

import alnolor.instasaver.instasave.util.CrashLogger;
import alnolor.instasaver.instasave.vo.User;

/**
 * Reports caught exceptions: always to the log, and to the crash-report service while the user's
 * Fabric switch is on.
 */
public class ErrorReporter {

    private static ErrorReporter instance;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void report(Context context, Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.e("ErrorReporter", "caught exception", throwable);
        if (context != null && User.getInstance(context).isEnableFabric()) {
            CrashLogger.getInstance().logException(throwable);
        }
    }
}
