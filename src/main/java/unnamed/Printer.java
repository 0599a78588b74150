package unnamed;

/**
 * Receives each log line that Logger passes on (level is an android.util.Log priority).
 */
public interface Printer {

    void println(int level, String tag, String message);
}
