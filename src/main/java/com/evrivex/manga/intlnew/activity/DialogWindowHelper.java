/*
 * Holds small helpers that change a dialog's window attributes: one sets the background dim and
 * the other sets the window size from the screen dimensions stored in BaseActivity.
 */
package com.evrivex.manga.intlnew.activity;

import android.app.Dialog;
import android.view.WindowManager;

import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;

public class DialogWindowHelper {

	public void dimBackground(Dialog dialog) {
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// dimAmount runs from 0 (no dimming) to 1 (fully black), so 0.3 darkens what lies behind
		// the dialog lightly.
		params.dimAmount = 0.3f;
		dialog.getWindow().setAttributes(params);
	}

	public void applyDialogSize(Dialog dialog) {
		WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
		windowParams.width = BaseActivity.screenHeight;
		windowParams.height = BaseActivity.screenWidth;
		dialog.getWindow().setAttributes(windowParams);
	}

}
