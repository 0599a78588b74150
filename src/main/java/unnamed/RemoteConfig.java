package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * The remote switches: answers from the values FetchManager last fetched, or with the caller's
 * default when a key was not fetched.
 */
public class RemoteConfig {

    static final String PREFS_NAME = "remote_config";
    static final String KEY_CONFIG_JSON = "config_json";

    /** All fetched values as JSON object text; "" before the first fetch. */
    public static String getConfigJson(Context context) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CONFIG_JSON, "");
        return json == null ? "" : json;
    }

    public static String getStringValue(Context context, String key, String defaultValue) {
        try {
            JSONObject values = new JSONObject(getConfigJson(context));
            if (values.has(key)) {
                return values.optString(key, defaultValue);
            }
        } catch (Exception e) {
            // nothing fetched yet
        }
        return defaultValue;
    }

    /** "true"/"1" and "false"/"0"; any other value gives the default. */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        String value = getStringValue(context, key, "");
        if (value.equals("true") || value.equals("1")) {
            return true;
        }
        if (value.equals("false") || value.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    public static int getInt(Context context, String key, int defaultValue) {
        try {
            return Integer.parseInt(getStringValue(context, key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
