/*
 * Checks email, password and username text against fixed rules and returns the same English
 * messages whatever the app language.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;

import java.util.regex.Pattern;

/**
 * Form checks done before a request is sent. Each returns the message to show, or null when the
 * input is accepted. Empty input is checked by the callers.
 */
public class InputValidator {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	/**
	 * Without the UNICODE_CHARACTER_CLASS flag \w covers only ASCII letters, digits and "_"; the 2
	 * to 20 limit applies to the trimmed name.
	 */
	private static final Pattern USER_NAME = Pattern.compile("^[\\w.\\- ]{2,20}$");

	public static String validateEmail(Activity activity, String email) {
		return EMAIL.matcher(email.trim()).matches() ? null : "Please enter a valid email address.";
	}

	public static String validatePassword(Activity activity, String password) {
		// Length is measured on the untrimmed text, so surrounding spaces count toward it and then
		// fail the space check.
		if (password.length() < 6 || password.length() > 20) {
			return "The password must be 6 to 20 characters long.";
		}
		return password.contains(" ") ? "The password must not contain spaces." : null;
	}

	public static String validateUsername(Activity activity, String userName) {
		return USER_NAME.matcher(userName.trim()).matches() ? null
				: "The username must be 2 to 20 letters, digits, spaces, '.', '-' or '_'.";
	}

	public static String validateUserName(Activity activity, String userName) {
		return validateUsername(activity, userName);
	}
}
