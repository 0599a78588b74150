package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One GET request: url and headers are set first, then build() and execute(callback) send it
 * asynchronously. Every reply, whatever its status code, goes to parseResponse on the network
 * thread; only a failure to connect or to read reaches onError.
 */
public class RequestBuilder {

    private final Request.Builder builder = new Request.Builder();
    private int id = 0;

    public RequestBuilder url(String url) {
        builder.url(url);
        return this;
    }

    public RequestBuilder addHeader(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }

    public RequestBuilder build() {
        return this;
    }

    public void execute(final ResultCallback callback) {
        Call call = HttpManager.getClient().newCall(builder.get().build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                HttpManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, e, id);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    final String result = callback.parseResponse(response, id);
                    HttpManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (final Exception e) {
                    onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                } finally {
                    response.close();
                }
            }
        });
    }
}
