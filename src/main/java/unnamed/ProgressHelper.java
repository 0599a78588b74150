package unnamed;

import android.app.Activity;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.util.LoadingDialog;

/**
 * The progress shown while a link's page is fetched and parsed, in the app's one
 * {@link LoadingDialog}; {@link TaskCleaner} hides it.
 */
public class ProgressHelper {

    public static void showProgress(Activity activity) {
        if (!activity.isFinishing()) {
            LoadingDialog.show(activity, activity.getString(R.string.msg_please_wait), true);
        }
    }
}
