/*
 * Gives code outside the generated R class one place to read the ExpandableTextView attribute id
 * array.
 */
package com.evrivex.manga.intlnew;

/**
 * Attribute id arrays of the app's declare-styleable resources, read with obtainStyledAttributes.
 */
public class StyleableIds {

	/**
	 * The field holds the generated array itself, so the index constants of R.styleable still
	 * apply to it.
	 */
	public static class Styleable {
		/** maxCollapsedLines, animDuration, animAlphaStart, expandDrawable, collapseDrawable */
		public static final int[] ExpandableTextView = R.styleable.ExpandableTextView;
	}
}
