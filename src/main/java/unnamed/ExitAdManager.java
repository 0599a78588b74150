package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zjsoft.baseadlib.AdSdk;

import alnolor.instasaver.instasave.util.AdRemovalManager;
import alnolor.instasaver.instasave.util.AppConfig;

/**
 * The exit ad shown in the {@link ExitDialog}: loaded from the main screen's resume steps, used up
 * when shown. Off when remote enable_exit_app_ad is false or ads are removed.
 */
public class ExitAdManager {

    private static ExitAdManager instance;

    private boolean loaded;
    /** The placeholder now shown, if any. */
    private View adView;

    public static synchronized ExitAdManager getInstance() {
        if (instance == null) {
            instance = new ExitAdManager();
        }
        return instance;
    }

    /** Loads the exit ad if none is held. */
    public void loadAd(Activity activity) {
        if (!loaded && isEnabled(activity)) {
            loaded = AdSdk.request(activity, "exit");
        }
    }

    /** True when an exit ad is ready for the exit dialog. */
    public boolean shouldShow(Context context) {
        return loaded && isEnabled(context);
    }

    /** Takes the ready exit ad as a view for the dialog; the next one must be loaded again. */
    View takeAdView(Context context) {
        loaded = false;
        adView = AdSdk.createView(context, "exit");
        return adView;
    }

    /** Drops the loaded exit ad and takes the shown one off the screen. */
    public void clear() {
        loaded = false;
        detach();
    }

    /** Takes the exit ad off the screen when it is shown in the activity. */
    public void releaseActivity(Activity activity) {
        if (adView != null && adView.getContext() == activity) {
            detach();
        }
    }

    private boolean isEnabled(Context context) {
        return AppConfig.isEnableExitAppAd(context) && !AdRemovalManager.isAdRemoved(context);
    }

    private void detach() {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
