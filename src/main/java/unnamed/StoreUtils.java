package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's store page, in the store app if there is one, else in a browser.
 */
public class StoreUtils {

    public static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            startView(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, "https://play.google.com/store/apps/details?id=" + packageName);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    private static void startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
