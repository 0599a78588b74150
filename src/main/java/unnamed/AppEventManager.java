package unnamed;

import android.app.Activity;
import android.content.Context;

import alnolor.instasaver.instasave.util.AdRemovalManager;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.vo.User;

/**
 * The full-screen ad shown at app events: 1 splash, 2 download done, 3 back from the background,
 * 4 a video viewed, 5 leaving a preview. At most one per remote download_ad_space since the last
 * full-screen ad; skipped when ads are removed.
 */
public class AppEventManager {

    private static AppEventManager instance;

    private InterstitialAd interstitial;

    public static synchronized AppEventManager getInstance() {
        if (instance == null) {
            instance = new AppEventManager();
        }
        return instance;
    }

    /** Loads the ad if none is ready. */
    public void register(Activity activity) {
        if (!AdRemovalManager.isAdRemoved(activity) && !hasAd()) {
            interstitial = new InterstitialAd(activity, "event");
        }
    }

    public boolean hasAd() {
        return interstitial != null && interstitial.isReady();
    }

    /** True when ads are on and the interval since the last full-screen ad has passed. */
    public boolean canShow(Context context) {
        return !AdRemovalManager.isAdRemoved(context)
                && System.currentTimeMillis() - User.getInstance(context).getLastShowFullAdTime()
                > AppConfig.getDownloadAdSpace(context);
    }

    /**
     * Shows the ready ad for the event now, saves the time it was shown and loads the next one.
     */
    public void show(final Activity activity, int event) {
        if (AdRemovalManager.isAdRemoved(activity) || !hasAd()) {
            return;
        }
        interstitial.show(activity, new InterstitialEvents.OnCloseListener() {
            @Override
            public void onClose(boolean showed) {
                if (showed) {
                    User.getInstance(activity).setLastShowFullAdTime(System.currentTimeMillis());
                    User.getInstance(activity).save(activity);
                }
            }
        });
        register(activity);
    }

    /** Shows the ad for the event when allowed and ready; otherwise loads one for later. */
    public void sendEvent(Activity activity, int event) {
        if (canShow(activity) && hasAd()) {
            show(activity, event);
        } else {
            register(activity);
        }
    }

    /** The event of a screen that is finishing. */
    public void onActivityFinish(Activity activity, int event) {
        sendEvent(activity, event);
    }

    /** Drops the ad and what is shown of it on the activity. */
    public void releaseActivity(Activity activity) {
        if (interstitial != null) {
            interstitial.release(activity);
            interstitial = null;
        }
    }
}
