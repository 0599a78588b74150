package alnolor.instasaver.instasave.common;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's AlertDialog builder for a Context.
 */
public class AppDialogBuilder extends AlertDialog.Builder {

    public AppDialogBuilder(Context context) {
        super(context);
    }
}
