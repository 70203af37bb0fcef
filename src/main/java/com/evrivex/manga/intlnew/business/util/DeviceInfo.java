/*
 * Gathers the locale-dependent values the app sends and shows: it applies the saved interface
 * language to resources, decides which language a source, the community or a comment list uses,
 * supplies the Referer header and the language path part of requests, and stores source titles.
 * Preferences are the shared state: KEY_LANGUAGE holds an index into LANGUAGE_CODES, the
 * KEY_CHECKED_SOURCE preferences hold the chosen source's language code and referers, and a
 * separate preference file maps source keywords to titles. Language lookups fall back in a chain,
 * community to source to app, so an empty value at one step moves on to the next.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.litesuits.http.request.Request;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Device, language and manga source details used in requests and screens. getDeviceId comes
 * from DeviceUtils.
 */
public class DeviceInfo extends DeviceUtils {

	/** Language codes in the order of R.array.language_sort_options (the saved KEY_LANGUAGE index). */
	private static final String[] LANGUAGE_CODES = { "en", "es", "fr", "de", "it", "pt" };
	/**
	 * Preference file holding one title per source keyword, written by saveSourceTitle and read by
	 * getSourceName.
	 */
	private static final String SOURCE_TITLE_PREF = "manga.source.titles";
	private static final String COMMUNITY_LANGUAGE_KEY = "communityLanguage";

	// ---- language ----

	/** Applies the language chosen in the settings (KEY_LANGUAGE) to the activity's resources. */
	public static void update(Activity activity) {
		// Only resources read after this call see the new language.
		applyLanguage(activity, savedLanguageIndex(activity));
	}

	public static void init(Context context) {
		applyLanguage(context, savedLanguageIndex(context));
	}

	public static void switchLanguage(Activity activity, int index) {
		// The application context is updated as well as the activity, because appLanguage and
		// getDefaultSuffix read the application's resources rather than the activity's.
		applyLanguage(activity.getApplicationContext(), index);
		applyLanguage(activity, index);
	}

	private static int savedLanguageIndex(Context context) {
		// -1 comes back when no language was ever chosen, which applyLanguage takes as keeping the
		// phone's language; the cast expects the stored value to be an Integer.
		return (Integer) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_LANGUAGE, -1);
	}

	/** An index outside the list (-1: nothing chosen) keeps the phone's language. */
	@SuppressWarnings("deprecation")
	private static void applyLanguage(Context context, int index) {
		if (index < 0 || index >= LANGUAGE_CODES.length) {
			return;
		}
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		// The Configuration from getResources is changed in place and then pushed back, e.g. index
		// 2 gives the locale "fr".
		config.locale = new Locale(LANGUAGE_CODES[index]);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/** Language of the app's texts, e.g. "en". */
	private static String appLanguage() {
		return BaseApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
	}

	/** Language code of the chosen manga source, saved with it by SplashActivity/MangaSourceActivity. */
	public static String getLanguageCode(Context context) {
		String code = (String) SharedPrefs.getPreference(context, PrefKeys.KEY_CHECKED_SOURCE,
				PrefKeys.KEY_CHECKED_SOURCE_LANGUAGE_CODE, "");
		// With no saved code, e.g. before any source was chosen, the app's text language is used
		// instead.
		return TextUtils.isEmpty(code) ? appLanguage() : code;
	}

	/** Language of the community: the one CommunityHandler.updateLanguage saved, else the source's. */
	public static String getLanguage(Context context) {
		String language = (String) SharedPrefs.getDefaultPreference(context, COMMUNITY_LANGUAGE_KEY, "");
		return TextUtils.isEmpty(language) ? getLanguageCode(context) : language;
	}

	/**
	 * Language of a book's comments: a manga is discussed in its source's language, the app's own
	 * works in the app's language.
	 */
	public static String getLanguage(Context context, String views, String type) {
		// Only a type equal to AppConfig.mangaType, ignoring case, takes the source language; any
		// other type, null included, takes the app's.
		return AppConfig.mangaType.equalsIgnoreCase(type) ? getLanguageCode(context) : appLanguage();
	}

	public static String getCommentKey(Context context, String views, String type) {
		return getLanguage(context, views, type);
	}

	/** Sources in this language are offered first on the welcome screen. */
	public static String getDefaultSourceType() {
		// Reads the process default locale, not the resources' configuration that applyLanguage
		// changes.
		return Locale.getDefault().getLanguage();
	}

	// ---- request path parts ----

	/** Path part telling the server which adverts and banners fit this app: its language. */
	public static String getDeviceSuffix(Context context) {
		// Reads the given context's resources, so the result follows whatever language
		// applyLanguage last set on that context.
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getDefaultSuffix() {
		return getDeviceSuffix(BaseApplication.getInstance());
	}

	public static String getDeviceKey() {
		return getDefaultSuffix();
	}

	public static String getDeviceParam(Context context) {
		return getDeviceSuffix(context);
	}

	/** Page requests of a source carry its Referer (the source's imageUrl, saved per keyword). */
	public static void applyHeaders(Context context, HttpURLConnection connection) {
		String referer = getReferer(context);
		if (!TextUtils.isEmpty(referer)) {
			// When no referer was saved for the current site, no header is added.
			connection.setRequestProperty("Referer", referer);
		}
	}

	public static void applyHeaders(Context context, Request request) {
		String referer = getReferer(context);
		if (!TextUtils.isEmpty(referer)) {
			// Same rule as the HttpURLConnection overload, applied to a litesuits Request.
			request.a("Referer", referer);
		}
	}

	public static void applyDefaults(Context context, Request request) {
		applyHeaders(context, request);
	}

	private static String getReferer(Context context) {
		// The key joins KEY_CHECKED_SOURCE_ADD_REFERER with the current site name, so each site
		// keeps its own referer, and a site with none saved gets the default, which means no
		// header.
		return (String) SharedPrefs.getPreference(context, PrefKeys.KEY_CHECKED_SOURCE,
				PrefKeys.KEY_CHECKED_SOURCE_ADD_REFERER + BaseApplication.getInstance().getSiteName(), "");
	}

	// ---- manga sources ----

	public static void saveSourceTitle(String keyword, String title) {
		// An empty keyword or a null title saves nothing; an empty title is stored, but
		// getSourceName then shows the keyword.
		if (!TextUtils.isEmpty(keyword) && title != null) {
			SharedPrefs.putPreference(BaseApplication.getInstance(), SOURCE_TITLE_PREF, keyword, title);
		}
	}

	public static void saveKeywordTitle(String keyword, String title) {
		saveSourceTitle(keyword, title);
	}

	/** Display name of a source keyword; the keyword itself when no title was saved. */
	public static String getSourceName(String keyword) {
		String title = (String) SharedPrefs.getPreference(BaseApplication.getInstance(), SOURCE_TITLE_PREF,
				keyword, "");
		return TextUtils.isEmpty(title) ? keyword : title;
	}

	/** The source list SplashActivity saved (files/source/source.txt), or null. */
	public static JsonTO loadSourceJson(Context context) {
		File file = FileUtils.getFile(context, "source", "source");
		if (!file.exists()) {
			return null;
		}
		Object json = BookInfoStore.readObject(file);
		// Any other object read from the file, null included, is reported as null.
		return json instanceof JsonTO ? (JsonTO) json : null;
	}

	// ---- assets and messages ----

	public static String getAssetUrl(Context context, String name) {
		// Maps a name to a bundled HTML page, e.g. the name "terms" points at html/terms.html in
		// the app's assets.
		return "file:///android_asset/html/" + name + ".html";
	}

	public static String getAssetText(Activity activity, String name) {
		return StringUtil.loadText(activity, name);
	}

	/**
	 * Text of a server message: a numeric code of the user API (see the back end's UserApi) becomes
	 * its string "error_<code>" (the screens remap a few first: login 403 to 402, password change
	 * 403 to 404), an unknown code the general error prompt; other text is shown as it is.
	 */
	public static String getErrorMessage(Context context, String message) {
		// Checked in order: empty text gives an empty string, text with any non-digit character (a
		// minus sign too) is returned as it is, and only all-digit text is looked up.
		if (TextUtils.isEmpty(message)) {
			return "";
		} else if (!TextUtils.isDigitsOnly(message)) {
			return message;
		}
		// getIdentifier returns 0 when no matching string exists, e.g. "402" looks for error_402,
		// and a code without its own string falls back to default_txt.
		int id = context.getResources().getIdentifier("error_" + message, "string", context.getPackageName());
		return context.getString(id != 0 ? id : R.string.default_txt);
	}

	public static String getServerMessage(Context context, String message) {
		return getErrorMessage(context, message);
	}
}
