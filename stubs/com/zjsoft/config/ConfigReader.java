// Stand-in for the ad library's reader of its placement settings (com.zjsoft.config.ConfigReader);
// the library cannot be had.
package com.zjsoft.config;

import android.content.Context;

import org.json.JSONObject;

/**
 * The placement settings handed to AdSdk.init. The stand-in ad service needs none, so they are
 * empty.
 */
public class ConfigReader {

    public static JSONObject read(Context context) {
        return new JSONObject();
    }
}
