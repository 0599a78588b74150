/*
 * Hosts a login WebView. initData adjusts the window, reads from AppConfig whether the popup or
 * full-screen variant is on, and hands the WebView and the intent's url extra to UserLoginManager.
 * When the manager returns a cookie, the callback stores it on User, may start MainActivity, posts
 * a DownloadEvent at most once, and finishes. The loginDone field links that callback to
 * onDestroy, which logs a close event only when no login succeeded. onPause and onResume suspend
 * and restore the WebView, and AppState.isLoginPageOpen is set on resume and cleared on destroy.
 */
package alnolor.instasaver.instasave.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import alnolor.instasaver.instasave.BaseMainActivity;
import alnolor.instasaver.instasave.MainActivity;
import alnolor.instasaver.instasave.base.BaseActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.AppConfig;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.UserLoginManager;
import alnolor.instasaver.instasave.vo.Cookie;
import alnolor.instasaver.instasave.vo.User;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

import unnamed.DownloadEvent;

public class LoginActivity extends BaseActivity {
    private WebView webView;
    /**
     * Set on the first successful cookie. It keeps the success events and DownloadEvent from
     * repeating, and it suppresses the close event in onDestroy.
     */
    private boolean loginDone = false;
    /**
     * Read once in initData from AppConfig. It picks the analytics labels and whether the close
     * button is shown.
     */
    private boolean isPopupLogin;


    /**
     * Detaches the WebView from its parent before destroying it, clears its cache and history, and
     * nulls the field so the pause and resume helpers become no-ops. Any failure is only printed.
     */
    private void destroyWebView() {
        if (webView != null) {
            try {
                webView.removeAllViews();
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.setTag(null);
                webView.clearCache(true);
                webView.clearHistory();
                webView.destroy();
                webView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void pauseWebView() {
        if (webView != null) {
            webView.onPause();
            webView.getSettings().setLoadsImagesAutomatically(false);
            // JavaScript stays on at API 18. Every other level turns it off while paused, and
            // resumeWebView turns it back on.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getSettings().setJavaScriptEnabled(false);
            }
        }
    }

    private void resumeWebView() {
        if (webView != null) {
            webView.onResume();
            webView.getSettings().setLoadsImagesAutomatically(true);
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getSettings().setJavaScriptEnabled(true);
            }
        }
    }

    // Clears the WebView's static config callback via reflection.
    private void clearConfigCallback() {
        try {
            // Below API 16 the static field is reached through the declared types of the
            // mWebViewCore and mBrowserFrame fields; from 16 on, BrowserFrame is looked up by
            // name. Setting a static field needs no instance, hence set(null, null). Both
            // Exception and Error are caught and printed, so a failed lookup never stops
            // onDestroy.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Field sConfigCallback1 = WebView.class.getDeclaredField("mWebViewCore").getType().
                        getDeclaredField("mBrowserFrame").getType().getDeclaredField("sConfigCallback");
                sConfigCallback1.setAccessible(true);
                sConfigCallback1.set(null, null);
            } else {
                Class<?> clazz = Class.forName("android.webkit.BrowserFrame");
                Field sConfigCallback = clazz.getDeclaredField("sConfigCallback");
                if (sConfigCallback != null) {
                    sConfigCallback.setAccessible(true);
                    sConfigCallback.set(null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView() {
        webView = (WebView) findViewById(2131231309);
    }

    @Override
    public int getLayoutResId() {
        return 2131427360;
    }

    @Override
    public void initData() {
        setFullscreenCutout(this);
        KeyboardResizeHelper.assistActivity(this);
        isPopupLogin = AppConfig.isEnableNewLoginPage(this);
        if (isPopupLogin) {
            AnalyticsLogger.logEventWithValue(this, "登录界面-弹窗", "页面打开");
        } else {
            AnalyticsLogger.logEventWithValue(this, "登录界面-全屏", "页面打开");
        }
        AnalyticsLogger.logOpenLoginPage(this);

        if (getIntent() == null) {
            finish();
        }
        // The popup variant wires the close button to finish and hide the keyboard. The
        // full-screen variant removes padding from one container and hides that button.
        if (isPopupLogin) {
            findViewById(2131230962).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    DownloadHelper.hideKeyboard(LoginActivity.this, webView);
                }
            });
        } else {
            findViewById(2131231158).setPadding(0, 0, 0, 0);
            findViewById(2131230962).setVisibility(View.GONE);
        }
        UserLoginManager.getInstance().loadLoginPage(webView, getIntent().getStringExtra("url"), new UserLoginManager.CookieCallback() {
            @Override
            public void onCookieReceived(Cookie cookie) {

                // The cookie is stored as a request header string, and private downloads are
                // enabled, before the isDownload check. Both are saved even when no download
                // follows.
                User.getInstance(LoginActivity.this).setUserCookie(cookie.toRequestHeader());
                User.getInstance(LoginActivity.this).setDownloadPrivate(true);
                User.getInstance(LoginActivity.this).save(LoginActivity.this);
                // isDownload defaults to true, so an intent without the extra counts as a download
                // request. MainActivity is started only if it is not currently visible.
                if (getIntent() != null && getIntent().getBooleanExtra("isDownload", true)) {
                    if (!BaseMainActivity.mainVisible) {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    if (!loginDone) {
                        if (isPopupLogin) {
                            AnalyticsLogger.logEventWithValue(LoginActivity.this, "登录界面-弹窗", "登录成功");
                        } else {
                            AnalyticsLogger.logEventWithValue(LoginActivity.this, "登录界面-全屏", "登录成功");
                        }
                        AnalyticsLogger.logLoginSuccess(LoginActivity.this);
                        loginDone = true;
                        EventBus.getDefault().post(new DownloadEvent());
                    }
                }
                // finish runs for every received cookie, whether or not isDownload was set.
                finish();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyWebView();
        clearConfigCallback();
        // Cleared here and set in onResume, so the flag stays true from the first resume until
        // this screen is destroyed, including while paused.
        AppState.isLoginPageOpen = false;
        if (isPopupLogin) {
            if (!loginDone) {
                AnalyticsLogger.logEventWithValue(this, "登录界面-弹窗", "页面关闭");
            }
        } else {
            if (!loginDone) {
                AnalyticsLogger.logEventWithValue(this, "登录界面-全屏", "页面关闭");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Only when there is no page to return to does the
        // key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeWebView();
        AppState.isLoginPageOpen = true;
    }


    /**
     * Acts only on API 28 and above, letting the window extend into short-edge display cutouts and
     * adding a translucent status bar. Earlier levels are left unchanged, and any exception is
     * printed.
     */
    public static void setFullscreenCutout(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                activity.getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
