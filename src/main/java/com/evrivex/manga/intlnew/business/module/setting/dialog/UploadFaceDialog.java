package com.evrivex.manga.intlnew.business.module.setting.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.usertools.account.AvatarUploadTask;
import com.evrivex.manga.intlnew.usertools.account.ImageUploadTask;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

/**
 * Non-cancellable loading dialog that first writes the face drawable to a file, then uploads that
 * file with the saved user token, and dismisses itself when the upload answers.
 */
@SuppressLint("InflateParams")
public class UploadFaceDialog extends DialogFragment {

	private Drawable faceDrawable;

	/**
	 * Must be called before the dialog is shown, because onActivityCreated passes this drawable
	 * straight to the file task.
	 */
	public void setFaceDrawable(Drawable faceDrawable) {
		this.faceDrawable = faceDrawable;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_loading, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_dialog_loading);
		// The loading text is cleared, so only the spinner part of the layout shows.
		tv.setText("");
		Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.setContentView(view);
		// Touches outside must not close the dialog while the two-step upload is still running.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A restored instance has lost its drawable, so there is nothing to upload.
		if (faceDrawable == null) {
			dismiss();
			return;
		}
		AvatarUploadTask.Callback fileCallback = new AvatarUploadTask.Callback() {
			@Override
			public void onResult(String filePath) {
				// An empty path means the file step failed, and a null activity means the fragment
				// is detached; in both cases the dialog is left open and nothing is uploaded.
				if (TextUtils.isEmpty(filePath) || getActivity() == null) {
					return;
				}
				final Context appContext = getActivity().getApplicationContext();
				ImageUploadTask task = new ImageUploadTask(getActivity(), new ImageUploadTask.Callback() {
					@Override
					public void onResult(String response) {
						// The image URL is stored only when the server returned a non-empty
						// response other than the failure answer "0", but the dialog is dismissed
						// either way. An instance detached
						// by a recreated screen has no fragment manager left to dismiss through.
						if (!TextUtils.isEmpty(response) && !"0".equals(response)) {
							UserApi.updateImageUrl(appContext, response);
						}
						if (getFragmentManager() != null) {
							dismiss();
						}
					}
				});
				String token = (String) SharedPrefs.getDefaultPreference(getActivity(), "userToken", "");
				// Only whether a token exists is logged, never its value.
				Logger.debug("token==>" + (TextUtils.isEmpty(token) ? "" : "***"));
				task.execute(filePath, token);
			}
		};
		AvatarUploadTask task = new AvatarUploadTask(getActivity(), fileCallback);
		task.execute(faceDrawable);
	}

}
