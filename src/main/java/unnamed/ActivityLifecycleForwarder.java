/*
 * Forwards activity lifecycle callbacks from LifecycleTracker to an Analytics instance and a
 * Session. Start, resume, pause and stop each report their ActivityState to analytics, and only
 * pause and resume also drive the session. The created, destroyed and save-state callbacks do
 * nothing.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

class ActivityLifecycleForwarder extends LifecycleTracker.Callbacks {
    private final Session session;
    private final Analytics analytics;

    public ActivityLifecycleForwarder(final Analytics analytics, final Session session) {
        this.analytics = analytics;
        this.session = session;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // no-op
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // no-op
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // no-op
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Analytics is told before the session, the same order used on resume, so the event is
        // recorded before the session state changes.
        analytics.onLifecycleEvent(activity, SessionEvent.ActivityState.PAUSE);
        session.onPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        analytics.onLifecycleEvent(activity, SessionEvent.ActivityState.RESUME);
        session.onResume();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        analytics.onLifecycleEvent(activity, SessionEvent.ActivityState.START);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        analytics.onLifecycleEvent(activity, SessionEvent.ActivityState.STOP);
    }
}
