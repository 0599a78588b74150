package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.activity.RemindLoginActivity;
import alnolor.instasaver.instasave.common.AppState;
import alnolor.instasaver.instasave.vo.Cookie;
import alnolor.instasaver.instasave.vo.LoginInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.LoginReminderEvent;

/**
 * Singleton for the WebView login flow, with static helpers for starting login and checking post
 * URLs.
 */
public class UserLoginManager {
    private static UserLoginManager instance;

    private UserLoginManager(){}

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both passed the first check from each creating one.
     */
    public static UserLoginManager getInstance(){
        /*单例*/
        if(instance == null){
            synchronized (UserLoginManager.class){
                if (instance == null){
                    instance = new UserLoginManager();
                }
            }
        }
        return instance;
    }

    public interface CookieCallback{
        void onCookieReceived(Cookie cookie);
    }

    public void loadLoginPage(WebView webView, String url, CookieCallback callback){

        // All existing cookies are cleared first so the cookie read later comes from this login
        // session, not an earlier one.
        CookieManager.getInstance().removeAllCookie();

        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);


        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Cookies are checked on every resource the page loads, until the parsed cookie
                // can fetch data.
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieStr = cookieManager.getCookie(url);
                Cookie cookie = Cookie.parseCookie(cookieStr);
                if (cookie.isSupportGetData()){
                    // Loading stops only once the cookie is usable; the callback is optional.
                    view.stopLoading();

                    if (callback != null){
                        callback.onCookieReceived(cookie);
                    }
                }
            }
        });

    }

    public static void startLogin(Context context, LoginInfo loginInfo){
        // Any exception is printed and swallowed, so a failed launch never reaches the caller.
        try {
            if(AppConfig.isEnablePrivate(context)){
                // If a login page or the reminder is already open, only the event is posted and
                // the screen does not open again.
                if(AppState.isLoginPageOpen||AppState.loginPageOpen||AppState.foreground){
                    EventBus.getDefault().post(new LoginReminderEvent());
                } else {
                    //跳转到登陆页面
                    Intent intent = new Intent(context, RemindLoginActivity.class);
                    // NEW_TASK lets this start from a Context that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("LoginInfo", loginInfo);
                    context.startActivity(intent);
                }
            } else {
                //通知刷新提示
                EventBus.getDefault().post(new LoginReminderEvent());
                ToastUtil.showToast(context, context.getString(R.string.login_tip), Toast.LENGTH_LONG);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the text between "/p/" and the next "/" is longer than the configured
     * length. For example, ".../p/ABC123/" gives a length of 6. URLs without that segment return
     * false, and any exception returns true.
     */
    public static boolean isPostUrlTooLong(Context context, String url){
        try{
            Pattern p = Pattern.compile("/p/(.*?)/");
            Matcher m = p.matcher(url);
            if(m.find()){
                String shortcode = m.group(1);
                if(shortcode.length() > AppConfig.getPrivateShortcodeLength(context)){
                    return true;
                }
            }
            return false;
        } catch (Exception e){
            return true;
        }
    }

    /**
     * Starts login with an empty profile URL and username and the default display name.
     */
    public static void startDefaultLogin(Context context){
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setProfileUrl("");
        loginInfo.setFullname(context.getString(R.string.deflult_user_name));
        loginInfo.setUsername("");
        startLogin(context, loginInfo);
    }
}
