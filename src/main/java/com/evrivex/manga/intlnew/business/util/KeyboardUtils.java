package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;

public class KeyboardUtils {

	/**
	 * Focus is requested first; if no view then holds focus, the passed view's token is used.
	 */
	public static void hideKeyboard(BaseActivity context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		v.requestFocus();
		View focused = context.getCurrentFocus();
		imm.hideSoftInputFromWindow((focused != null ? focused : v).getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

	}
}
