package alnolor.instasaver.instasave.common;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's AlertDialog builder for an Activity.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Activity activity) {
        super(activity);
    }
}
