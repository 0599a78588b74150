package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.zjsoft.baseadlib.AdSdk;

/**
 * A full-screen ad asked of the ad library for one placement. It is ready from a filled request
 * until it is shown once or released.
 */
public class InterstitialAd {

    private final String placement;
    private boolean ready;

    public InterstitialAd(Context context, String placement) {
        this.placement = placement;
        this.ready = AdSdk.request(context, placement);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows the ad once. The listener hears onClose(true) when the ad is closed, or
     * onClose(false) at once when there was nothing to show.
     */
    public void show(Context context, final InterstitialEvents.OnCloseListener listener) {
        if (!ready) {
            listener.onClose(false);
            return;
        }
        ready = false;
        AdSdk.showFullScreen(context, placement, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onClose(true);
            }
        });
    }

    /**
     * Drops the ad and anything the ad library still shows for it on the activity.
     */
    public void release(Activity activity) {
        ready = false;
        AdSdk.release(activity);
    }
}
