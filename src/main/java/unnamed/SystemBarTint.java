package unnamed;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Tints the status bar of a translucent-status window (API 19-20), through SystemBarTintManager.
 */
public class SystemBarTint extends SystemBarTintManager {

    public SystemBarTint(Activity activity) {
        super(activity);
    }
}
