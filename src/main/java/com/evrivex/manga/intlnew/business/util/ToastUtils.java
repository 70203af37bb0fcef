/*
 * Shows custom-layout toasts through one shared static Toast. The text, long, image and
 * verification variants each inflate their own layout, then set gravity, duration and view on the
 * shared instance and show it. The resource variants resolve the string and delegate to the text
 * methods.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;

public class ToastUtils {

	/**
	 * Created with the first caller's context and reused by every method; later contexts are used
	 * only to inflate layouts.
	 */
	public static Toast toast = null;

	public static void showToast(Context context, String msg) {
		if (context != null) {
			// A null context or a null or empty message shows nothing.
			if (!TextUtils.isEmpty(msg)) {
				View toastlayout = LayoutInflater.from(context).inflate(
						R.layout.toast_text, null);
				TextView text = (TextView) toastlayout
						.findViewById(R.id.textToast);
				text.setText(msg);
				if (toast == null) {
					toast = new Toast(context);
				}
				// Bottom-centered, offset 100 px upward.
				toast.setGravity(Gravity.BOTTOM, 0, 100);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(toastlayout);
				toast.show();
			}
		}
	}

	public static void showLongToast(Context context, String msg) {
		if (context != null) {
			if (!TextUtils.isEmpty(msg)) {
				View toastlayout = LayoutInflater.from(context).inflate(
						R.layout.toast_text, null);
				TextView text = (TextView) toastlayout
						.findViewById(R.id.textToast);
				text.setText(msg);
				if (toast == null) {
					toast = new Toast(context);
				}
				toast.setGravity(Gravity.BOTTOM, 0, 100);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(toastlayout);
				toast.show();
			}
		}
	}

	/**
	 * The context is dereferenced here, before showToast's null check, so it must be non-null.
	 */
	public static void showToastRes(Context context, int content) {
		ToastUtils.showToast(context, context.getResources().getString(content));
	}

	public static void showLongToastRes(Context context, int content) {
		ToastUtils.showLongToast(context,
				context.getResources().getString(content));
	}

	/**
	 * No null checks: both the activity and the image resource are used directly.
	 */
	public static void showImageToast(Activity context, int imageId) {
		View toastlayout = context.getLayoutInflater().inflate(
				R.layout.toast_image, null);
		ImageView image = (ImageView) toastlayout.findViewById(R.id.imageToast);
		image.setBackgroundResource(imageId);
		if (toast == null) {
			toast = new Toast(context);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastlayout);
		toast.show();
	}

	public static void showVerificationToast(Context context, String msg) {
		if (context != null) {
			if (!TextUtils.isEmpty(msg)) {
				// The context is cast to Activity, so it must be one. The text width comes from
				// BaseActivity.screenWidth.
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						BaseActivity.screenWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				View toastlayout = inflater.inflate(
						R.layout.toast_verification_text, null);
				TextView text = (TextView) toastlayout
						.findViewById(R.id.textVerificationToast);
				text.setLayoutParams(layoutParams);
				text.setText(msg);
				if (toast == null) {
					toast = new Toast(context);
				}
				// Pinned to the top edge and shown for the long duration.
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(toastlayout);
				toast.show();
			}
		}
	}
}
