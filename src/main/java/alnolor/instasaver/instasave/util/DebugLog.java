/*
 * Discards debug messages, because logDebug has an empty body.
 */
package alnolor.instasaver.instasave.util;

public class DebugLog {

    public static void logDebug(String msg) {
    }

}
