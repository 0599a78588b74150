/*
 * Checks through ShareHelper.isAppInstalled, with a fixed package name per method, whether either
 * of two mail apps is installed; one lazily created shared instance holds no state.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;

/**
 * Which mail app the feedback mail can be handed to.
 */
public class MailClientChecker {

    private static MailClientChecker instance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized MailClientChecker getInstance() {
        if (instance == null) {
            instance = new MailClientChecker();
        }
        return instance;
    }

    public boolean isGmailInstalled(Context context) {
        return ShareHelper.isAppInstalled(context, "com.google.android.gm");
    }

    public boolean isEmailAppInstalled(Context context) {
        return ShareHelper.isAppInstalled(context, "com.android.email");
    }
}
