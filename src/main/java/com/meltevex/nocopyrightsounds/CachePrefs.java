/*
 * Reads the three cache switches of the Settings screen from the default SharedPreferences. Every
 * switch counts as on unless it has been written as off.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The cache switches of the Settings screen, read from the default SharedPreferences. Each is on
 * until switched off, also before the application has started.
 */
public final class CachePrefs {

	/**
	 * Caching as a whole: with it off nothing is downloaded into or deleted from the cache.
	 */
	public static boolean isEnabled() {
		return getSwitch("cache_enabled");
	}

	/**
	 * Downloaded files stay in the cache.
	 */
	public static boolean isKeepCachedEnabled() {
		return getSwitch("cache_keep_files");
	}

	/**
	 * Queued downloads are started again.
	 */
	public static boolean isAutoDownloadEnabled() {
		return getSwitch("cache_auto_download");
	}

	private static boolean getSwitch(String key) {
		Context context = AndromoApplication.getContext();
		if (context == null) {
			// Before AndromoApplication has a context there are no preferences to read, so every
			// switch counts as on, the same as a key that was never written.
			return true;
		}
		// A key that was never written reads as true.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
	}
}
