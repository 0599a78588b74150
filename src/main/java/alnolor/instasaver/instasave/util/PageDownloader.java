/*
 * Fetches a post page over HTTP and hands the body to HtmlParser. downloadPage screens the URL,
 * and fetchPage builds the request, adding the stored cookie and a JSON-form URL when private
 * downloads are both enabled and chosen. The callback turns each reply into either parsePage's
 * result or a status-code string. A 404, seen as an error message or as the returned code, leads
 * to a login for long private links, or otherwise to a LoginReminderEvent and a toast. Other
 * outcomes are only logged.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.vo.HtmlVo;
import alnolor.instasaver.instasave.vo.User;

import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import unnamed.LoginReminderEvent;
import unnamed.HttpManager;
import unnamed.RequestBuilder;
import unnamed.ResultCallback;

public class PageDownloader {

    /**
     * Only URLs that pass ShareHelper.isTrustedUrl are fetched. Any other URL is logged as badly
     * formed and dropped without telling the user.
     */
    public void downloadPage(Context context, String url) {
        if (ShareHelper.isTrustedUrl(context, url)) {
            fetchPage(context, url);
        } else {
            AnalyticsLogger.logEventWithLabel(context, "下载页面", "用户提供的URL格式不正确:" + url, "");
        }
    }

    /**
     * 通过okhttp下载页面
     *
     * @param url
     */
    private void fetchPage(final Context context, final String url) {
        if (UserLoginManager.isPostUrlTooLong(context, url)) {
            AnalyticsLogger.logEventWithValue(context, "Private Link", "User copy private link");
        }
        // A one-element array so the anonymous callback can read which URL form was requested. It
        // is set before execute and only read afterwards.
        final boolean[] useJsonUrl = {false};
        RequestBuilder requestBuilder = HttpManager.get();
        if (AppConfig.isEnablePrivate(context) && User.getInstance(context).isDownloadPrivate()) {
            requestBuilder.addHeader("Cookie", User.getInstance(context).getUserCookie());
            String jsonUrl = DownloadHelper.buildJsonUrl(context, url);
            // An empty result from buildJsonUrl, as for a URL without ?, falls back to the plain
            // page URL while still sending the cookie.
            if (!TextUtils.isEmpty(jsonUrl)) {
                useJsonUrl[0] = true;
                requestBuilder.url(jsonUrl);
            } else {
                requestBuilder.url(url);
            }
        } else {
            requestBuilder.url(url);
        }
        requestBuilder.build()
                .execute(new ResultCallback() {
                    @Override
                    public String parseResponse(Response response, int id) {
                        Log.e("--okhttp--", "service onResponse");
                        if (response == null) {
                            return "";
                        }
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            return super.parseResponse(response, id);
                        }
                        return "" + response.code();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("--okhttp--", "service onFailure");
                        // Only errors whose message contains 404 lead to a login or a toast. The
                        // final failure log runs for every error.
                        if (e != null && e.getMessage() != null && e.getMessage().contains("404")) {
                            if (AppConfig.isEnablePrivate(context) && UserLoginManager.isPostUrlTooLong(context, url)) {
                                AnalyticsLogger.logEventWithValue(context, "下载页面-okhttp", "私有合辑资源");
                                UserLoginManager.startDefaultLogin(context);
                                AnalyticsLogger.logEventWithValue(context, "Private Link", "Parse private link-more error");
                            } else {
                                AnalyticsLogger.logEventWithValue(context, "下载页面-okhttp", "帖子资源不存在");
                                EventBus.getDefault().post(new LoginReminderEvent());
                                ToastUtil.showToast(context, context.getString(R.string.unable_to_download_media),
                                        Toast.LENGTH_LONG);
                            }
                        }
                        AnalyticsLogger.logEventWithValue(context, "下载页面-okhttp", "获取页面数据失败");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // A body longer than three characters counts as real content, because
                        // status-code strings such as "404" or "500" are exactly three long.
                        // Anything shorter, including the empty string, is handled as a failure.
                        if (response != null && response.length() > 3) {
                            AnalyticsLogger.logEventWithLabel(context, "下载页面-okhttp", "获取页面数据成功", "");
                            AnalyticsLogger.logEventWithLabel(context, "下载页面-okhttp", "下载任务添加完毕，开始解析网页数据", "");
                            boolean success = parsePage(context, url, response, useJsonUrl[0]);
                            AnalyticsLogger.logEventWithLabel(context, "下载页面-okhttp", "网页数据解析完毕", "");
                            if (success) {
                                AnalyticsLogger.logEventWithLabel(context, "下载页面-okhttp", "解析数据成功", "");
                            } else {
                                AnalyticsLogger.logEventWithLabel(context, "下载页面-okhttp", "解析数据失败", "");
                            }
                        } else {
                            if (TextUtils.equals("404", response)) {
                                if (AppConfig.isEnablePrivate(context) && UserLoginManager.isPostUrlTooLong(context, url)) {
                                    UserLoginManager.startDefaultLogin(context);
                                } else {
                                    EventBus.getDefault().post(new LoginReminderEvent());
                                    ToastUtil.showToast(context, context.getString(R.string.unable_to_download_media),
                                            Toast.LENGTH_LONG);
                                }
                                AnalyticsLogger.logEventWithLabel(context, "下载页面-okhttp", "404 主题已经不存在", "");
                            }
                            AnalyticsLogger.logEventWithLabel(context, "下载页面-okhttp", "获取页面数据失败", "");
                        }
                    }

                });
    }

    /**
     * Success means only that HtmlParser returned a page with a non-empty image URL. A null result
     * or an empty image URL both give false.
     */
    private boolean parsePage(Context context, String url, String result, boolean isJson) {
        //解析URL
        boolean success = false;
        HtmlParser parser = new HtmlParser(context, url, result, isJson);
        HtmlVo htmlVo = parser.parse();
        if (htmlVo != null) {
            if (!TextUtils.isEmpty(htmlVo.imageUrl)) {
                success = true;
            }
        }
        return success;
    }

}
