/*
 * Converts density-independent pixels to pixels; both names hand the value to EmojiManager.dpToPx,
 * so the conversion itself lives there.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;

import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;

public class DensityUtil {

	public static int dpToPx(Context context, float dp) {
		return EmojiManager.dpToPx(context, dp);
	}

	public static int dipToPx(Context context, float dip) {
		return EmojiManager.dpToPx(context, dip);
	}
}
