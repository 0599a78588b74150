package unnamed;

import android.app.Dialog;

/**
 * Hides the fetch progress once a link's work has ended.
 */
public class TaskCleaner {

    public static void cleanupAll() {
        for (Dialog dialog : ProgressHelper.shown) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // its activity is already gone
                e.printStackTrace();
            }
        }
        ProgressHelper.shown.clear();
    }
}
