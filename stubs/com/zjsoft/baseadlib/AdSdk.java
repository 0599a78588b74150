// Stand-in for the ad library's ad service (com.zjsoft.baseadlib.AdSdk); the library and its ad
// server cannot be had. Nothing is fetched: every call is recorded and every request is filled
// with a plain placeholder that says it is an ad.
package com.zjsoft.baseadlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Records what it is given in {@link #calls}, in order.
 */
public class AdSdk {

    /** The settings passed to init. */
    public static class Config<T> {
        public String serverUrl;
        public T config;
        public boolean debug;
    }

    public static final List<String> calls = new ArrayList<>();

    /** Full-screen ads now shown, with the activity each is shown on. */
    private static final List<Dialog> shown = new ArrayList<>();
    /** A full-screen ad waiting for an activity in front to be shown on. */
    private static String pendingPlacement;
    private static DialogInterface.OnDismissListener pendingListener;

    public static void setAppLabel(Context context, String label) {
        record("label " + label);
    }

    public static void init(Context context, Config config) {
        AdLibConfig.debug = config.debug;
        record("init " + config.serverUrl);
    }

    /** Asks for an ad for the placement; true when one is filled, which is always. */
    public static boolean request(Context context, String placement) {
        record("request " + placement);
        return true;
    }

    /** A placeholder view for a filled banner or list ad. */
    public static View createView(Context context, String placement) {
        record("view " + placement);
        TextView view = new TextView(context);
        view.setText("Ad (" + placement + ")");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.LTGRAY);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Shows a full-screen placeholder on the given activity, or on the activity in front when the
     * given one is gone. With no activity to show on, it waits for the next one to come to front.
     * It is shown once the caller's current step is over, as the library's own ad screen would
     * open then, so a screen that finishes in that step is not chosen. onClose hears when it is
     * closed.
     */
    public static void showFullScreen(final Context context, final String placement, final DialogInterface.OnDismissListener onClose) {
        record("show " + placement);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showOn(context, placement, onClose);
            }
        });
    }

    private static void showOn(Context context, String placement, DialogInterface.OnDismissListener onClose) {
        Activity host = context instanceof Activity && isAlive((Activity) context) ? (Activity) context : a.front();
        if (host == null || !isAlive(host)) {
            pendingPlacement = placement;
            pendingListener = onClose;
            return;
        }
        final Dialog dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView text = new TextView(host);
        text.setText("Ad (" + placement + ")");
        text.setTextColor(Color.WHITE);
        layout.addView(text);
        Button close = new Button(host);
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(onClose);
        dialog.setOwnerActivity(host);
        shown.add(dialog);
        dialog.show();
    }

    /** Closes the full-screen ads shown on the activity and drops a waiting one. */
    public static void release(Activity activity) {
        pendingPlacement = null;
        pendingListener = null;
        for (Iterator<Dialog> it = shown.iterator(); it.hasNext(); ) {
            Dialog dialog = it.next();
            if (dialog.getOwnerActivity() == activity || !dialog.isShowing()) {
                it.remove();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /** Called by the set-up's activity tracking: shows a waiting full-screen ad. */
    static void onFront(Activity activity) {
        if (pendingPlacement != null) {
            String placement = pendingPlacement;
            DialogInterface.OnDismissListener listener = pendingListener;
            pendingPlacement = null;
            pendingListener = null;
            showOn(activity, placement, listener);
        }
    }

    private static boolean isAlive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void record(String call) {
        synchronized (calls) {
            calls.add(call);
        }
        Log.i("AdSdk", call);
    }
}
