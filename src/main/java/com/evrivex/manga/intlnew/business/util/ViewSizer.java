/*
 * Every public method computes pixel sizes from the display width and hands them to setSize, which
 * writes them into the view's layout params. A negative size means "leave that dimension alone",
 * so the MATCH_PARENT and WRAP_CONTENT constants can't be set through it. Results are truncated to
 * whole pixels, and columns must be at least 1.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes views from the screen width, so covers and banners keep their proportions on every
 * screen. Margins are in dp and are taken off the screen width before dividing it.
 */
public class ViewSizer {

	/**
	 * Height = (screen width - margin) / ratio; the width is left as it is.
	 */
	public static void setHeightFromScreen(Context context, View view, int marginDp, double ratio) {
		// Example: a 1080 px screen at density 3 with a 16 dp margin leaves 1080 - 48 = 1032 px,
		// and ratio 2 gives a height of 516.
		setSize(view, -1, (int) (availableWidth(context, marginDp) / ratio));
	}

	/**
	 * Width = one column of (screen width - margin); height = (screen width - margin) / ratio.
	 */
	public static void setSizeByColumns(Activity activity, View view, int columns, int marginDp, double ratio) {
		int available = availableWidth(activity, marginDp);
		// Only the width is split into columns. The height comes from the full available width,
		// not from one column.
		setSize(view, available / columns, (int) (available / ratio));
	}

	/**
	 * Width = one column of (screen width - margin); the height is left as it is.
	 */
	public static void setWidthByColumns(Activity activity, View view, int columns, int marginDp) {
		setSize(view, availableWidth(activity, marginDp) / columns, -1);
	}

	/**
	 * Makes the view a square one column of (screen width - margin) wide.
	 */
	public static void setSquareSize(Context context, View view, int columns, int marginDp) {
		int side = availableWidth(context, marginDp) / columns;
		setSize(view, side, side);
	}

	/**
	 * Makes each view a square one column of (screen width - margin) wide, but no larger than
	 * maxSizeDp.
	 */
	public static void setSquareViews(Activity activity, View[] views, int columns, int marginDp, int maxSizeDp) {
		// With 1032 px and 3 columns a side is 344 px. A 100 dp cap at density 3 is 300 px, so 300
		// wins.
		int side = Math.min(availableWidth(activity, marginDp) / columns, dpToPx(activity, maxSizeDp));
		for (View view : views) {
			setSize(view, side, side);
		}
	}

	/**
	 * Width = screen width / widthRatio; when ratioHeight is above 0 the height follows as
	 * width * ratioHeight / ratioWidth, otherwise it is left as it is.
	 */
	public static void setWidthRatio(View view, float widthRatio, int ratioWidth, int ratioHeight) {
		// Unlike the other methods, no margin is taken off. At width 540, ratioWidth 16 and
		// ratioHeight 9 give 540 * 9 / 16 = 303 after integer division.
		int width = (int) (screenWidth(view.getContext()) / widthRatio);
		int height = ratioHeight > 0 ? width * ratioHeight / ratioWidth : -1;
		setSize(view, width, height);
	}

	private static int screenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	private static int dpToPx(Context context, int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 and
		// becomes 8.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static int availableWidth(Context context, int marginDp) {
		return screenWidth(context) - dpToPx(context, marginDp);
	}

	/**
	 * Sets the sizes that are not negative; a view without layout params gets new ones.
	 */
	private static void setSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		if (width >= 0) {
			params.width = width;
		}
		if (height >= 0) {
			params.height = height;
		}
		view.setLayoutParams(params);
	}
}
