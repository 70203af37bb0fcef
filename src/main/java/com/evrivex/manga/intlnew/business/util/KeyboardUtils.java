package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;

public class KeyboardUtils {

	/**
	 * Focus is requested first so getCurrentFocus() is non-null when the token is read.
	 */
	public static void hideKeyboard(BaseActivity context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		v.requestFocus();
		imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

	}
}
