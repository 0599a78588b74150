// Stand-in for the ad library's settings (com.zjsoft.baseadlib.AdLibConfig); the library cannot be
// had.
package com.zjsoft.baseadlib;

/**
 * Library-wide switches.
 */
public class AdLibConfig {

    /** Debug logging; AdSdk.init copies Config.debug here. */
    public static boolean debug;
}
