/*
 * Keeps one progress dialog for the whole app in a static field. show either rewrites the message
 * of the dialog already on screen or builds and shows one through showDialog. dismiss and
 * dismissQuietly hide it and drop the reference, so the next show starts fresh.
 */
package alnolor.instasaver.instasave.util;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

  private static ProgressDialog progressDialog = null;

  public static void show(Context context, String message, boolean isCancel) {
    try {
      // While a dialog is showing, only its text changes; isCancel and the passed context are
      // ignored until it is dismissed.
      if (progressDialog != null && progressDialog.isShowing()) {
        // Appending "" turns a null message into the text "null".
        progressDialog.setMessage(message + "");
      } else {
        showDialog(context, message, isCancel);
      }
    } catch (Exception e) {
      dismiss(context);
      e.printStackTrace();
    } catch (Error error) {
      dismiss(context);
      error.printStackTrace();
    }
  }

  private static void showDialog(Context context, String message, boolean isCancel) {
    try {

      // A dialog the user cancelled is still referenced here; it is reused only for the screen it
      // was built with.
      if (progressDialog == null || progressDialog.getOwnerActivity() != context) {
        progressDialog = new ProgressDialog(context);
      }

      progressDialog.setCancelable(isCancel);
      progressDialog.setMessage(message + "");
      progressDialog.show();
    } catch (Exception e) {
      dismiss(context);
      e.printStackTrace();
    } catch (Error error) {
      dismiss(context);
      error.printStackTrace();
    }
  }

  public static void dismiss(Context context) {
    try {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      // Cleared even when nothing was showing, so the next show always builds a new dialog.
      progressDialog = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void dismissQuietly(Context context) {
    try {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
    } catch (Exception e) {
      dismiss(context);
      e.printStackTrace();
    }
  }
}
