package unnamed;

/**
 * Gives the Crashlytics version, or null when none is declared.
 */
interface VersionProvider {

    String getCrashlyticsVersion();
}
