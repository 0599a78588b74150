package unnamed;

import android.app.Activity;

import com.zjsoft.baseadlib.AdSdk;

/**
 * Releases what the ad library itself still shows or waits to show for an activity.
 */
public class SettingsResetter {

    private static SettingsResetter instance;

    public static synchronized SettingsResetter getInstance() {
        if (instance == null) {
            instance = new SettingsResetter();
        }
        return instance;
    }

    public void releaseActivity(Activity activity) {
        AdSdk.release(activity);
    }
}
