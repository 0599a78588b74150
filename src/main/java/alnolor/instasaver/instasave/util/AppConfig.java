/*
 * Reads feature switches, ad spacing values and localized strings from RemoteConfig, with built-in
 * defaults and, for several switches, a local debug override from User. Most switches share one
 * pattern: the remote string is compared with "1", an empty value falls back to the default, and
 * any other value, such as "0" or "true", reads as off. A lazily built static list of trusted URL
 * prefixes is shared by isTrustedUrl and getLoginUrl and reset by clearTrustedUrls.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import alnolor.instasaver.instasave.vo.User;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ErrorReporter;
import unnamed.RemoteConfig;

public class AppConfig {


	/**
	 * Shared cache of trusted URL prefixes; an empty list means not yet built, so getTrustedUrls
	 * fills it on next use.
	 */
	private static ArrayList<String> trustedUrls = new ArrayList<>();

	/**
	 * Emptying the list makes the next getTrustedUrls call rebuild it from current remote values.
	 */
	public static void clearTrustedUrls(){
		if(trustedUrls !=null)
			trustedUrls.clear();
	}

	/**
	 * 是否开启新的登录；debug模式下可单独关闭
	 */
	public static boolean isEnableNewLogin(Context context){
		//debug可设置
		if(User.getInstance(context).isDebugEnable()&&!User.getInstance(context).isEnableNewLogin()) {
			// With debug mode on and the local switch off, the remote value is never read; with
			// debug mode off, the local switch has no effect. The other methods that return false
			// from a debug check follow the same rule.
			return false;
		}

		String value = RemoteConfig.getStringValue(context, "is_enable_new_login", "1");
		if (TextUtils.isEmpty(value)) {
			value = "1";
		}
		return value.equals("1");
	}

	/**
	 * 是否使用新的登录页；debug模式下可单独关闭
	 */
	public static boolean isEnableNewLoginPage(Context context){
		//debug可设置
		if(User.getInstance(context).isDebugEnable()&&!User.getInstance(context).isEnableNewLoginPage()) {
			return false;
		}

		String value = RemoteConfig.getStringValue(context, "is_enable_new_login_page", "1");
		if (TextUtils.isEmpty(value)) {
			value = "1";
		}
		return value.equals("1");
	}

	public static boolean isEnableNewRatePlan(Context context){
		//debug可设置
		if(User.getInstance(context).isDebugEnable()&&!User.getInstance(context).isEnableNewRatePlan()) {
			return false;
		}

		String value = RemoteConfig.getStringValue(context, "is_enable_new_rate_plan", "1");
		if (TextUtils.isEmpty(value)) {
			value = "1";
		}
		return value.equals("1");
	}

	public static boolean isEnableNewSplashPage(Context context){

		//debug模式可测试
		if(User.getInstance(context).isDebugEnable()&&User.getInstance(context).isTestNewSplashPage()) {
			// Unlike the login switches, this debug override can only force the page on; with the
			// test switch off, the remote value decides.
			return true;
		}

		String value = RemoteConfig.getStringValue(context, "is_enable_new_splash_page", "1");
		if (TextUtils.isEmpty(value)) {
			value = "1";
		}
		return value.equals("1");
	}

	public static boolean isEnablePrivate(Context context){

		// Below API 21 (Lollipop) this is off whatever the remote or debug setting.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
			return false;
		}

		//debug模式可测试
		if(User.getInstance(context).isDebugEnable()&&!User.getInstance(context).isEnablePrivate()) {
			return false;
		}

		String value = RemoteConfig.getStringValue(context, "is_enable_private", "1");
		if (TextUtils.isEmpty(value)) {
			value = "1";
		}
		return value.equals("1");
	}

	public static boolean isEnableFrequentlyVisited(Context context){
		//debug可设置
		if(User.getInstance(context).isDebugEnable()&&User.getInstance(context).isEnableFrequentlyVisited()) {
			// Debug mode can force this on; otherwise it is off unless the remote value is exactly
			// "1", since the default here is "0".
			return true;
		}

		String value = RemoteConfig.getStringValue(context, "is_enable_frequently_visited", "0");
		if (TextUtils.isEmpty(value)) {
			value = "0";
		}
		return value.equals("1");
	}

	public static boolean isEnableCopyAllPrependRepostTag(Context context){
		//debug可设置
		if(User.getInstance(context).isDebugEnable()&&User.getInstance(context).isEnableCopyAllPrependRepostTag()) {
			return true;
		}

		String value = RemoteConfig.getStringValue(context, "is_enable_copy_all_prepend_repost_tag", "0");
		if (TextUtils.isEmpty(value)) {
			value = "0";
		}
		return value.equals("1");
	}

	protected static boolean isUseLog(Context context){
		// With no context, logging stays on and RemoteConfig is not touched.
		if(context==null)
			return true;
		return RemoteConfig.getBoolean(context, "use_log", true);
	}

	public static boolean isEnableSplashAd(Context context){
		String value = RemoteConfig.getStringValue(context, "is_enable_splash_ad", "1");
		if (TextUtils.isEmpty(value)) {
			value = "1";
		}
		return value.equals("1");
	}

	public static int getSplashShowDuration(Context context){
		if(context==null)
			return 2000;
		return RemoteConfig.getInt(context, "splash_show_duration", 2000);
	}

	public static boolean isEnableIab(Context context){
		String value = RemoteConfig.getStringValue(context, "is_enable_iab", "1");
		if (TextUtils.isEmpty(value)) {
			value = "1";
		}
		return value.equals("1");
	}

	public static int getSplashAdSpace(Context context){
		return RemoteConfig.getInt(context, "splash_ad_space", 10000);
	}

	public static int getDownloadAdSpace(Context context){
		return RemoteConfig.getInt(context, "download_ad_space", 300000);
	}


	public static boolean isEnableExitAppAd(Context context){
		return RemoteConfig.getBoolean(context, "enable_exit_app_ad", true);
	}

	public static int getPrivateShortcodeLength(Context context){
		return RemoteConfig.getInt(context, "private_shortcode_length", 20);
	}

	public static boolean isUnbindDownloadService(Context context){
		String value = RemoteConfig.getStringValue(context, "is_unbind_download_service_65", "0");
		if (TextUtils.isEmpty(value)) {
			value = "0";
		}
		return value.equals("1");
	}

	public static boolean isDownloadPrivate(Context context){
		if(context==null)
			return false;
		return RemoteConfig.getBoolean(context, "is_download_private", false);
	}

	/**
	 * 获取多语言字符串
	 *
	 * @param context    上下文
	 * @param resourceId 默认语言(英语)
	 * @param key        字符串配置中的键
	 */
	public static String getLocalizedString(Context context, int resourceId, String key) {
		String localizedString = "";
		try {
			String configJson = RemoteConfig.getStringValue(context, "string_config", "");
			if (!TextUtils.isEmpty(configJson)) {
				// The config maps each key to an array of translations in the order given by
				// getSupportedLanguages; a missing key or malformed JSON throws and is reported,
				// leaving the string empty.
				JSONArray array = new JSONObject(configJson).getJSONArray(key);
				// FitPrefs.getIntValue caches the first value it reads, so this is the last index
				// stored by putInt rather than a fresh read.
				int languageIndex = FitPrefs.getIntValue(context, "langage_index", -1);// 根据保存的语言选择对应翻译文本
				// A negative saved index (default -1) means follow the device locale; an index
				// past the array end leaves the string empty, e.g. index 7 with 5 translations, so
				// the resource default is used.
				if (languageIndex < 0) {
					localizedString = getLocalizedValue(context, array);
				} else if (languageIndex < array.length()) {
					localizedString = array.optString(languageIndex, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().report(context, e);
		}
		// 本地languagePrefs存在但是服务器未下发或暂无对应语言字符串,使用默认语言
		if (TextUtils.isEmpty(localizedString)) {
			localizedString = context.getString(resourceId);
		}
		return localizedString;
	}

	/**
	 * 根据手机语言，选择对应翻译文本
	 */
	private static String getLocalizedValue(Context context, JSONArray valueArray) {
		String localizedValue = "";
		try {
			// 手机语言
			Locale locale = Locale.getDefault();
			String rootLan = locale.getLanguage();
			String country = locale.getCountry();
			String[] languages = getSupportedLanguages(context);
			int languageIndex = -1;

			// First match wins, so order matters. Hyphenated entries need an exact
			// language-country match and plain entries a language-only match: "pt-BR" matches only
			// a pt_BR device, while "en" matches both en_US and en_GB.
			for (int i = 0; i < languages.length; i++) {
				String lan = languages[i];
				if (lan.contains("-")) {
					if (lan.equals(rootLan + "-" + country)) {
						languageIndex = i;
						break;
					}
				} else {
					if (lan.equals(rootLan)) {
						languageIndex = i;
						break;
					}
				}
			}
			// No matching language, or fewer translations than the matched index, yields an empty
			// string and the caller's resource fallback.
			if (languageIndex >= 0 && languageIndex < valueArray.length()) {
				localizedValue = valueArray.optString(languageIndex, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().report(context, e);
		}
		return localizedValue;
	}

	/**
	 * 服务器中单个字段下发的语言翻译值数组的顺序:<br/>
	 */
	private static String[] getSupportedLanguages(Context context) {
		// Cloning keeps the overwrites below from altering the shared LANGUAGE_CODES array.
		String[] languages = LanguageUtil.LANGUAGE_CODES.clone();
		try {
			String languageList = RemoteConfig.getStringValue(context, "language_list", "");
			if (!TextUtils.isEmpty(languageList)) {
				JSONArray array = new JSONArray(languageList);
				// Remote language_list entries replace built-in codes position by position, and
				// later positions keep their built-in codes. Parse failures are only printed, not
				// reported.
				for (int i = 0; i < array.length(); i++) {
					languages[i] = array.getString(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return languages;
	}


	/**
	 * 信任的链接
	 */
	private static ArrayList<String> getTrustedUrls(Context context){
		if(trustedUrls==null)
			trustedUrls = new ArrayList<>();
		// The list is built only when empty, so after an exception part way through the remote
		// entries it is not rebuilt until clearTrustedUrls empties it.
		if(trustedUrls.size()==0){
			// Built-in prefixes come first and remote entries are appended after them, so the last
			// element is remote whenever a new remote entry was added.
			trustedUrls.add("https://www.ig.me/");
			trustedUrls.add("http://www.ig.me/");

			trustedUrls.add("https://ig.me/");
			trustedUrls.add("http://ig.me/");

			trustedUrls.add("http://www.instagram.com");
			trustedUrls.add("http://instagram.com");

			trustedUrls.add("https://www.instagram.com");
			trustedUrls.add("https://instagram.com");


			try {
				// support_instagram is read both from the raw config JSON and through getStringValue.
				// contains() skips repeats.
				String configJson = RemoteConfig.getConfigJson(context);
				if(!TextUtils.isEmpty(configJson)){
					JSONObject config = new JSONObject(configJson);
					if(config.has("support_instagram")){
						String value = config.optString("support_instagram", "");
						JSONArray array = new JSONArray(value);
						for (int i = 0; i < array.length(); i++) {
							if(!trustedUrls.contains(array.getString(i)))
							trustedUrls.add(array.getString(i));
						}
					}
				}


				String value = RemoteConfig.getStringValue(context, "support_instagram", "");
				if (!TextUtils.isEmpty(value)) {
					JSONArray array = new JSONArray(value);
					for (int i = 0; i < array.length(); i++) {
						if(!trustedUrls.contains(array.getString(i)))
						trustedUrls.add(array.getString(i));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return trustedUrls;
	}

	/**
	 * The login page of the site that the trusted prefixes name last: the remote
	 * support_instagram entry, else instagram.com.
	 */
	public static String getLoginUrl(Context context){
		ArrayList<String> sites = getTrustedUrls(context);
		return sites.get(sites.size() - 1) + "/accounts/login/";
	}

	public static boolean isTrustedUrl(Context context, String url){
		boolean trusted = false;

		if(context==null || TextUtils.isEmpty(url)){
			return trusted;
		}

		ArrayList<String> urls = getTrustedUrls(context);
		String lowerUrl = url.toLowerCase();
		for (String _url : urls) {
			if(matchesPrefix(lowerUrl, _url.toLowerCase())){
				trusted = true;
				break;
			}
		}

		return trusted;
	}

	private static boolean matchesPrefix(String url, String prefix){
		// An empty prefix never matches, so a blank remote entry does not accept every URL.
		if(TextUtils.isEmpty(prefix) || !url.startsWith(prefix)){
			return false;
		}
		if(prefix.endsWith("/") || url.length() == prefix.length()){
			return true;
		}
		char next = url.charAt(prefix.length());
		return next == '/' || next == '?' || next == '#';
	}

}
