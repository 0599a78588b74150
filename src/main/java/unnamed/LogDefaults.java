package unnamed;

import android.util.Log;

import java.util.Collections;
import java.util.Map;

/**
 * What LogConfig.Builder takes for the parts left unset: logcat output, the crash-log line pattern,
 * and empty slots.
 */
public class LogDefaults {

    public static Formatter defaultFormatter() {
        return new PatternFormatter("{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}");
    }

    public static Printer defaultPrinter() {
        return Log::println;
    }

    public static Logger defaultLogger() {
        return new Logger() {
            @Override
            public boolean isLoggable(String tag, int level) {
                return Log.isLoggable(tag, level);
            }

            @Override
            public void println(int priority, String tag, String message) {
                Log.println(priority, tag, message);
            }

            @Override
            public void verbose(String tag, String message) {
                Log.v(tag, message);
            }

            @Override
            public void verbose(String tag, String message, Throwable throwable) {
                Log.v(tag, message, throwable);
            }

            @Override
            public void debug(String tag, String message) {
                Log.d(tag, message);
            }

            @Override
            public void debug(String tag, String message, Throwable throwable) {
                Log.d(tag, message, throwable);
            }

            @Override
            public void info(String tag, String message) {
                Log.i(tag, message);
            }

            @Override
            public void info(String tag, String message, Throwable throwable) {
                Log.i(tag, message, throwable);
            }

            @Override
            public void warning(String tag, String message) {
                Log.w(tag, message);
            }

            @Override
            public void error(String tag, String message) {
                Log.e(tag, message);
            }
        };
    }

    public static Writer defaultWriter() {
        return new Writer() { };
    }

    public static Encoder defaultEncoder() {
        return new Encoder() { };
    }

    public static Limiter defaultLimiter() {
        return new Limiter() { };
    }

    public static Map<Class<?>, Converter<?>> defaultConverters() {
        return Collections.emptyMap();
    }
}
