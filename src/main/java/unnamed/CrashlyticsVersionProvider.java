/*
 * Reads a version string from the named package's manifest meta-data through the context's
 * PackageManager, looking it up again on every call rather than caching it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

class CrashlyticsVersionProvider implements VersionProvider {
  private final Context context;
  private final String packageName;

  public CrashlyticsVersionProvider(Context context, String packageName) {
    this.context = context;
    this.packageName = packageName;
  }

  @Override
  public String getCrashlyticsVersion() {
    final PackageManager packageManager = context.getPackageManager();
    String crashlyticsVersion = null;
    try {
      final ApplicationInfo applicationInfo =
          packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      final Bundle bundle = applicationInfo.metaData;
      if (bundle != null) {
        crashlyticsVersion = bundle.getString("io.fabric.unity.crashlytics.version");
      }
    } catch (Exception e) {
      crashlyticsVersion = null;
    }
    return crashlyticsVersion;
  }
}
