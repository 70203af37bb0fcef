/*
 * Reads and writes SharedPreferences values, choosing the typed getter or setter from the runtime
 * type of the value or default. The default variants use the file "evrivex_share_date".
 * putStringSet and getStringSet store a set as one '#'-joined string instead, so values must be
 * read with the pair that wrote them.
 */
package com.evrivex.manga.intlnew.business.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class SharedPrefs {
	public static void putDefaultPreference(Context context, String key,
			Object value) {
		// All default-preference calls share the "evrivex_share_date" file.
		putPreference(context, "evrivex_share_date", key, value);
	}

	/**
	 * Values of other types, such as Double or null, match no branch; commit still runs and writes
	 * nothing. Set elements are cast unchecked to String.
	 */
	public static void putPreference(Context context, String prefName,
			String key, Object value) {
		SharedPreferences prefs = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Set) {
			editor.putStringSet(key, (Set<String>) value);
		}
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static Object getDefaultPreference(Context context, String key,
			Object defaultValue) {
		return getPreference(context, "evrivex_share_date", key, defaultValue);
	}

	/**
	 * A null or unsupported default returns null without reading. A stored value whose type
	 * differs from the default's makes the typed getter throw ClassCastException.
	 */
	public static Object getPreference(Context context, String prefName,
			String key, Object defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		if (defaultValue instanceof String) {
			return prefs.getString(key, (String) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return prefs.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return prefs.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Float) {
			return prefs.getFloat(key, (Float) defaultValue);
		} else if (defaultValue instanceof Long) {
			return prefs.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Set) {
			return prefs.getStringSet(key, (Set<String>) defaultValue);
		}
		return null;
	}
	
	/**
	 * For example, {"a","b"} is stored as "a#b#" in the set's iteration order. A null or empty set
	 * writes nothing, so any earlier value stays. An element containing '#' comes back as separate
	 * pieces.
	 */
	public static void putStringSet(Context context, String key, Set<String> set){
		if (set != null && !set.isEmpty()){
			Object[] setToArray = set.toArray();
			String content = "";
			for (Object obj : setToArray) {
				content += obj.toString();
				content += "#";
			}
			SharedPrefs.putDefaultPreference(context, key, content);
		} 
	}
	
	public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue){
		// Reads the default file directly and gets "" when the key is absent.
		String result = (String) context.getSharedPreferences("evrivex_share_date", Context.MODE_PRIVATE).getString(key,"");
		if (!result.isEmpty()){
			String[] azArray = result.split("#");
			// A new set is built only when the supplied default is empty; a non-empty default is
			// returned unchanged even if a value is stored. split drops trailing empties, so
			// "a#b#" gives {"a","b"}, and the isEmpty check drops the empty piece between "a##b".
			int length = defaultValue.toArray().length;
			if (length == 0){
				defaultValue = new HashSet<String>();
				for (String afterSplit : azArray) {
					if (!afterSplit.isEmpty()){
						defaultValue.add(afterSplit);
					}
				}
			}
		} 
		return defaultValue;
	}
	
	public static void removePreference(Context context, String key){
		SharedPreferences sharedPref = context.getSharedPreferences("evrivex_share_date", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(key);
		editor.commit();
	}
}
