package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.vo.User;

/**
 * The dialog asking whether to leave, with the exit ad above the question when one is ready. OK
 * leaves, Cancel stays.
 */
public class ExitDialog {

    /** Told when the user chooses to leave. */
    public interface Callback {
        void onExit();
    }

    /** Told when the user chooses to leave the screen the dialog was shown over. */
    public interface ExitDialogListener {
        void click();
    }

    private Context context;
    private Callback callback;

    public ExitDialog() {
    }

    public ExitDialog(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public Dialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.are_you_sure);
        if (ExitAdManager.getInstance().shouldShow(context)) {
            LinearLayout adContainer = new LinearLayout(context);
            adContainer.addView(ExitAdManager.getInstance().takeAdView(context));
            builder.setView(adContainer);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onExit();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * Shows the dialog over the activity once per process; leaving tells the listener and closes
     * the activity. True only if it was shown.
     */
    public boolean show(final Activity activity, final ExitDialogListener listener) {
        if (activity.isFinishing() || User.getInstance(activity).isHaveShowRetentionDialog()) {
            return false;
        }
        User.getInstance(activity).setHaveShowRetentionDialog(true);
        context = activity;
        callback = new Callback() {
            @Override
            public void onExit() {
                listener.click();
                activity.finish();
            }
        };
        create().show();
        return true;
    }
}
