/*
 * Posts login JSON to a given URL in the background and, on the main thread, turns the reply into
 * a ResultTO for the DataCallback. On status "1" it replaces the local UserInfoEntity row for that
 * email with the server's data and saves the token and email as the session through
 * UserApi.saveLogin. Otherwise it copies the server's per-field error messages.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;
import android.os.AsyncTask;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.dao.UserInfoDao;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.ResultTO;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.util.Date;
import java.util.Map;

/**
 * Task of user login.
 */
public class LoginTask extends AsyncTask<String, Void, String> {
	private DataCallback listener;
    private Context context;
	
	public LoginTask(Context context, DataCallback listener) {
		this.context = context;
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
		ResultTO resultTo = new ResultTO();
		// A reply that does not parse into a user is reported as failure with result code "100",
		// the same code RegisterTask uses.
		if (user == null) {
			resultTo.setSuccess(false);
			resultTo.setResult("100");
		} else {
			if ("1".equals(user.getStatus())) {
				resultTo.setSuccess(true);
				// save received user data
				MangaDatabase db = new MangaDatabase(context, null);
				UserInfoDao userInfoDao = new UserInfoDao(db);
				UserInfoEntity info = new UserInfoEntity();
				info.setEmail(user.getEmail());
				info.setUserName(user.getUserName());
				info.setImageUrl(user.getImageUrl());
				info.setPassword(user.getPassword());
				info.setIntroduction(user.getIntroduction());
				// The creation time is the local time of this login, not a value from the server.
				info.setCreateTime(DateFormatter.format(new Date(), ""));

				info.setGender(user.getGender());
				info.setAge(user.getAge());
				info.setLocation(user.getLocation());
				info.setLoginCount(user.getLoginCount());
				info.setUserStatus(user.getUserStatus());
				
				// Deleting by email before saving keeps one row per email, even when the user has
				// logged in before.
				userInfoDao.deleteByEmail(user.getEmail());
				userInfoDao.save(info);

				// update user session
				String token = user.getToken();
				UserApi.saveLogin(context, token, user.getEmail());
			} else {// error
				resultTo.setSuccess(false);
				Map<String, String> errorMap = user.getMessageMap();
				// Without a message map, the failure carries no messages and no result code.
				if (errorMap != null) {
					resultTo.setEmailMsg(errorMap.get("email"));
					resultTo.setPasswordMsg(errorMap.get("password"));
					resultTo.setResult(errorMap.get("result"));
				}
			}
		}
		
		if (null != listener) {
			listener.notifyData(resultTo);
		}
	}
}
