package unnamed;

/**
 * Turns one log entry into the line that is written.
 */
public interface Formatter {

    String format(long timeMillis, int level, String tag, String message);
}
