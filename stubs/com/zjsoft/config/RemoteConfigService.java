// Stand-in for the remote-config service the app fetches its switches from; the service cannot be
// had. The values come from a local settings file instead: a JSON object of key -> string value,
// read from the path in the system property "remote.config.file", else stubs/remote_config.json
// under the working directory.
package com.zjsoft.config;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Answers a fetch with the settings file's JSON text.
 */
public class RemoteConfigService {

    public static final String FILE_PROPERTY = "remote.config.file";

    /** The fetched values as JSON object text: "{}" with no settings file, null if it is unreadable. */
    public static String fetch() {
        try {
            String path = System.getProperty(FILE_PROPERTY);
            File file = new File(path != null ? path : "stubs/remote_config.json");
            if (!file.isFile()) {
                return "{}";
            }
            // Parsed only to reject a file that is not a JSON object.
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).toString();
        } catch (Exception e) {
            Log.e("RemoteConfigService", "fetch failed", e);
            return null;
        }
    }
}
