package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web links. Play Store links go to the Play Store app when it is installed.
 */
public class BrowserOpener {

    private static final String PLAY_STORE = "com.android.vending";
    private static BrowserOpener instance;

    public static synchronized BrowserOpener getInstance() {
        if (instance == null) {
            instance = new BrowserOpener();
        }
        return instance;
    }

    /**
     * True when the Play Store app is installed.
     */
    public boolean isAvailable(Context context) {
        return ShareHelper.isAppInstalled(context, PLAY_STORE);
    }

    /**
     * If the Play Store app rejects the link, any app that views it is used instead. Failures are
     * only printed.
     */
    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (url.startsWith("https://play.google.com/") && isAvailable(context)) {
                intent.setPackage(PLAY_STORE);
                try {
                    context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    intent.setPackage(null);
                }
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
