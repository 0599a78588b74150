package unnamed;

/**
 * Names the file FileWriter appends to.
 */
public interface FileNameGenerator {

    String generateFileName(int logLevel, long timestamp);

    /**
     * True when the name may differ between calls, so it is asked again before every line.
     */
    boolean isFileNameChanged();
}
