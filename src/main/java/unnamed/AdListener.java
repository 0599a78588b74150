package unnamed;

import android.content.Context;
import android.view.View;

/**
 * Receives the outcome of an AdRequest.
 */
public interface AdListener {
    void onAdClicked(Context context);

    void onAdError(Context context, AdError adError);

    void onAdLoaded(Context context, View view);
}
