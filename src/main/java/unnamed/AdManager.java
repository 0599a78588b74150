package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zjsoft.baseadlib.AdSdk;

import alnolor.instasaver.instasave.util.AdRemovalManager;

import java.util.ArrayList;

/**
 * The ad shown in the history list's ad rows. Loaded from the main screen; no loading while the
 * list is paused; skipped when ads are removed.
 */
public class AdManager {

    private static AdManager instance;

    private boolean loaded;
    private boolean paused;
    /** The activity an ad was asked for while the list was paused; loaded on resume. */
    private Activity waiting;
    /** Known false once a call with a context saw the ads removed. */
    private boolean enabled = true;
    /** Placeholders now shown in list rows. */
    private final ArrayList<View> shownViews = new ArrayList<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** Loads the list ad if none is held; while the list is paused, once it resumes. */
    public void loadAd(Activity activity) {
        enabled = !AdRemovalManager.isAdRemoved(activity);
        if (enabled && !loaded && !paused) {
            loaded = AdSdk.request(activity, "list");
        }
        waiting = paused ? activity : null;
    }

    /** Asks for a fresh list ad; rows bound from now on show it. */
    public void reloadAd(Activity activity) {
        loaded = false;
        loadAd(activity);
    }

    /** Puts the list ad in a row's container. */
    public void showAd(Activity activity, LinearLayout container) {
        enabled = !AdRemovalManager.isAdRemoved(activity);
        container.removeAllViews();
        for (int i = shownViews.size() - 1; i >= 0; i--) {
            if (shownViews.get(i).getParent() == null) {
                shownViews.remove(i);
            }
        }
        if (!enabled || !loaded) {
            return;
        }
        View view = AdSdk.createView(container.getContext(), "list");
        container.addView(view);
        shownViews.add(view);
    }

    public boolean hasAd() {
        return enabled && loaded;
    }

    /** Whether the list makes room for ad rows. */
    public boolean isEnabled() {
        return enabled;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (waiting != null) {
            loadAd(waiting);
        }
    }

    /** Drops the loaded ad and takes the shown ones off the list. */
    public void clear() {
        loaded = false;
        waiting = null;
        for (View view : shownViews) {
            detach(view);
        }
        shownViews.clear();
    }

    /** Takes the ads shown in the activity off the list. */
    public void releaseActivity(Activity activity) {
        enabled = !AdRemovalManager.isAdRemoved(activity);
        for (int i = shownViews.size() - 1; i >= 0; i--) {
            if (shownViews.get(i).getContext() == activity) {
                detach(shownViews.remove(i));
            }
        }
    }

    private void detach(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
