package unnamed;

import java.io.File;

/**
 * Marks for removal the log files last written more than maxAgeMs ago.
 */
public class TimeCleanStrategy {
    private final long maxAgeMs;

    public TimeCleanStrategy(long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
    }

    public boolean shouldClean(File file) {
        return System.currentTimeMillis() - file.lastModified() > maxAgeMs;
    }
}
