package unnamed;

import android.app.Application;

/**
 * Holds the base of activity lifecycle listeners; register one with
 * Application.registerActivityLifecycleCallbacks.
 */
class LifecycleTracker {

    abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
    }
}
