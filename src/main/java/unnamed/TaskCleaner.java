package unnamed;

import alnolor.instasaver.instasave.util.LoadingDialog;

/**
 * Hides the fetch progress once a link's work has ended.
 */
public class TaskCleaner {

    public static void cleanupAll() {
        LoadingDialog.dismiss(null);
    }
}
