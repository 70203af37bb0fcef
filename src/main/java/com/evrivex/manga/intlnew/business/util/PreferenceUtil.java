/*
 * Thin layer over SharedPrefs. The generic get and put choose string-set storage or plain storage
 * from the runtime type of the default or the value. The typed pairs read and write ints in the
 * default file and strings in a named file. One key must always be read and written through the
 * same branch, because Set values use SharedPrefs' separate string-set calls.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;

import java.util.Set;

/**
 * Settings values in the default preference file. Sets are kept in SharedPrefs' "a#b#" form, as
 * SplashActivity writes them.
 */
public class PreferenceUtil {

	@SuppressWarnings("unchecked")
	public static Object get(Context context, String key, Object defaultValue) {
		// The default picks the branch, so a null default always takes the plain path, even for a
		// key that holds a set.
		if (defaultValue instanceof Set) {
			return SharedPrefs.getStringSet(context, key, (Set<String>) defaultValue);
		}
		return SharedPrefs.getDefaultPreference(context, key, defaultValue);
	}

	@SuppressWarnings("unchecked")
	public static void put(Context context, String key, Object value) {
		if (value instanceof Set) {
			SharedPrefs.putStringSet(context, key, (Set<String>) value);
		} else {
			SharedPrefs.putDefaultPreference(context, key, value);
		}
	}

	public static int getValue(Context context, String key, int defaultValue) {
		// Throws ClassCastException when the stored value comes back as anything other than an
		// Integer.
		return (Integer) SharedPrefs.getDefaultPreference(context, key, defaultValue);
	}

	public static void putValue(Context context, String key, int value) {
		SharedPrefs.putDefaultPreference(context, key, value);
	}

	public static String getFileValue(Context context, String fileName, String key, String defaultValue) {
		return (String) SharedPrefs.getPreference(context, fileName, key, defaultValue);
	}

	public static void putFileValue(Context context, String fileName, String key, String value) {
		SharedPrefs.putPreference(context, fileName, key, value);
	}
}
