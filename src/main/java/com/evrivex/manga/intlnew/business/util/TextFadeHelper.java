/*
 * Plays the platform fade-in three times on a text view, reversing direction between runs, after
 * first making the view visible.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Draws the eye to an inline prompt: the text view is shown and fades in, out and in again.
 */
public class TextFadeHelper {

	public static void flashText(Context context, TextView textView) {
		Animation flash = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		// in, out, in: the prompt ends fully shown
		flash.setRepeatMode(Animation.REVERSE);
		flash.setRepeatCount(2);
		// Clearing first drops a flash that is still running, so repeated calls restart it rather
		// than stack.
		textView.clearAnimation();
		textView.setVisibility(View.VISIBLE);
		textView.startAnimation(flash);
	}
}
