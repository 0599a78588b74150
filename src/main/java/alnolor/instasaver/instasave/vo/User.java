/*
 * Keeps one shared, in-memory set of user settings, ad timestamps, counters and feature switches,
 * and saves it as a single JSON string under the "user_info" key of the RatePrefs preferences. The
 * first getInstance call builds the object: the constructor picks defaults that depend on the app
 * variant, then parse overwrites them from the stored JSON. Setters change only memory, and
 * nothing persists until save rewrites the whole JSON string. Two getters, isEnableGa and
 * isEnableFabric, can also turn their flag back on once seven days have passed since the error
 * time they store.
 */
package alnolor.instasaver.instasave.vo;

import android.content.Context;
import android.text.TextUtils;

import alnolor.instasaver.instasave.util.RatePrefs;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppVariant;

public class User {
    /**
     * Values for screenOrientation. setScreenOrientation and parse accept any int, so these two
     * are conventions rather than checked bounds.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    /**
     * Created lazily by getInstance and kept in a static field, so every caller in the process
     * reads and writes the same object.
     */
    private static User user;

    private boolean isDebugEnable = false;
    /**
     * Both strings are loaded with optString and no fallback, so an absent key gives an empty
     * string, the same as these initializers.
     */
    private String bigCard = "";
    private String full = "";
    private boolean testNewSplashPage;
    /**
     * Also defaults to true in parse, and isEnableGa can force it back to true however it was
     * stored.
     */
    private boolean enableGa = true;
    private boolean enableFabric = true;
    /**
     * Milliseconds since the epoch, compared with System.currentTimeMillis in isEnableGa; a value
     * of 0 puts the error far in the past, so the flag always reads as enabled.
     */
    private long gaErrorTime;
    private long fabricErrorTime;
    // 记录上一次展示广告的时间
    private long lastShowFullAdTime;
    // 记录上一次请求广告的时间
    private long lastRequestFullAdTime = System.currentTimeMillis();
    // 记录下载的视频/图片数量
    private int downloadFinishedNumber;
    // 重命名下载文件夹路径
    private String downloadDir = "";

    // fb视频下载提示
    private boolean hasShowFacebookVideoDialog;

    // 更新弹窗显示次数
    private int showUpdateDialogNumber;

    //红点: 是否显示
    private boolean showRedDot;

    // 静音
    private boolean mute = false;

    // 保存下载封面
    private boolean downloadVideoCover;

    // 切换屏幕方向
    private int screenOrientation = ORIENTATION_PORTRAIT;

    /**
     * Starts at 1 in the Facebook variant, where the second module is the default, otherwise 0.
     * guideFacebook is set the opposite way.
     */
    private int currentModule;

    // 是否新用户
    private boolean isNewUser = true;

    /**
     * The constructor sets this before parse runs, so the variant-specific value holds when no
     * JSON is stored.
     */
    private boolean guideFacebook;

    // 移除广告
    private boolean isRemoveAd;
    // 移除广告 价格
    private String removeAdPrice = "";
    private String removeAdOriginalPrice = "";

    // 是否开启定位功能
    private boolean isEnableLocate;
    // 是否开启新首页
    private boolean isEnableNewNav;
    // 是否开启新首页展示用户信息
    private boolean isEnableShowName;
    // 更多菜单入口是否新样式
    private boolean isMoreMenuNewStyle;
    // 用户的cookie
    private String userCookie;
    // 是否下载私密内容
    private boolean isDownloadPrivate;

    // 是否开启新登录入口
    private boolean isEnableNewLogin = true;
    // 是否开启私密账号下载功能
    private boolean isEnablePrivate = true;
    // 是否开启新登录页
    private boolean isEnableNewLoginPage = true;
    // 新评分策略
    private boolean isEnableNewRatePlan = true;
    // 新评分策略，记录首次下载成功后
    private boolean isFirstDownloadRateUs = false;
    // 上一次发送事件的日期
    private String sendEventTime = "2019-10-09";
    /**
     * Defaults to false both here and when the key is missing in parse.
     */
    private boolean isEnableUseCompetitors;
    // 复制全部时是否添加转发标签
    private boolean isEnableCopyAllPrependRepostTag = false;
    /**
     * Saved and loaded under the key "open_app_time".
     */
    private long openAppTimes;
    private boolean isEnableFrequentlyVisited = false;

    /**
     * Only the first call reads preferences; later calls ignore the context and return the cached
     * object, so stored JSON written by other code afterwards is not reloaded.
     */
    public static User getInstance(Context context) {
        if (user == null) {
            user = new User(context.getApplicationContext());
        }
        return user;
    }

    /**
     * Variant defaults are assigned before parse, because parse returns early when nothing is
     * stored and would otherwise leave the Java field defaults (false and 0).
     */
    private User(Context context) {
        if (AppVariant.isFacebookVariant(context)) {
            this.guideFacebook = false;
            this.currentModule = 1;
        } else {
            this.guideFacebook = true;
            this.currentModule = 0;
        }
        parse(context);
    }

    /**
     * Returns an empty string when the key has never been written, which parse treats as having no
     * saved state.
     */
    private String getUserInfo(Context context) {
        return RatePrefs.getPreferences(context).getString("user_info", "");
    }

    /**
     * Every read uses an opt method, so a missing key takes the fallback given on that line, not
     * the field initializer. A malformed string makes the JSONObject constructor throw before any
     * setter runs, so all defaults survive.
     */
    private void parse(Context context) {
        String info = getUserInfo(context);
        if (TextUtils.isEmpty(info)) return;
        try {
            JSONObject obj = new JSONObject(info);
            // A missing key makes optBoolean return false, which matches the field initializer.
            setDebugEnable(obj.optBoolean("enable_debug"));
            setBigCard(obj.optString("big_card"));
            setFull(obj.optString("full"));
            setTestNewSplashPage(obj.optBoolean("test_new_splash_page"));
            setEnableGa(obj.optBoolean("enable_ga", true));
            setGaErrorTime(obj.optLong("ga_error_time", 0));
            setEnableFabric(obj.optBoolean("enable_fabric", true));
            setFabricErrorTime(obj.optLong("fabric_error_time", 0));
            setLastShowFullAdTime(obj.optLong("last_show_full_ad_time", 0));
            // This value can be replaced at the last_show_exit_video_ad read further down.
            setLastRequestFullAdTime(obj.optLong("last_request_full_ad_time", 0));
            setDownloadFinishedNumber(obj.optInt("download_finished_number", 0));
            setDownloadDir(obj.optString("rename_download_dir", ""));
            setHasShowFacebookVideoDialog(obj.optBoolean("has_show_facebook_video_dialog", false));
            setShowUpdateDialogNumber(obj.optInt("show_update_dialog_number", 0));
            setShowRedDot(obj.optBoolean("show_red_dot", false));
            setMute(obj.optBoolean("mute", false));
            setDownloadVideoCover(obj.optBoolean("download_video_cover", false));
            // No range check, so a stored value other than 0 or 1 is kept as it is.
            setScreenOrientation(obj.optInt("screen_orientation", ORIENTATION_PORTRAIT));
            setNewUser(obj.optBoolean("is_new_user", true));
            // The fallbacks repeat the constructor's variant split, so a saved JSON that lacks
            // these keys still gets the variant-correct defaults.
            if (AppVariant.isFacebookVariant(context)) {
                setGuideFacebook(obj.optBoolean("guide_facebook", false));
                setCurrentModule(obj.optInt("current_module", 1));
            } else {
                setGuideFacebook(obj.optBoolean("guide_facebook", true));
                setCurrentModule(obj.optInt("current_module", 0));
            }
            // Uses the value just read at last_request_full_ad_time as the fallback, so an old
            // last_show_exit_video_ad key wins when present. For example, with
            // last_request_full_ad_time = 5000 and no exit key, the result stays 5000. save never
            // writes that old key.
            setLastRequestFullAdTime(obj.optLong("last_show_exit_video_ad", getLastRequestFullAdTime()));
            setRemoveAd(obj.optBoolean("is_remove_ad", false));
            setRemoveAdPrice(obj.optString("remove_ad_price", ""));
            setRemoveAdOriginalPrice(obj.optString("remove_ad_original_price", ""));
            setEnableLocate(obj.optBoolean("is_enable_locate", false));
            setEnableNewNav(obj.optBoolean("is_enable_new_nav", false));
            setEnableShowName(obj.optBoolean("is_enable_show_name", false));
            setMoreMenuNewStyle(obj.optBoolean("is_more_menu_new_style", false));
            // An absent key gives an empty string here; without stored JSON this line never runs,
            // and the field stays null.
            setUserCookie(obj.optString("user_cookie", ""));
            setDownloadPrivate(obj.optBoolean("download_private", false));

            // These fallbacks of true match the field initializers, so a missing key cannot switch
            // these features off.
            setEnableNewLogin(obj.optBoolean("is_enable_new_login", true));
            setEnablePrivate(obj.optBoolean("is_enable_private", true));
            setEnableUseCompetitors(obj.optBoolean("is_enable_use_competitors", false));
            setEnableNewLoginPage(obj.optBoolean("is_enable_new_login_page", true));
            setEnableNewRatePlan(obj.optBoolean("is_enable_new_rate_plan", true));
            setFirstDownloadRateUs(obj.optBoolean("is_first_download_rate_us", false));
            // The fallback date matches the field initializer and is kept as a plain string, with
            // no date parsing.
            setSendEventTime(obj.optString("last_send_event_time", "2019-10-09"));
            // The key name differs from the field name; it must match the one written in save.
            setOpenAppTimes(obj.optLong("open_app_time", 0));
            setEnableCopyAllPrependRepostTag(obj.optBoolean("is_enable_copy_all_prepend_repost_tag", false));
            setEnableFrequentlyVisited(obj.optBoolean("is_enable_frequently_visited", false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every persisted field into a fresh object and replaces the whole stored string. Any
     * exception is printed and skips the write entirely. Calling isEnableGa and isEnableFabric
     * here means a seven-day reset they make is saved.
     */
    public void save(Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("enable_debug", isDebugEnable());
            obj.put("big_card", getBigCard());
            obj.put("full", getFull());
            obj.put("test_new_splash_page", isTestNewSplashPage());
            // This calls the getter, not the raw field, so the seven-day re-enable takes effect
            // before the value is written.
            obj.put("enable_ga", isEnableGa());
            obj.put("ga_error_time", getGaErrorTime());
            obj.put("enable_fabric", isEnableFabric());
            obj.put("fabric_error_time", getFabricErrorTime());
            obj.put("last_show_full_ad_time", getLastShowFullAdTime());
            obj.put("last_request_full_ad_time", getLastRequestFullAdTime());
            obj.put("download_finished_number", getDownloadFinishedNumber());
            obj.put("rename_download_dir", getDownloadDir());
            obj.put("has_show_facebook_video_dialog", isHasShowFacebookVideoDialog());
            obj.put("show_update_dialog_number", getShowUpdateDialogNumber());
            obj.put("show_red_dot", isShowRedDot());
            obj.put("mute", isMute());
            obj.put("download_video_cover", isDownloadVideoCover());
            obj.put("current_module", getCurrentModule());
            obj.put("is_new_user", isNewUser());
            obj.put("guide_facebook", isGuideFacebook());
            obj.put("screen_orientation", getScreenOrientation());
            obj.put("is_remove_ad", isRemoveAd());
            obj.put("remove_ad_price", getRemoveAdPrice());
            obj.put("remove_ad_original_price", getRemoveAdOriginalPrice());
            obj.put("is_enable_locate", isEnableLocate());
            obj.put("is_enable_new_nav", isEnableNewNav());
            obj.put("is_enable_show_name", isEnableShowName());
            obj.put("is_more_menu_new_style", isMoreMenuNewStyle());
            // If userCookie is null because parse never ran, org.json's put drops the key, and the
            // next parse then reads an empty string.
            obj.put("user_cookie", getUserCookie());
            obj.put("download_private", isDownloadPrivate());

            obj.put("is_enable_new_login", isEnableNewLogin());
            obj.put("is_enable_private", isEnablePrivate());
            obj.put("is_enable_use_competitors", isEnableUseCompetitors());
            obj.put("is_enable_new_login_page", isEnableNewLoginPage());
            obj.put("is_enable_new_rate_plan", isEnableNewRatePlan());
            obj.put("is_first_download_rate_us", isFirstDownloadRateUs());
            obj.put("last_send_event_time", getSendEventTime());
            obj.put("open_app_time", getOpenAppTimes());
            obj.put("is_enable_copy_all_prepend_repost_tag", isEnableCopyAllPrependRepostTag());
            obj.put("is_enable_frequently_visited", isEnableFrequentlyVisited());

            // This runs only after every put has succeeded, so a failure part-way through leaves
            // the previously stored string unchanged.
            saveUser(context, obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * apply queues the preference write and returns at once, so the data may not be on disk yet
     * when save returns.
     */
    private void saveUser(Context context, String userInfo) {
        RatePrefs.getPreferences(context).edit().putString("user_info", userInfo).apply();
    }

    public boolean isDebugEnable() {
        return isDebugEnable;
    }

    public void setDebugEnable(boolean debugEnable) {
        isDebugEnable = debugEnable;
    }

    public String getBigCard() {
        return bigCard;
    }

    public void setBigCard(String card) {
        bigCard = card;
    }

    public String getFull() {
        return full;
    }

    public void setFull(String full) {
        this.full = full;
    }

    public boolean isTestNewSplashPage() {
        return testNewSplashPage;
    }

    public void setTestNewSplashPage(boolean testNewSplashPage) {
        this.testNewSplashPage = testNewSplashPage;
    }

    /**
     * The window is 24 * 3600 * 1000 * 7 = 604,800,000 ms, which fits in an int. For an error
     * eight days ago, the difference is 691,200,000 ms, which is greater, so enableGa becomes true
     * in memory even if it was set false. The reset reaches storage only on the next save.
     */
    public boolean isEnableGa() {
        if (System.currentTimeMillis() - getGaErrorTime() > 24 * 3600 * 1000 * 7) {
            enableGa = true;
        }
        return enableGa;
    }

    public void setEnableGa(boolean enableGa) {
        this.enableGa = enableGa;
    }

    /**
     * The same seven-day rule as isEnableGa, measured from fabricErrorTime.
     */
    public boolean isEnableFabric() {
        if (System.currentTimeMillis() - getFabricErrorTime() > 24 * 3600 * 1000 * 7) {
            enableFabric = true;
        }
        return enableFabric;
    }

    public void setEnableFabric(boolean enableFabric) {
        this.enableFabric = enableFabric;
    }

    public long getGaErrorTime() {
        return gaErrorTime;
    }

    /**
     * Callers that disable analytics set this to the current time, and that time starts the
     * seven-day window checked in isEnableGa.
     */
    public void setGaErrorTime(long gaErrorTime) {
        this.gaErrorTime = gaErrorTime;
    }

    public long getFabricErrorTime() {
        return fabricErrorTime;
    }

    public void setFabricErrorTime(long fabricErrorTime) {
        this.fabricErrorTime = fabricErrorTime;
    }

    public long getLastShowFullAdTime() {
        return lastShowFullAdTime;
    }

    public void setLastShowFullAdTime(long lastShowFullAdTime) {
        this.lastShowFullAdTime = lastShowFullAdTime;
    }

    /**
     * Starts at construction time, but parse replaces it once any JSON is stored, with 0 when
     * neither key is present.
     */
    public long getLastRequestFullAdTime() {
        return lastRequestFullAdTime;
    }

    public void setLastRequestFullAdTime(long lastRequestFullAdTime) {
        this.lastRequestFullAdTime = lastRequestFullAdTime;
    }

    public int getDownloadFinishedNumber() {
        return downloadFinishedNumber;
    }

    /**
     * Only stores the value; any increment is done by the caller before it calls save.
     */
    public void setDownloadFinishedNumber(int downloadFinishedNumber) {
        this.downloadFinishedNumber = downloadFinishedNumber;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /**
     * Loaded with an empty-string fallback, so an empty value means no renamed folder was
     * recorded.
     */
    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public boolean isHasShowFacebookVideoDialog() {
        return hasShowFacebookVideoDialog;
    }

    public void setHasShowFacebookVideoDialog(boolean hasShowFacebookVideoDialog) {
        this.hasShowFacebookVideoDialog = hasShowFacebookVideoDialog;
    }

    public int getShowUpdateDialogNumber() {
        return showUpdateDialogNumber;
    }

    /**
     * A plain count; the caller reads it, adds to it and saves.
     */
    public void setShowUpdateDialogNumber(int showUpdateDialogNumber) {
        this.showUpdateDialogNumber = showUpdateDialogNumber;
    }

    public boolean isShowRedDot() {
        return showRedDot;
    }

    public void setShowRedDot(boolean showRedDot) {
        this.showRedDot = showRedDot;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * This flag is neither written by save nor read by parse, so it resets to false each time the
     * process starts.
     */
    public boolean isHaveShowRetentionDialog() {
        return haveShowRetentionDialog;
    }

    public void setHaveShowRetentionDialog(boolean haveShowRetentionDialog) {
        this.haveShowRetentionDialog = haveShowRetentionDialog;
    }

    /**
     * Declared among the accessors, but it works like the other fields, apart from not being
     * persisted.
     */
    private boolean haveShowRetentionDialog;

    public boolean isDownloadVideoCover() {
        return downloadVideoCover;
    }

    public void setDownloadVideoCover(boolean downloadVideoCover) {
        this.downloadVideoCover = downloadVideoCover;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    /**
     * Accepts any int; only the ORIENTATION constants are defined for it.
     */
    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = newUser;
    }

    public boolean isGuideFacebook() {
        return guideFacebook;
    }

    public void setGuideFacebook(boolean guideFacebook) {
        this.guideFacebook = guideFacebook;
    }

    public int getCurrentModule() {
        return currentModule;
    }

    /**
     * The constructor chooses 1 or 0 from the variant, and parse falls back to the same values.
     */
    public void setCurrentModule(int currentModule) {
        this.currentModule = currentModule;
    }

    public boolean isRemoveAd() {
        return isRemoveAd;
    }

    /**
     * Kept apart from the two price strings; nothing here links the flag to those prices.
     */
    public void setRemoveAd(boolean removeAd) {
        isRemoveAd = removeAd;
    }

    public String getRemoveAdPrice() {
        return removeAdPrice;
    }

    /**
     * Loaded with an empty-string fallback, so an empty value means no price has been stored.
     */
    public void setRemoveAdPrice(String removeAdPrice) {
        this.removeAdPrice = removeAdPrice;
    }

    public String getRemoveAdOriginalPrice() {
        return removeAdOriginalPrice;
    }

    public void setRemoveAdOriginalPrice(String removeAdOriginalPrice) {
        this.removeAdOriginalPrice = removeAdOriginalPrice;
    }

    public boolean isEnableLocate() {
        return isEnableLocate;
    }

    public void setEnableLocate(boolean enableLocate) {
        isEnableLocate = enableLocate;
    }

    public boolean isEnableNewNav() {
        return isEnableNewNav;
    }

    public void setEnableNewNav(boolean enableNewNav) {
        isEnableNewNav = enableNewNav;
    }

    public boolean isEnableShowName() {
        return isEnableShowName;
    }

    public void setEnableShowName(boolean enableShowName) {
        isEnableShowName = enableShowName;
    }

    public boolean isMoreMenuNewStyle() {
        return isMoreMenuNewStyle;
    }

    public void setMoreMenuNewStyle(boolean moreMenuNewStyle) {
        isMoreMenuNewStyle = moreMenuNewStyle;
    }

    /**
     * Can return null when no JSON was ever stored, because the field has no initializer and parse
     * returns before setting it.
     */
    public String getUserCookie() {
        return userCookie;
    }

    public void setUserCookie(String userCookie) {
        this.userCookie = userCookie;
    }

    public boolean isEnableNewLogin() {
        return isEnableNewLogin;
    }

    public void setEnableNewLogin(boolean enableNewLogin) {
        isEnableNewLogin = enableNewLogin;
    }

    public boolean isEnablePrivate() {
        return isEnablePrivate;
    }

    public void setEnablePrivate(boolean enablePrivate) {
        isEnablePrivate = enablePrivate;
    }

    public boolean isDownloadPrivate() {
        return isDownloadPrivate;
    }

    /**
     * Loaded from the key "download_private"; note it lacks the "is_" prefix the nearby switches
     * use.
     */
    public void setDownloadPrivate(boolean downloadPrivate) {
        isDownloadPrivate = downloadPrivate;
    }

    public boolean isEnableUseCompetitors() {
        return isEnableUseCompetitors;
    }

    public void setEnableUseCompetitors(boolean enableUseCompetitors) {
        isEnableUseCompetitors = enableUseCompetitors;
    }

    public boolean isEnableNewLoginPage() {
        return isEnableNewLoginPage;
    }

    public void setEnableNewLoginPage(boolean enableNewLoginPage) {
        isEnableNewLoginPage = enableNewLoginPage;
    }

    public boolean isEnableNewRatePlan() {
        return isEnableNewRatePlan;
    }

    public void setEnableNewRatePlan(boolean enableNewRatePlan) {
        isEnableNewRatePlan = enableNewRatePlan;
    }

    public boolean isFirstDownloadRateUs() {
        return isFirstDownloadRateUs;
    }

    public void setFirstDownloadRateUs(boolean firstDownloadRateUs) {
        // Loaded with a fallback of false, so the flag stays false until a caller sets it and
        // calls save.
        isFirstDownloadRateUs = firstDownloadRateUs;
    }

    public String getSendEventTime() {
        return sendEventTime;
    }

    /**
     * Stored and compared as text only; the value is not checked to be a valid date.
     */
    public void setSendEventTime(String sendEventTime) {
        this.sendEventTime = sendEventTime;
    }

    public long getOpenAppTimes() {
        return openAppTimes;
    }

    /**
     * A plain value; counting app opens is left to the caller.
     */
    public void setOpenAppTimes(long openAppTimes) {
        this.openAppTimes = openAppTimes;
    }

    public boolean isEnableCopyAllPrependRepostTag() {
        return isEnableCopyAllPrependRepostTag;
    }

    public void setEnableCopyAllPrependRepostTag(boolean enableCopyAllPrependRepostTag) {
        // Defaults to false in the field, in parse and when the key is missing.
        isEnableCopyAllPrependRepostTag = enableCopyAllPrependRepostTag;
    }

    public boolean isEnableFrequentlyVisited() {
        return isEnableFrequentlyVisited;
    }

    /**
     * Like every setter, this changes memory only until save is called.
     */
    public void setEnableFrequentlyVisited(boolean enableFrequentlyVisited) {
        isEnableFrequentlyVisited = enableFrequentlyVisited;
    }
}
