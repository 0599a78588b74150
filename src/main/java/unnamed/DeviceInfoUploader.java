/*
 * Gathers device and locale details and POSTs them as a form body to the URL from
 * DeviceInfoUtil.getUploadUrl, returning the reply text. sendDeviceInfo opens the HTTPS
 * connection, reads the screen size and app version code, and asks buildPayload for the body.
 * buildPayload packs the values into a JSON object under payloadKeys and wraps it as
 * version=<type>&data=<json>. The reply is read only on HTTP 200, and any failure leaves the
 * result as an empty string.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUploader {

  /**
   * buildPayload reads these keys by index, so their order matters: 0 is country, 1 is the time
   * zone offset, 2 is language, and so on, and the last two are sent only when the type is 3.
   */
  private String[] payloadKeys = new String[] { "loc", "tzo", "lan", "suc", "ron",
      "ven", "pve", "apm", "density", "manu", "extends" };

  private String packageName = "app_name";

  private Context context;

  public DeviceInfoUploader(Context context) {
    this.context = context;
    packageName = context.getPackageName();
  }

  public String sendDeviceInfo() {
    String result = "";
    HttpsURLConnection httpURLConnection = null;
    OutputStream out = null;
    InputStreamReader in = null;
    try {
      // The cast to HttpsURLConnection fails for a URL that is not https, and the catch below then
      // leaves the result empty.
      httpURLConnection = (HttpsURLConnection) new URL(DeviceInfoUtil.getUploadUrl(context)).openConnection();
      httpURLConnection.setDoOutput(true);
      httpURLConnection.setDoInput(true);
      httpURLConnection.setConnectTimeout(10000);
      httpURLConnection.setReadTimeout(10000);
      httpURLConnection.setRequestMethod("POST");
      httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      httpURLConnection.setRequestProperty("Charset", "utf-8");
      DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      // For example, a 1080 by 1920 screen gives "1080X1920".
      String resolution = displayMetrics.widthPixels + "X" + displayMetrics.heightPixels;
      int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
      String content = this.buildPayload(0 , resolution, version);
      if (content == null) {
        return "";
      }
      out = httpURLConnection.getOutputStream();
      out.write(content.getBytes());
      // Any status other than 200 leaves result empty, and the body is not read.
      if (HttpURLConnection.HTTP_OK == httpURLConnection.getResponseCode()){
        in = new InputStreamReader(httpURLConnection.getInputStream());
        int bufferSize = 1024 * 8;
        char[] charBuffer = new char[bufferSize];
        int readSize = 0;
        StringBuffer strBuffer = new StringBuffer();
        // Reads 8 KB chunks until read returns -1 at the end of the stream, appending only the
        // readSize chars actually filled.
        while (true) {
          readSize = in.read(charBuffer);
          if (readSize == -1) {
            break;
          }
          strBuffer.append(charBuffer, 0, readSize);
        }
        result = strBuffer.toString();
        if (com.zjsoft.baseadlib.AdLibConfig.debug) {
          Log.e("result", result);
        }
      }
    } catch (Exception e){
      e.printStackTrace();
    } catch (Error error) {
      error.printStackTrace();
    } finally {
      try {
        if(out != null) {
          out.flush();
          out.close();
        }
        if (in != null) {
          in.close();
        }
        if(httpURLConnection != null) {
          httpURLConnection.disconnect();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  private String buildPayload(int success, String resolution, int verCode) {
    String payload = "";
    JSONObject jsonObject = new JSONObject();
    int type = DeviceInfoUtil.getType(context);
    try {
      jsonObject.put(payloadKeys[0], Locale.getDefault().getCountry());
      // The "Z" pattern gives an offset such as -0500 or +0800. The sign is then swapped for a
      // letter, so -0500 becomes n0500 and +0800 becomes p0800.
      SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.ENGLISH);
      String tzo = sdf.format(System.currentTimeMillis());
      if (tzo.startsWith("-")) {
        tzo = tzo.replace("-", "n");
      } else if (tzo.startsWith("+")) {
        tzo = tzo.replace("+", "p");
      }
      jsonObject.put(payloadKeys[1], tzo);
      jsonObject.put(payloadKeys[2], Locale.getDefault().getLanguage());
      // sendDeviceInfo passes 0 for this value.
      jsonObject.put(payloadKeys[3], success);
      jsonObject.put(payloadKeys[4], resolution);
      jsonObject.put(payloadKeys[5], verCode);
      jsonObject.put(payloadKeys[6], Build.VERSION.SDK_INT);
      jsonObject.put(payloadKeys[7], packageName);
      jsonObject.put(payloadKeys[8], context.getResources().getDisplayMetrics().density);
      // Manufacturer and the extra data are added only for type 3. The + "" turns a null
      // MANUFACTURER into "null" before lowercasing.
      if (type == 3) {
        jsonObject.put(payloadKeys[9], (Build.MANUFACTURER + "").toLowerCase());
        jsonObject.put(payloadKeys[10], DeviceInfoUtil.getExtra(context));
      }
    } catch (JSONException e) {
      // A JSONException stops the remaining puts, but whatever keys were already set are still
      // sent.
      e.printStackTrace();
    }
    payload = jsonObject.toString();
    // With type 3 the body reads version=3&data={"loc":...}, and the JSON text is appended as it
    // is.
    payload = new StringBuffer().append("version=" + type)
        .append("&data=" + payload)
        .toString();
    return payload;
  }

}
