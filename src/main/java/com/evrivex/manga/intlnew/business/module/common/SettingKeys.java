/*
 * Gives the settings screen its own names for keys held in PrefKeys; each value is copied once,
 * when this class loads, so a later change to a PrefKeys field is not seen here.
 */
package com.evrivex.manga.intlnew.business.module.common;

/** Preference keys of the settings screen; the values are the keys the rest of the app reads. */
public class SettingKeys {
	public static String LANGUAGE_INDEX = PrefKeys.KEY_LANGUAGE;
	public static String NAVIGATION_BAR = PrefKeys.KEY_SHOW_NAVIGATION_BAR;
	public static String NIGHT_MODE = PrefKeys.KEY_MODE;
	public static String NOTIFICATION_ENABLED = PrefKeys.KEY_CHECKED;
	public static String SYNC_FAVOURITES_STATE = PrefKeys.KEY_SYNC_DIALOG;
	public static String SYNC_READING_RECORD = PrefKeys.KEY_SYNC_READING_RECORD;
}
