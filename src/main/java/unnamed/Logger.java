package unnamed;

/**
 * Tagged logging at fixed levels; warning and error take no Throwable. The static init/log pair
 * is the file logger's entry point.
 */
public interface Logger {

    boolean isLoggable(String tag, int level);

    void println(int priority, String tag, String message);

    void verbose(String tag, String message);

    void verbose(String tag, String message, Throwable throwable);

    void debug(String tag, String message);

    void debug(String tag, String message, Throwable throwable);

    void info(String tag, String message);

    void info(String tag, String message, Throwable throwable);

    void warning(String tag, String message);

    void error(String tag, String message);

    /**
     * The config and printer kept by init for log(String).
     */
    final class Global {
        static LogConfig config;
        static Printer printer;
    }

    static void init(LogConfig config, Printer printer) {
        Global.config = config;
        Global.printer = printer;
    }

    /**
     * Prints message at info level under the config's tag; does nothing before init.
     */
    static void log(String message) {
        if (Global.printer != null && android.util.Log.INFO >= Global.config.minLevel) {
            Global.printer.println(android.util.Log.INFO, Global.config.tag, message);
        }
    }
}
