package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import alnolor.instasaver.instasave.R;

import java.util.ArrayList;

/**
 * The progress shown while a link's page is fetched and parsed; {@link TaskCleaner} hides it.
 */
public class ProgressHelper {

    /** Progress dialogs now shown. */
    static final ArrayList<Dialog> shown = new ArrayList<>();

    public static void showProgress(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_please_wait));
        dialog.setCancelable(true);
        dialog.show();
        shown.add(dialog);
    }
}
