package unnamed;

/**
 * Hears the end of a {@link FetchManager#fetch}.
 */
public interface FetchCallback {

    void onFetched(FetchResult result);
}
