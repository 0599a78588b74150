package unnamed;

import android.app.Activity;
import android.content.Intent;

import alnolor.instasaver.instasave.activity.LoginDialogActivity;
import alnolor.instasaver.instasave.activity.OldLoginActivity;
import alnolor.instasaver.instasave.util.AppConfig;

/**
 * Opens the login screen from a page other than the download flow, so a login there neither opens
 * the main screen nor starts a download (isDownload=false).
 */
public class LoginDialogLauncher {

    public void launch(Activity activity) {
        Intent loginIntent;
        // The same config flag and login page as RemindLoginActivity.
        if (AppConfig.isEnableNewLogin(activity)) {
            loginIntent = new Intent(activity, LoginDialogActivity.class);
        } else {
            loginIntent = new Intent(activity, OldLoginActivity.class);
        }
        loginIntent.putExtra("url", AppConfig.getLoginUrl(activity));
        loginIntent.putExtra("isDownload", false);
        activity.startActivity(loginIntent);
    }
}
