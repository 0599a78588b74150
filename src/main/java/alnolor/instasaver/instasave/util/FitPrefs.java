/*
 * Static helpers over the private "thirtyDayFit" SharedPreferences file, holding the saved
 * language index, the Instagram tooltip flag and a one-time flag for setting up the frequently
 * visited database. The language index is mirrored in a static field so repeated reads skip the
 * file, and putInt keeps that mirror in step.
 */
package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FitPrefs {

	public static final String NEED_INIT_FREQUENTLY_VISIT_DB = "need_init_frequently_visited_db";
	public static final String LANGUAGE_INDEX = "langage_index";

	public static final String CAN_SHOW_INSTAGRAM_TOOLTIP = "can_show_instagram_tooltip";

	/**
	 * -100 marks the cache as unset, so a stored value of -100 would be read from the file on
	 * every call.
	 */
	private static int languageIndex = -100;

	/**
	 * The first result is cached for every later call, whatever key or default is passed. Only
	 * putInt with LANGUAGE_INDEX updates it.
	 */
	public static synchronized int getIntValue(Context context, String key, int defValue) {
		if (languageIndex == -100) {
			languageIndex = getPrefs(context).getInt(key, defValue);
		}
		return languageIndex;
	}

	private static synchronized SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("thirtyDayFit", Context.MODE_PRIVATE);
	}

	public static void initInstagramTooltip(Context context) {
		// The flag is only seeded when absent, so a tooltip already hidden stays hidden.
		if (!getPrefs(context).contains(CAN_SHOW_INSTAGRAM_TOOLTIP)) {
			putBoolean(context, CAN_SHOW_INSTAGRAM_TOOLTIP, true);
		}
	}

	public static void hideInstagramTooltip(Context context) {
		putBoolean(context, CAN_SHOW_INSTAGRAM_TOOLTIP, false);
	}

	public static boolean canShowInstagramTooltip(Context context) {
		return FitPrefs.getBoolean(context, CAN_SHOW_INSTAGRAM_TOOLTIP, false);
	}

	public static boolean consumeInitFrequentlyVisitedFlag(Context context) {
		// Defaults to true, so the first call on a fresh install returns true and every later call
		// returns false.
		boolean need = getBoolean(context, NEED_INIT_FREQUENTLY_VISIT_DB, true);
		if (need) {
			putBoolean(context, NEED_INIT_FREQUENTLY_VISIT_DB, false);
		}
		return need;
	}

	public static synchronized void putInt(Context context, String key, int value) {
		if (key.equals(LANGUAGE_INDEX)) {
			// The cache is updated before the write so getIntValue sees the new index at once,
			// while apply() writes to disk in the background.
			languageIndex = value;
		}
		getPrefs(context).edit().putInt(key, value).apply();
	}

	public static synchronized boolean getBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static synchronized void putBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).apply();
	}
}
