package unnamed;

/**
 * A request for one ad, answered through its listener.
 */
public class AdRequest {
    private final AdListener listener;

    public AdRequest(AdListener listener) {
        this.listener = listener;
    }
}
