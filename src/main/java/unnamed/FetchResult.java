package unnamed;

/**
 * The outcome of a remote-config fetch.
 */
public class FetchResult {

    /** False when the service gave nothing; the values fetched before are kept. */
    public final boolean success;

    public FetchResult(boolean success) {
        this.success = success;
    }
}
