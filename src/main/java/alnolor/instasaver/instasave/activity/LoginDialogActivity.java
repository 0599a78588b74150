/*
 * Runs a login page in its own WebView and detects success by reading cookies after page loads.
 * initData configures the WebView, removes all stored cookies so an earlier session cannot count,
 * and loads the intent's url extra. The WebViewClient shows each page's original URL in a colored
 * address field. It also passes finished pages and overridden URLs to handleLoginResult, which
 * finishes the screen once a cookie holds both sessionid and ds_user_id. The back key walks
 * history first, then asks ExitDialog whether to keep the screen open.
 */
package alnolor.instasaver.instasave.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Html;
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
import android.widget.EditText;

import alnolor.instasaver.instasave.BaseMainActivity;
import alnolor.instasaver.instasave.MainActivity;
import alnolor.instasaver.instasave.base.BaseActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.util.AnalyticsLogger;
import alnolor.instasaver.instasave.util.DownloadHelper;
import alnolor.instasaver.instasave.util.KeyboardResizer;
import alnolor.instasaver.instasave.vo.User;

import org.greenrobot.eventbus.EventBus;

import unnamed.ExitDialog;
import unnamed.LoginSuccessEvent;

public class LoginDialogActivity extends BaseActivity {

    private EditText urlEditText;
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initData() {
        DownloadHelper.enableCutoutMode(this);
        KeyboardResizer.attach(this);
        AnalyticsLogger.logOpenLoginPage(this);
        webView = (WebView) findViewById(2131231309);
        urlEditText = (EditText) findViewById(2131231285);
        findViewById(2131230962).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                DownloadHelper.hideKeyboard(LoginDialogActivity.this, webView);
            }
        });
        AnalyticsLogger.logEventWithValue(this, "登录页-C", "页面打开");
        // Caching is off, and pages may use JavaScript, multiple windows, DOM storage and zoom.
        // From API 21, mixed content is refused and third-party cookies are accepted.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = webView.getSettings();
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Clearing every cookie before the first load means getLoginCookie can only find a session
        // created on this screen.
        CookieManager.getInstance().removeAllCookie();
        loadLoginUrl();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                showUrl(view.getOriginalUrl());
                // The WebView is made visible once a loaded resource is the site root, a
                // one_tap_web_login path or an only_stories URL. Until then it keeps the
                // visibility the layout gives it.
                if (!TextUtils.isEmpty(url) && (url.equals("https://www.instagram.com/") || url.contains("one_tap_web_login/") || url.contains("only_stories"))) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page is checked for a login cookie.
                handleLoginResult(view, url);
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
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The string overload loads the URL in this WebView itself, checks for a login
                // cookie right away, and returns true so the system does not handle the URL.
                view.loadUrl(url);
                handleLoginResult(view, url);
                return true;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppState.isLoginPageOpen = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                // With no history left, ExitDialog.show decides what happens. A true result
                // consumes the key and logs that the dialog appeared; false lets the default
                // handling close the screen.
                ExitDialog exitDialog = new ExitDialog();
                boolean result = exitDialog.show(LoginDialogActivity.this, new ExitDialog.ExitDialogListener() {
                    @Override
                    public void click() {
                        AnalyticsLogger.logEventWithValue(LoginDialogActivity.this, "登录页-C", "点击挽留对话框");
                    }
                });
                if (result) {
                    AnalyticsLogger.logEventWithValue(this, "登录页-C", "显示挽留对话框");
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        AppState.isLoginPageOpen = true;
    }

    @Override
    public void initView() {
    }

    @Override
    public int getLayoutResId() {
        return 2131427361;
    }

    private void handleLoginResult(WebView view, String url) {
        // A page that finishes loading after a successful login has finished the screen is not
        // handled twice.
        if (isFinishing()) {
            return;
        }
        // Tries the page's own URL first and falls back to the site root's cookies. If both give
        // no logged-in session, the method returns with no side effects.
        String cookieResult = getLoginCookie(url);
        if (TextUtils.isEmpty(cookieResult)) {
            cookieResult = getLoginCookie("https://www.instagram.com/");
        }

        if (TextUtils.isEmpty(cookieResult)) {
            return;
        }

        AnalyticsLogger.logEventWithValue(this, "登录页-C", "登录成功");
        AnalyticsLogger.logLoginSuccess(LoginDialogActivity.this);
        // The cookie and the private-download flag are saved before the isDownload check, so they
        // persist for any successful login.
        User.getInstance(LoginDialogActivity.this).setUserCookie(cookieResult);
        User.getInstance(LoginDialogActivity.this).setDownloadPrivate(true);
        User.getInstance(LoginDialogActivity.this).save(LoginDialogActivity.this);
        // isDownload defaults to true. MainActivity starts only when it is not visible, and
        // LoginSuccessEvent is posted with an empty string.
        if (getIntent() != null && getIntent().getBooleanExtra("isDownload", true)) {
            if (!BaseMainActivity.mainVisible) {
                Intent intent = new Intent(LoginDialogActivity.this, MainActivity.class);
                startActivity(intent);
            }
            EventBus.getDefault().post(new LoginSuccessEvent(""));
        }

        finish();
    }

    private void showUrl(String originalUrl) {
        try {
            String[] split = originalUrl.split("//");
            String protocol = split[0] + "//";
            String host = split[1];
            String route = "";
            if (split[1].contains("/")) {
                host = split[1].substring(0, split[1].indexOf("/"));
                route = split[1].substring(split[1].indexOf("/"), split[1].length());
            }
            urlEditText.setText(Html.fromHtml("<font color=\"#009954\">" + protocol + "</font><font color=\"#000000\">"
                    + host + "</font><font color=\"#5D5E63\">" + route + "</font>"));
        } catch (Exception e) {
            e.printStackTrace();
            urlEditText.setText(originalUrl);
        }
    }

    // Returns the cookie only when it holds a logged-in session.
    private String getLoginCookie(String url) {
        // Syncs before reading, so cookies the page has just set are visible to getCookie.
        CookieSyncManager.createInstance(this).sync();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (TextUtils.isEmpty(cookie)) {
            return "";
        }
        // Both sessionid and ds_user_id must appear; a cookie holding only one of them counts as
        // no login.
        if (cookie.contains("sessionid") && cookie.contains("ds_user_id")) {
            return cookie;
        }
        return "";
    }

    private void loadLoginUrl() {
        if (webView != null) {
            // Loads the intent's url extra; it is called once from initData.
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        try {
            // On API 21 to 25, the override is skipped when this activity's uiMode already matches
            // the application's. Other levels and mismatching uiModes go to super. A failure
            // reading either configuration is printed, and the override is still applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                if (getResources().getConfiguration().uiMode == getApplicationContext().getResources().getConfiguration().uiMode) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }
}
