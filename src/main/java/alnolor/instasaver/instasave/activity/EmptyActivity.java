package alnolor.instasaver.instasave.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import alnolor.instasaver.instasave.MainTabActivity;

/**
 * Started by DownloadHelper.restartApp after CloseEvent has closed the screens: opens the app
 * again from its launcher activity and finishes.
 */
public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainTabActivity.class));
        finish();
    }
}
