/*
 * Entry activity that records itself in a static field, opens one of two splash screens chosen by
 * a config flag, and finishes at once. getInstanceOrRestart hands other screens an Activity to
 * show ads on. When no instance is recorded, it relaunches this class with a restart extra, and
 * that launch finishes without opening a splash.
 */
package alnolor.instasaver.instasave;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.DebugLog;

public class MainTabActivity extends AppCompatActivity {

    /**
     * Set in onCreate and kept after finish(); null until the first onCreate in this process.
     */
    private static MainTabActivity instance;

    private static void restart(final Context context) {
        final Intent intent = new Intent();
        intent.putExtra("restart", true);
        intent.setComponent(new ComponentName(context.getApplicationContext(), MainTabActivity.class));
        context.startActivity(intent);
        DebugLog.logDebug("restart activity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("restart", false)) {
            // restarted: nothing to open, just finish.
        } else {
            if (AppConfig.isEnableNewSplashPage(this)) {
                startActivity(new Intent(MainTabActivity.this, Splash_B_Activity.class));
            } else {
                startActivity(new Intent(MainTabActivity.this, SplashActivity.class));
            }
        }
        finish();
    }

    public static Activity getInstanceOrRestart(Activity activity) {
        if (instance == null) {
            restart(activity);
            return activity;
        } else {
            return instance;
        }
    }
}
