/*
 * Saves a Drawable avatar to the app's avatar file off the main thread and hands the saved path to
 * a callback on the main thread. execute runs doInBackground, which unwraps the bitmap and calls
 * saveAvatar; onPostExecute then routes the path through onResult to the Callback. saveAvatar also
 * records the new path in default preferences keyed by the cached session's email, and deletes the
 * file that the previous stored path pointed to.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;

import java.io.File;
import java.io.IOException;

public class AvatarUploadTask extends AsyncTask<Drawable, Void, String> {
	private Callback callback;
	private Context context;
	
	public interface Callback {
		void onResult(String val);
	}
	
	public AvatarUploadTask(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Drawable... params) {
		return processInBackground(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}
	
	protected String processInBackground(Drawable... params) {
		Drawable drawable = params[0];
		// The first parameter must be a BitmapDrawable: any other Drawable fails this cast with
		// ClassCastException, and an empty params array fails the index above.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		String imagePath = "";
		try {
			// saveAvatar declares no IOException; this keeps the handler below valid
			if (false) {
				throw new IOException();
			}
			imagePath = saveAvatar(bitmap);
		} catch (IOException e) {
			Logger.error(e.getMessage(), e);
		}
		return imagePath;
	}
	
	protected void onResult(String result) {
		super.onPostExecute(result);
		Logger.debug(result);
		if (null != callback) {
			callback.onResult(result);
		}
	}
	
	public String saveAvatar(Bitmap drawable) {
		// get new avatar assigned path
		String newAvatarLocalPath = null;
		// The bitmap is written before the session is checked, so it is saved even when nobody is
		// logged in; the path is then returned but not recorded anywhere.
		File newAvatarFile = FileUtils.getAvatarFile(context);
		newAvatarLocalPath = ImageLoaderHelper.saveBitmapToFile(drawable, newAvatarFile);
		try {
			LoginParam account = UserApi.getCachedUserSession(context);
			if (null != account) {
				String email = account.getEmail();
				if (!TextUtils.isEmpty(email)) { // account is correct
					// get old avatar local path
					String oldAvatarLocalPath = (String)SharedPrefs.getDefaultPreference(context, email, "");
					// delete old avatar file
					if (!TextUtils.isEmpty(oldAvatarLocalPath) && oldAvatarLocalPath.endsWith(".jpg")) {
						File oldAvatarLocalFile = new File(oldAvatarLocalPath);
						if (oldAvatarLocalFile.exists() && oldAvatarLocalFile.isFile()) {
							oldAvatarLocalFile.delete();
						}
					}
					// update avatar local path
					if (null != newAvatarLocalPath) {
						// The preference key is the email itself, so each account keeps one stored
						// avatar path, overwritten on every save that returns a path.
						SharedPrefs.putDefaultPreference(context, email, newAvatarLocalPath);
					}
				}
			}
		} catch (Exception e) {}
		
		return newAvatarLocalPath;
	}
}
