package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityWriteActivity;
import com.evrivex.manga.intlnew.business.module.message.NewReplyActivity;

import java.io.File;

/**
 * Menu that slides up from the bottom of the screen and reports the chosen row to a
 * ModuleEventHandler as event 1001, 1002 or 1003. The mode picks the rows:
 * "0" camera and pictures on the device; "1" unfollow (1001); "2" report (1001), block the post
 * (1002) and block the user (1003). Modes "0" and "1" close on a choice; the mode "2" menu stays
 * open under the confirm dialog that follows, which closes it. Every mode ends with a cancel row.
 * Mode "0" callers read the events differently: the avatar pickers (UserHomeActivity,
 * AccountSettingActivity) take 1001 as the camera and 1002 as the gallery, the topic and reply
 * writers take 1001 as their album list and 1002 as the camera; each gets the events it reads.
 * <p>
 * The static helpers start the camera (result 3023, the photo's path kept in the preferences
 * "path" under "path"), the gallery (result 4566) and the square crop (result data "data").
 */
public class PhotoChooseDialog extends Dialog {

	public static final int REQUEST_CAMERA = 3023;
	public static final int REQUEST_PICTURE = 4566;
	private static final int CROP_SIZE = 300;

	private final LinearLayout rows;
	private final ModuleEventHandler handler;
	private final boolean closeOnChoice;

	public PhotoChooseDialog(Context context, String mode, ModuleEventHandler handler) {
		super(context, R.style.dialog);
		this.handler = handler;
		this.closeOnChoice = !"2".equals(mode);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setBackgroundColor(0xffffffff);
		if ("2".equals(mode)) {
			addRow(context.getString(R.string.report_title), 1001);
			addRow(context.getString(R.string.block_post_title), 1002);
			addRow(context.getString(R.string.block_user_title), 1003);
		} else if ("1".equals(mode)) {
			addRow("Unfollow", 1001);
		} else {
			int camera = context instanceof CommunityWriteActivity || context instanceof NewReplyActivity ? 1002 : 1001;
			addRow("Take photo", camera);
			addRow("Choose from gallery", camera == 1001 ? 1002 : 1001);
		}
		addRow(context.getString(R.string.dialogNegativeButton), 0);
		setContentView(rows);
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/** Adds a row; event 0 is the cancel row, which only closes the menu. */
	private void addRow(String text, final int event) {
		int padding = (int) (14 * getContext().getResources().getDisplayMetrics().density);
		TextView row = new TextView(getContext());
		row.setText(text);
		row.setGravity(Gravity.CENTER);
		row.setTextSize(16);
		row.setPadding(padding, padding, padding, padding);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (event == 0 || closeOnChoice) {
					dismiss();
				}
				if (event != 0 && handler != null) {
					handler.handleEvent(event);
				}
			}
		});
		rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Starts the camera to take a photo into a new file whose path is kept in the preferences
	 * "path" under "path"; the activity gets result REQUEST_CAMERA.
	 */
	public static void openCamera(Activity activity) {
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = activity.getFilesDir();
		}
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		activity.getSharedPreferences("path", Context.MODE_PRIVATE).edit().putString("path", file.getAbsolutePath()).commit();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, shareableUri(activity, file));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * A content uri through which another app (the camera, the crop step) may reach the file:
	 * Android refuses to hand a file:// uri to another app.
	 */
	public static Uri shareableUri(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/**
	 * Lets the user pick an image; the activity gets result REQUEST_PICTURE with its uri.
	 */
	public static void openGallery(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICTURE);
	}

	/**
	 * Intent that crops the image to a square and returns the result as the bitmap extra "data".
	 */
	public static Intent buildCropIntent(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("return-data", true);
		return intent;
	}
}
