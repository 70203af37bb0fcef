/*
 * Runs UserApi.uploadAvatar with an email and token on a background thread. Then, on the main
 * thread, it logs the reply, shows an upload-failed toast when the reply is "0", and passes the
 * reply to the optional Callback.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;
import android.os.AsyncTask;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

/**
 * Make a uploading request.
 */
public class ImageUploadTask extends AsyncTask<String, Void, String> {
	private Callback callback;
    private Context context;
	
	public interface Callback {
		void onResult(String val);
	}
	
	public ImageUploadTask(Context context, Callback callback) {
		this.callback = callback;
        this.context = context;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return requestInBackground(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}
	
	/**
	 * Request the response string in background.
	 * @param params Should be email and token. 
	 * @return Response
	 */
	protected String requestInBackground(String... params) {
  		// params must hold at least two values, in the order email then token; fewer values throw
  		// ArrayIndexOutOfBoundsException in the background.
  		String email = params[0];
  		String token = params[1];
		return UserApi.uploadAvatar(email, token);
	}
	
	/**
	 * Handle the response. Subclass may implement its own handler.
	 * @param result Response string.
	 */
	protected void onResult(String result) {
		super.onPostExecute(result);
		
		Logger.debug(result);
        // Only the exact reply "0" triggers the toast; every reply, including that one, still goes
        // to the callback.
        if (result.equals("0")) {
            ToastUtils.showToast(context, context.getString(R.string.upload_failed));
        }
        if (null != callback) {
			callback.onResult(result);
		}
	}
}
