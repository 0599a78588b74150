package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives the result of a RequestBuilder request. parseResponse runs on the network thread;
 * onError and onResponse run on the main thread.
 */
public abstract class ResultCallback {

    /**
     * Returns the body as text. A body that cannot be read fails the request through onError.
     */
    public String parseResponse(Response response, int id) {
        try {
            return response.body().string();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
