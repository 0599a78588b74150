/*
 * Decides from the splashAd object in RemoteConfig's config JSON whether the splash page should
 * run. The show_splash value is loaded once into a process-wide singleton: shouldShowSplash
 * triggers the load on first use and reuses the cached result afterwards.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;

import org.json.JSONObject;

import unnamed.RemoteConfig;

public class SplashAdConfig {

    private static SplashAdConfig instance;

    public static synchronized SplashAdConfig getInstance() {
        if (instance == null) {
            instance = new SplashAdConfig();
        }
        return instance;
    }

    /**
     * 开屏配置中的show_splash值; -1表示尚未加载
     */
    private int splashState = -1;

    /**
     * 获取splash的Ad参数
     */
    private String getSplashAdConfig(Context context) {
        String configJson = RemoteConfig.getConfigJson(context);
        if (!configJson.equals("")) {
            try {
                // A missing splashAd object throws here and yields an empty string, which
                // loadSplashConfig then fails to parse.
                return new JSONObject(configJson).getJSONObject("splashAd").toString();

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return configJson;
    }

    /**
     * 加载splash广告config
     */
    private void loadSplashConfig(Context context) {
        try {
            String config = getSplashAdConfig(context);
            JSONObject ad = new JSONObject(config);
            ad.optInt("show_interval", 5 * 60 * 1000);
            ad.optInt("splash_stop_time", 2000);
            ad.optInt("show_ad", 0);
            // A missing show_splash key reads as 0, so the splash runs; on any parse failure
            // splashState stays -1.
            splashState = ad.optInt("show_splash", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否展示可用广告splash
     */
    public boolean isSplashAdEnabled(Context context) {
        return false;
    }

    /**
     * 是否继续执行splash页面(true-执行;false-是否)
     */
    public boolean shouldShowSplash(Context context) {
        // While splashState is -1, each call retries the load; only a loaded value of 1 skips the
        // splash.
        if (splashState == -1) {
            loadSplashConfig(context);
        }
        return splashState != 1;
    }

}
