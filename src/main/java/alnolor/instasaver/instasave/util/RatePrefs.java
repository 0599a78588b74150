/*
 * Reads and writes the rate prompt counter and a stored version number in the private "instaget"
 * SharedPreferences file.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.content.SharedPreferences;

public class RatePrefs {

    private SharedPreferences preferences;

    public RatePrefs(Context context) {
        preferences = context.getSharedPreferences("instaget", Context.MODE_PRIVATE);
    }

    /**
     * Opens the same file as the constructor, so values written through either one are seen by
     * both.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("instaget", Context.MODE_PRIVATE);
    }

    public int getVersion() {
        // Returns -1 when no version has been stored.
        if (preferences != null)
            return preferences.getInt("version", -1);
        return -1;
    }


    public void setRateCount(int count) {
        if (preferences != null) {
            preferences.edit().putInt("rate_count", count).apply();
        }
    }

    public int getRateCount() {
        if (preferences != null) {
            return preferences.getInt("rate_count", 0);
        }
        return 0;
    }
}
