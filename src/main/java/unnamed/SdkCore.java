package unnamed;

import android.util.Log;

/**
 * The crash-report SDK's logger, writing to logcat.
 */
class SdkCore {
    private static final SdkCore LOGGER = new SdkCore();

    static SdkCore getLogger() {
        return LOGGER;
    }

    void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
