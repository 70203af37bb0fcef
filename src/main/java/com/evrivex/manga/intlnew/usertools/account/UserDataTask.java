/*
 * Posts a JSON body to a URL in the background. On the main thread it parses the reply into a
 * UserJsonTO and hands it to the DataCallback without storing anything locally.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;
import android.os.AsyncTask;

import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

/**
 * 根据请求的类型返回相应的用户信息，通过接口DataCallback将信息传至请求的模块。
 */
public class UserDataTask extends AsyncTask<String, Void, String> {
	/**
	 * Must not be null, because onResult calls it without a check.
	 */
	private DataCallback listener;
	
	public UserDataTask(Context context, DataCallback listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return requestInBackground(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}
	
	protected String requestInBackground(String... params) {
		String url = params[0];
		String json = params[1];
		return HttpJson.postJson(url, json);
	}
	
	protected void onResult(String result) {
		super.onPostExecute(result);
		
		UserJsonTO user = HttpJson.parseUserJson(result);
		
		listener.notifyData(user);
	}
}
