/*
 * Formats and parses dates with fixed patterns and derives an age from a birthday. Each call
 * builds its own SimpleDateFormat with Locale.US, so no formatter is shared between threads and
 * the output does not follow the device language.
 */
package com.evrivex.manga.intlnew.business.util;

import android.text.TextUtils;

import com.evrivex.manga.intlnew.business.config.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

	/**
	 * An empty pattern means the app's date-time format (AppConfig.dateTimeFormat).
	 */
	public static String format(Date date, String pattern) {
		if (TextUtils.isEmpty(pattern)) {
			pattern = AppConfig.dateTimeFormat;
		}
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static String formatDate(Date date, String pattern) {
		return format(date, pattern);
	}

	/**
	 * Parses a date written in AppConfig.dateTimeFormat; null when it is empty or cannot be parsed.
	 */
	public static Date parse(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			return new SimpleDateFormat(AppConfig.dateTimeFormat, Locale.US).parse(text);
		} catch (ParseException e) {
			// Text in any other pattern ends here instead of throwing.
			return null;
		}
	}

	/**
	 * Age in whole years from a "yyyy-MM-dd" birthday; -1 when it cannot be parsed.
	 */
	public static int calculateAge(String birthday) {
		if (TextUtils.isEmpty(birthday)) {
			return -1;
		}
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday);
		} catch (ParseException e) {
			return -1;
		}
		Calendar birth = Calendar.getInstance();
		birth.setTime(date);
		Calendar now = Calendar.getInstance();
		// The plain year difference is one too high until this year's birthday arrives; e.g. a
		// birthday on the 20th of the current month, checked on the 19th, is lowered by one.
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		// A birthday in the future gives a negative age, which is reported as -1 like unreadable
		// input.
		return age < 0 ? -1 : age;
	}

	public static int parseAge(String birthday) {
		return calculateAge(birthday);
	}
}
