package unnamed;

import android.app.Activity;
import android.os.Build;

/**
 * Whether the video preview may switch orientation and size its video to the screen. In
 * multi-window mode the requested orientation is ignored and the display metrics are not the
 * window's, so both are off there.
 */
public class OrientationSupport {

    public static boolean isResizeDisabled(Activity activity) {
        return isInMultiWindow(activity);
    }

    public static boolean isSwitchEnabled(Activity activity) {
        return !isInMultiWindow(activity);
    }

    private static boolean isInMultiWindow(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null && activity.isInMultiWindowMode();
    }
}
