package unnamed;

import android.content.Context;

import com.zjsoft.config.RemoteConfigService;

/**
 * Fetches the remote switches and keeps them for {@link RemoteConfig}.
 */
public class FetchManager {

    private static FetchManager instance;

    public static synchronized FetchManager getInstance() {
        if (instance == null) {
            instance = new FetchManager();
        }
        return instance;
    }

    /**
     * Stores the fetched values, replacing the earlier ones, then tells the callback.
     */
    public void fetch(Context context, FetchCallback callback) {
        String json = RemoteConfigService.fetch();
        if (json != null) {
            context.getSharedPreferences(RemoteConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(RemoteConfig.KEY_CONFIG_JSON, json).apply();
        }
        if (callback != null) {
            callback.onFetched(new FetchResult(json != null));
        }
    }
}
