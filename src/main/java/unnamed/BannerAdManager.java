package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zjsoft.baseadlib.AdSdk;

import alnolor.instasaver.instasave.util.AdRemovalManager;

/**
 * The banner ad: loaded from the main screen's resume steps and shown in a container. Skipped when
 * ads are removed.
 */
public class BannerAdManager {

    private static BannerAdManager instance;

    private boolean loaded;
    /** The placeholder now shown, if any. */
    private View bannerView;

    public static synchronized BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }

    /** Loads the banner on the main screen's first resume. */
    public void onFirstResume(Activity activity) {
        load(activity);
    }

    /** Loads the banner again on a later resume when none is held. */
    public void onResumeCheck(Activity activity) {
        load(activity);
    }

    /**
     * Puts the banner in the container, loading it first if needed. With ads removed the container
     * is emptied and hidden.
     */
    public void show(Activity activity, LinearLayout container) {
        if (AdRemovalManager.isAdRemoved(activity)) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
            return;
        }
        load(activity);
        if (!loaded) {
            return;
        }
        detach();
        bannerView = AdSdk.createView(container.getContext(), "banner");
        container.removeAllViews();
        container.addView(bannerView);
        container.setVisibility(View.VISIBLE);
    }

    /** Drops the loaded banner and takes the shown one off the screen. */
    public void clear() {
        loaded = false;
        detach();
    }

    /** Takes the banner off the screen when it is shown in the activity. */
    public void releaseActivity(Activity activity) {
        if (bannerView != null && bannerView.getContext() == activity) {
            detach();
        }
    }

    private void load(Activity activity) {
        if (!loaded && !AdRemovalManager.isAdRemoved(activity)) {
            loaded = AdSdk.request(activity, "banner");
        }
    }

    private void detach() {
        if (bannerView != null && bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
        bannerView = null;
    }
}
