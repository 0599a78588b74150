package alnolor.instasaver.instasave.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that forwards every received broadcast to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * The callback carries neither context nor intent, so a listener cannot tell one broadcast
     * from another.
     */
    public interface BroadcastListener {
        void onBroadcastReceived();
    }
    private BroadcastListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only notify when a listener has been set
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }
}
