package unnamed;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

/**
 * Holds the shared OkHttpClient and starts GET requests. Results reach the callback on the main
 * thread.
 */
public class HttpManager {

    private static volatile OkHttpClient client;
    private static Handler mainHandler;

    /**
     * Called once from App with the configured client. Requests made before this use a default
     * client.
     */
    public static void init(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static RequestBuilder get() {
        return new RequestBuilder();
    }

    static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    static synchronized void runOnMainThread(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
