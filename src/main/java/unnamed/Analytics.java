package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Records, in order, the lifecycle events it is given as "activity class name STATE" (the
 * analytics service they were for is shut down).
 */
class Analytics {
    final List<String> events = new ArrayList<>();

    synchronized void onLifecycleEvent(Activity activity, SessionEvent.ActivityState state) {
        events.add(activity.getClass().getName() + " " + state);
    }
}
