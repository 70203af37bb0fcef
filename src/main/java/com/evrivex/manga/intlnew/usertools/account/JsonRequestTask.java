/*
 * Base for tasks that post a JSON body to a URL in the background, parse the reply into a
 * UserJsonTO on the main thread, let the subclass act on it through handleUser, and then pass it
 * to the DataCallback. Callers execute it with the URL first and the JSON text second.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;
import android.os.AsyncTask;

import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

/**
 * Make a request of Json.
 */
public abstract class JsonRequestTask extends AsyncTask<String, Void, String> {
	protected DataCallback listener;
    protected Context context;
	
	public JsonRequestTask(Context context, DataCallback listener) {
		this.listener = listener;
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
	 * Request the response Json string in background.
	 * @param values Should be url and json data. 
	 * @return Response json string of request.
	 */
	protected String requestInBackground(String... values) {
		String url = values[0];
		String json = values[1];
		return HttpJson.postJson(url, json);
	}
	
	/**
	 * Handle the response of server. Subclass may implement its own handler.
	 * @param result Response json string.
	 */
	protected void onResult(String result) {
		super.onPostExecute(result);
		
		// handleUser runs before the listener is notified, so any local data a subclass saves is
		// already in place when the listener reads it. The parsed value, even null, goes to both.
		UserJsonTO user = HttpJson.parseUserJson(result);
		// process the user info
		this.handleUser(user);

		if (null != listener) {
			listener.notifyData(user);
		}
	}
	
	/**
	 * Handle the UserJsonTO parsed from response of server. Subclasses may implement
	 * their own handler, e.g. saving in database.
	 * @param user Parsed from the response json string.
	 */
	protected abstract void handleUser(UserJsonTO user);
}
