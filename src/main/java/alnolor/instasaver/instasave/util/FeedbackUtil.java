package alnolor.instasaver.instasave.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import alnolor.instasaver.instasave.R;

/**
 * Opens a mail app with a feedback mail to the support address.
 */
public class FeedbackUtil {

    public static void sendFeedback(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No mail app is installed.
            e.printStackTrace();
        }
    }
}
