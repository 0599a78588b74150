/*
 * Runs a web login in a WebView and treats the appearance of session cookies as a successful
 * sign-in. initData clears all cookies, configures the WebView and loads the URL from the intent's
 * url extra. After each finished page and each overridden link, handleCookies reads the cookies
 * for that URL, or for the Instagram root when that yields none. A cookie string holding both
 * sessionid and ds_user_id is stored on User, private downloading is turned on and saved, and the
 * screen may open MainActivity and post a DownloadEvent before finishing. AppState.loginPageOpen
 * is set on resume and cleared on destroy.
 */
package alnolor.instasaver.instasave.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import alnolor.instasaver.instasave.BaseMainActivity;
import alnolor.instasaver.instasave.MainActivity;
import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.base.BaseActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.vo.User;

import org.greenrobot.eventbus.EventBus;

import unnamed.DownloadEvent;

public class OldLoginActivity extends BaseActivity {


    private WebView mWebView;


    /**
     * Static, so the DownloadEvent is posted at most once per process, however many times this
     * screen completes a login.
     */
    private static boolean loginEventSent = false;

    /**
     * Returns the cookie string for url, or an empty string unless it names both sessionid and
     * ds_user_id. The CookieSyncManager call syncs cookies before they are read.
     */
    private String getCookies(String url) {
        CookieSyncManager.createInstance(this).sync();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieStr = cookieManager.getCookie(url);

        if (TextUtils.isEmpty(cookieStr)) {
            return "";
        }

        if (!cookieStr.contains("sessionid") || !cookieStr.contains("ds_user_id")) {
            return "";
        }
        return cookieStr;
    }


    private void loadLoginPage() {
        if (mWebView != null) {
            mWebView.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    @Override
    public void initView() {

    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initData() {

        AnalyticsLogger.logEventWithValue(this, "登录页-B", "页面打开");

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // On Lollipop and later, http content inside https pages is blocked and cookies from other
        // sites are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        // Clearing first means any sessionid cookie found later was set during this login, not
        // left from an earlier session.
        CookieManager.getInstance().removeAllCookie();

        loadLoginPage();


        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // The WebView is made visible when the site root, a one_tap_web_login page or an
                // only_stories URL loads.
                if (!TextUtils.isEmpty(url)) {
                    if (url.equals("https://www.instagram.com/")
                            || url.contains("one_tap_web_login/")
                            || url.contains("only_stories")) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                handleCookies(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this same WebView and checks cookies at once, without waiting
                // for onPageFinished.
                view.loadUrl(url);
                handleCookies(view, url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppState.loginPageOpen = false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_old_login;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Back steps through the WebView history first and only leaves the screen when
                // there is none.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        AppState.loginPageOpen = true;
    }

    /**
     * Takes the cookies for the current URL and falls back to the root domain's cookies when those
     * are empty or lack a session.
     */
    private void handleCookies(WebView view, String url) {
        // A page that finishes loading after a successful login has finished the screen is not
        // handled twice.
        if (isFinishing()) {
            return;
        }
        String cookies = getCookies(url);
        if (TextUtils.isEmpty(cookies)) {
            cookies = getCookies("https://www.instagram.com/");
        }
        if (!TextUtils.isEmpty(cookies)) {
            AnalyticsLogger.logEventWithValue(this, "登录页-B", "登录成功");
            User.getInstance(OldLoginActivity.this).setUserCookie(cookies);
            User.getInstance(OldLoginActivity.this).setDownloadPrivate(true);
            User.getInstance(OldLoginActivity.this).save(OldLoginActivity.this);

            //参数有可能没传
            if (getIntent() != null && getIntent().getBooleanExtra("isDownload", true)) {
                //打开主界面
                if (!BaseMainActivity.mainVisible) {
                    // MainActivity is started only when BaseMainActivity.mainVisible is false, so
                    // a visible main screen is not opened again.
                    Intent intent = new Intent(OldLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                }

                //登录成功事件只发送一次
                if (!loginEventSent) {
                    loginEventSent = true;
                    EventBus.getDefault().post(new DownloadEvent());
                }
            }

            // Finishing here makes later page loads return early through the isFinishing check.
            finish();
        }
    }
}
