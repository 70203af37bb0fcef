/*
 * Sets a like icon and a capped count on a pair of views; all four entry points cap the count the
 * same way, and only showUnliked picks the plain icon.
 */
package com.evrivex.manga.intlnew.business.util;

import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;

/**
 * Shows the like icon state and the like count, capped at the given maximum (as the adapters do).
 */
public class CountBadgeUtil {

	public static void showLiked(ImageView icon, TextView countView, int count, int max) {
		icon.setImageResource(R.drawable.praise);
		// A count above max shows max itself, e.g. 1200 with max 999 shows "999"; a count equal to
		// max or below is shown unchanged.
		countView.setText(count > max ? String.valueOf(max) : String.valueOf(count));
	}

	public static void showUnliked(ImageView icon, TextView countView, int count, int max) {
		icon.setImageResource(R.drawable.praisenormol);
		countView.setText(count > max ? String.valueOf(max) : String.valueOf(count));
	}

	public static void showCount(ImageView icon, TextView countView, int count, int max) {
		showLiked(icon, countView, count, max);
	}

	public static void showLikeCount(ImageView icon, TextView countView, int count, int max) {
		showLiked(icon, countView, count, max);
	}
}
