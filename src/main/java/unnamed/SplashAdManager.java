/*
 * Keeps one process-wide InterstitialAd for the splash screen. loadAd creates it unless ads are
 * removed or one is already ready. showAd displays it and records the show time on the User when
 * it actually appeared, and shouldShowAd compares that time with the configured interval.
 * releaseActivity drops the ad so the next loadAd builds a new one.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import alnolor.instasaver.instasave.util.AdRemovalManager;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.vo.User;

public class SplashAdManager {

    private InterstitialAd interstitial;

    private static SplashAdManager instance;

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SplashAdManager getInstance() {
        if (instance == null) {
            instance = new SplashAdManager();
        }

        return instance;
    }

    public boolean isReady() {
        if (interstitial != null) {
            return interstitial.isReady();
        }
        return false;
    }

    public void releaseActivity(Activity activity) {
        if (interstitial != null) {
            interstitial.release(activity);
            interstitial = null;
        }
    }

    /**
     * Loads the interstitial that a later splash shows. Nothing is loaded when ads are removed or
     * one is already ready.
     */
    public void loadAd(final Activity activity, final AdCallback callback) {
        if (AdRemovalManager.isAdRemoved(activity) || isReady()) {
            return;
        }
        // Replaces any earlier interstitial that was not yet ready.
        interstitial = new InterstitialAd(activity, "splash");
    }

    public void showAd(final Context context) {
        if (AdRemovalManager.isAdRemoved(context)) {
            return;
        }
        try {
            if (interstitial != null) {
                interstitial.show(context, new InterstitialEvents.OnCloseListener() {
                    @Override
                    public void onClose(boolean showed) {
                        // The time is saved only when the ad was really shown, so an ad closed
                        // without showing does not delay the next one.
                        if (showed) {
                            User.getInstance(context).setLastShowFullAdTime(System.currentTimeMillis());
                            User.getInstance(context).save(context);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.getInstance().report(context, e);
        }
    }

    public boolean shouldShowAd(Context context) {
        // All values are in milliseconds, because the interval is compared with a difference of
        // currentTimeMillis readings.
        int interval = AppConfig.getSplashAdSpace(context);
        if (User.getInstance(context).isDebugEnable() && !TextUtils.isEmpty(User.getInstance(context).getFull())) {
            // Debug users with a non-empty full value get a 5000 ms interval instead of the
            // configured one.
            interval = 5000;
        }
        // Example: with an interval of 60000 and the last show 61000 ms ago, this returns true. At
        // exactly 60000 ms ago it returns false, because the test is strictly greater.
        return System.currentTimeMillis() - User.getInstance(context).getLastShowFullAdTime() > interval;
    }

    public interface AdCallback {

    }
}
