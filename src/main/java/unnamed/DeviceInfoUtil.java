package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Settings of DeviceInfoUploader. No upload address is configured, so an upload attempt fails at
 * once and sends nothing.
 */
class DeviceInfoUtil {

    static String getUploadUrl(Context context) {
        return "";
    }

    /**
     * The payload version; only 3 adds the manufacturer and the extra object.
     */
    static int getType(Context context) {
        return 0;
    }

    static Object getExtra(Context context) {
        return new JSONObject();
    }
}
