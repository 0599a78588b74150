/*
 * Shows a one-button dialog whose message inserts the caller's already formatted free-megabyte
 * text.
 */
package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import alnolor.instasaver.instasave.R;

/**
 * Tells the user how little storage is free.
 */
public class LowStorageNotifier {

    public void show(Activity activity, String freeMb) {
        // A finishing activity gets no dialog, and the message is dropped rather than kept for
        // later.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.app_low_storage_free_mb, freeMb))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
