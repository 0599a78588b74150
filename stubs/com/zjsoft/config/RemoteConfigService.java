// Stand-in for the remote-config service the app fetches its switches from; the service cannot be
// had. The values come from a local settings file instead: a JSON object of key -> string value,
// read from the path in the system property "remote.config.file", else stubs/remote_config.json
// under the working directory, else the classpath resource /remote_config.json.
package com.zjsoft.config;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Answers a fetch with the settings file's JSON text.
 */
public class RemoteConfigService {

    public static final String FILE_PROPERTY = "remote.config.file";

    /** The fetched values as JSON object text: "{}" with no settings file, null if it is unreadable. */
    public static String fetch() {
        try {
            InputStream in = null;
            String path = System.getProperty(FILE_PROPERTY);
            File file = new File(path != null ? path : "stubs/remote_config.json");
            if (file.isFile()) {
                in = new FileInputStream(file);
            } else {
                in = RemoteConfigService.class.getResourceAsStream("/remote_config.json");
            }
            if (in == null) {
                return "{}";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Parsed only to reject a file that is not a JSON object.
            return new JSONObject(out.toString("UTF-8")).toString();
        } catch (Exception e) {
            Log.e("RemoteConfigService", "fetch failed", e);
            return null;
        }
    }
}
