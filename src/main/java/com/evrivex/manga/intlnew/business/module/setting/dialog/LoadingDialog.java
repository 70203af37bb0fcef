/*
 * Builds a dialog from the dialog_loading layout that a tap outside it does not close. The dialog
 * reads its message from the fragment arguments that newInstance sets. Keeping the message in the
 * arguments rather than a field lets it survive the system recreating the fragment.
 */
package com.evrivex.manga.intlnew.business.module.setting.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;

/**
 * Spinner with a message, shown while a request runs; the caller dismisses it when the request
 * answers. An empty message shows the spinner alone.
 */
@SuppressLint("InflateParams")
public class LoadingDialog extends DialogFragment {

	private static final String KEY_MESSAGE = "message";

	/**
	 * Use this instead of the constructor, so the message ends up in the arguments.
	 */
	public static LoadingDialog newInstance(String message) {
		LoadingDialog dialog = new LoadingDialog();
		Bundle args = new Bundle();
		args.putString(KEY_MESSAGE, message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_loading, null);
		TextView messageView = (TextView) view.findViewById(R.id.tv_dialog_loading);
		// A fragment created without arguments gets a null message and shows the spinner alone.
		String message = getArguments() == null ? null : getArguments().getString(KEY_MESSAGE);
		messageView.setText(message);
		messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.setContentView(view);
		// A tap outside does not close it; the back key still can unless the caller makes it
		// non-cancelable.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
