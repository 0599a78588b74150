package unnamed;

/**
 * Tagged logging at fixed levels; warning and error take no Throwable.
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
}
