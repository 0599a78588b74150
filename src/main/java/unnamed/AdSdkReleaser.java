package unnamed;

import android.app.Activity;

import com.zjsoft.baseadlib.AdSdk;

/**
 * Releases what the ad library itself still shows or waits to show for an activity.
 */
public class AdSdkReleaser {

    private static AdSdkReleaser instance;

    public static synchronized AdSdkReleaser getInstance() {
        if (instance == null) {
            instance = new AdSdkReleaser();
        }
        return instance;
    }

    public void releaseActivity(Activity activity) {
        AdSdk.release(activity);
    }
}
