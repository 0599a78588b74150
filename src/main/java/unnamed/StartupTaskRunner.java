package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import alnolor.instasaver.instasave.util.DownloadTracker;

/**
 * Restarts the downloads left unfinished, once DownloadTracker has collected them in the
 * background. It is asked once a second for ten seconds; after it has started them, or with
 * nothing collected, the later asks do nothing.
 */
public class StartupTaskRunner {

    private static final int TRIES = 10;

    public void run(Activity activity) {
        final Context context = activity.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            private int tries;

            @Override
            public void run() {
                DownloadTracker.getInstance().resumePending(context);
                if (++tries < TRIES) {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
}
