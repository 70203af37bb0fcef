/*
 * Stateless string helpers: display names for source keywords, whole asset text files read as
 * UTF-8, and URL encoding of query values.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

	/**
	 * Display name of a manga source keyword: its title from the source list when one was saved,
	 * else the keyword capitalized ("mangapark" gives "Mangapark").
	 */
	public static String getMangaSourceName(String source) {
		if (TextUtils.isEmpty(source)) {
			return "";
		}
		String title = DeviceInfo.getSourceName(source);
		// Comparing with the keyword detects the no-title case. A one-letter keyword also works,
		// since substring(1) is then empty.
		return !title.equals(source) ? title : source.substring(0, 1).toUpperCase() + source.substring(1);
	}

	/**
	 * Reads the asset text file of the given name (".txt" is tried after the bare name); "" when
	 * neither exists.
	 */
	public static String loadText(Activity activity, String name) {
		String[] names = { name, name + ".txt" };
		for (String fileName : names) {
			InputStream in = null;
			// Any failure, a missing asset or a read error, falls through to the next name. The
			// finally block closes the stream of each attempt. When the bare name exists, the
			// ".txt" name is never tried.
			try {
				in = activity.getAssets().open(fileName);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return out.toString("UTF-8");
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return "";
	}

	/** A query parameter's value, UTF-8 percent-encoded (an email's "+" or "@"); null stays null. */
	public static String encodeParam(String value) {
		if (value == null) {
			return value;
		}
		try {
			// Form encoding, so a space becomes "+": "a b@c" gives "a+b%40c". UTF-8 is always
			// supported on Java, so the catch branch is not reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
