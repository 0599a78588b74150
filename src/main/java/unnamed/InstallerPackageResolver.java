/*
 * Finds the package name of the app's installer through a Cache and a loader, returning null when
 * it is unknown or the lookup fails. The loader turns a null installer into an empty string so the
 * cache has a value to hold. getInstallerPackageName turns that empty string back into null and
 * logs any exception.
 */
package unnamed;

import android.content.Context;

public class InstallerPackageResolver {
    private final InstallerLoader<String> installerLoader = new InstallerLoader<String>() {
        @Override
        public String load(Context context) {
            String packageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return packageName == null ? "" : packageName;
        }
    };

    private final Cache<String> installerCache = new Cache<String>();

    public String getInstallerPackageName(final Context context) {
        final String packageName;
        try {
            packageName = installerCache.get(context, installerLoader);
            // an empty string means the installer could not be determined
            return "".equals(packageName) ? null : packageName;
        } catch (Exception e) {
            SdkCore.getLogger().logError(
                "Fabric", "Failed to determine installer package name", e);
        }
        return null;
    }
}
