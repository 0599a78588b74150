/*
 * Builds a com.zjsoft.funnyad.a object in initData, gives it this activity's AdRequest through a
 * callback, and then passes it the frame found in initView. The listener made in createAdRequest
 * hands every loaded view to that object and logs errors under the ad_log tag. The screen finishes
 * from either of two library callbacks or from the back key. funnyAd.a(this) is called once, in
 * onKeyDown or in onDestroy, whichever runs first with the field still set.
 * ShareHelper.setFullScreen is passed false on entry and true on the way out.
 */
package alnolor.instasaver.instasave.activity;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zjsoft.funnyad.effects.d;

import alnolor.instasaver.instasave.MainTabActivity;
import alnolor.instasaver.instasave.base.BaseActivity;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.ShareHelper;

import java.util.List;

import unnamed.AdError;
import unnamed.AdListener;
import unnamed.AdRequest;

public class FunnyAdActivity extends BaseActivity {
    private FrameLayout adContainer;
    private com.zjsoft.funnyad.a funnyAd;

    /**
     * The null check on funnyAd drops views that load after onDestroy or the back key has cleared
     * the field.
     */
    private AdRequest createAdRequest() {
        return new AdRequest(new AdListener() {
            @Override
            public void onAdClicked(Context context) {

            }

            @Override
            public void onAdError(Context context, AdError adError) {
                Log.e("ad_log", adError.toString());
            }

            @Override
            public void onAdLoaded(Context context, View view) {
                if (FunnyAdActivity.this.funnyAd != null) {
                    FunnyAdActivity.this.funnyAd.a(view);
                }
            }
        });
    }

    @Override
    public void initView() {
        adContainer = (FrameLayout) findViewById(2131231014);
    }

    @Override
    public void initData() {
        // Any exception while building or attaching is printed and logged under the
        // BasePreActivity/showFunnyAd label. The screen then stays open with an empty frame, and
        // funnyAd is still null if the constructor was what failed.
        try {
            ShareHelper.setFullScreen(this, false);
            this.funnyAd = new com.zjsoft.funnyad.a(MainTabActivity.getInstanceOrRestart(this), new com.zjsoft.funnyad.a.e() {
                public int a() {
                    return 30000;
                }

                public List<d> b() {
                    return null;
                }

                public void a(com.zjsoft.funnyad.a.h requests) {
                }

                public void b(com.zjsoft.funnyad.a.h requests) {
                    // Each time the library calls b with a holder, a fresh AdRequest from
                    // createAdRequest is added to that holder.
                    requests.a(FunnyAdActivity.this.createAdRequest());
                }
            });
            // Both callbacks only finish the activity; the cleanup then happens in onDestroy.
            this.funnyAd.a(new com.zjsoft.funnyad.a.g() {
                public void a() {
                    FunnyAdActivity.this.finish();
                }

                public void onClose() {
                    FunnyAdActivity.this.finish();
                }
            });
            this.funnyAd.a(this.adContainer, true);
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsLogger.logException(this, "BasePreActivity/showFunnyAd", e, false);
        }
    }

    @Override
    public int getLayoutResId() {
        return 2131427357;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before the null check, so full screen is set back to true even when the back key
        // has already cleared funnyAd.
        ShareHelper.setFullScreen(this, true);
        if (this.funnyAd != null) {
            this.funnyAd.a(this);
            this.funnyAd = null;
        }
    }

    /**
     * On the back key the ad is released and the field nulled before finish, so
     * onDestroy skips a second release. The event still goes to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.funnyAd != null) {
                ShareHelper.setFullScreen(this, true);
                this.funnyAd.a(this);
                this.funnyAd = null;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
