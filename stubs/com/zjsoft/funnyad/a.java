// Stands in for the maker's funny-ad SDK (com.zjsoft.funnyad): a full-screen ad inside a host
// container. It loads no ads: it shows a plain placeholder saying it is an ad, with a close control.
package com.zjsoft.funnyad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zjsoft.funnyad.effects.d;

import java.util.List;

import unnamed.AdRequest;

public class a {

    /** The host's settings: display time in ms, effects, and where ad requests are handed in. */
    public interface e {
        int a();

        List<d> b();

        void a(h requests);

        void b(h requests);
    }

    /** a() when the display time is over, onClose() when the user closes the ad. */
    public interface g {
        void a();

        void onClose();
    }

    /** Takes the host's ad requests. */
    public interface h {
        void a(AdRequest request);
    }

    private final e config;
    private g listener;
    private ViewGroup container;
    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.a();
        }
    };

    public a(Activity activity, e config) {
        this.config = config;
    }

    /** Shows a loaded ad view in place of the placeholder. */
    public void a(View adView) {
        if (container == null || adView == null) return;
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void a(g listener) {
        this.listener = listener;
    }

    /**
     * Shows the placeholder in the container, takes the host's ad requests (it loads none), and
     * reports completion after the host's display time.
     */
    public void a(ViewGroup container, boolean fullScreen) {
        this.container = container;
        int size = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        container.removeAllViews();
        container.addView(createPlaceholder(container.getContext()), new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        h recorder = new h() {
            @Override
            public void a(AdRequest request) {
            }
        };
        config.a(recorder);
        config.b(recorder);
        container.postDelayed(complete, config.a());
    }

    /** Releases the ad: removes its views and drops the listener. */
    public void a(Activity activity) {
        if (container != null) {
            container.removeCallbacks(complete);
            container.removeAllViews();
            container = null;
        }
        listener = null;
    }

    private View createPlaceholder(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad placeholder");
        layout.addView(label);
        TextView close = new TextView(context);
        close.setText("Close");
        close.setPadding(24, 24, 24, 24);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClose();
            }
        });
        layout.addView(close);
        return layout;
    }
}
