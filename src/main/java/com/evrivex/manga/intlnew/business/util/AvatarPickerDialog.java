/*
 * Gives the account screen its own entry points to the shared bottom menu and to the camera,
 * gallery and crop helpers. Every method hands its arguments unchanged to PhotoChooseDialog, so
 * the request codes, the saved photo path and the crop settings all come from there.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;

/**
 * The account screen's avatar chooser: the PhotoChooseDialog menu (mode "0": camera 1001, gallery
 * 1002) with the account screen's names for its camera, gallery and crop helpers.
 */
public class AvatarPickerDialog extends PhotoChooseDialog {

	public AvatarPickerDialog(Context context, String mode, ModuleEventHandler handler) {
		super(context, mode, handler);
	}

	public static void takePhoto(Activity activity) {
		openCamera(activity);
	}

	public static void selectPhoto(Activity activity) {
		openGallery(activity);
	}

	public static Intent getCropIntent(Uri uri) {
		return buildCropIntent(uri);
	}
}
