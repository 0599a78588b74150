/*
 * Receives text shared from another app, keeps the part from the first "http" onward, and checks
 * it with ShareHelper. If the link is accepted, it copies the link to the clipboard and opens
 * MainActivity with it as the 'share_url' extra. Before that, module 0 is made current. If the
 * main screen is not visible, 0 is written into User directly. If it is visible and another module
 * is current, ModuleChangedEvent is posted instead. No content view is set, and onCreate finishes
 * the activity whatever the outcome.
 */
package alnolor.instasaver.instasave.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import alnolor.instasaver.instasave.BaseMainActivity;
import alnolor.instasaver.instasave.MainActivity;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.ShareHelper;
import alnolor.instasaver.instasave.vo.User;

import org.greenrobot.eventbus.EventBus;

import unnamed.ModuleChangedEvent;

public class ShareJumpActivity extends Activity {

    private void handleSharedIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Only a plain-text ACTION_SEND is handled. Any other intent falls through to finish
        // without doing anything.
        if (TextUtils.equals(Intent.ACTION_SEND, intent.getAction())
                && TextUtils.equals("text/plain", intent.getType())) {

            String url = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(url)) {
                try {
                    // Text before the first "http" is dropped, so a caption followed by a link
                    // keeps only the link and anything after it. With no "http", indexOf gives -1
                    // and substring throws, and the catch below logs this as a parse failure.
                    url = url.substring(url.indexOf("http"), url.length());
                    AnalyticsLogger.logEventWithLabel(this, "ShareJumpActivity", "通过分享解析url", "");
                    if (ShareHelper.isTrustedUrl(this, url)) {
                        AnalyticsLogger.logEventWithLabel(this, "ShareJumpActivity", "right", "");
                        // mainVisible is read twice, and only one of the two blocks can act for a
                        // given value. A hidden main screen gets the module reset in storage.
                        if (!BaseMainActivity.mainVisible) {
                            if (User.getInstance(this).getCurrentModule() != 0) {
                                User.getInstance(this).setCurrentModule(0);
                                User.getInstance(this).save(this);
                            }
                        }

                        // When the main screen is visible, the stored module is left unchanged.
                        // The event is posted only if that module is not 0.
                        if (BaseMainActivity.mainVisible) {
                            if (User.getInstance(this).getCurrentModule() != 0) {
                                EventBus.getDefault().post(new ModuleChangedEvent());
                            }
                        }

                        ShareHelper.copyToClipboard(this, "instaget-share", url);
                        Intent i = new Intent(this, MainActivity.class);
                        i.putExtra("share_url", url);
                        startActivity(i);
                    } else {
                        AnalyticsLogger.logEventWithLabel(this, "ShareJumpActivity", "error", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsLogger.logException(this, "ShareJumpActivity-解析分享URL失败", e,false);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleSharedIntent();
        // For a recognised, an unrecognised or no link alike: no content view is set here, so no
        // invisible screen stays.
        finish();
    }
}
