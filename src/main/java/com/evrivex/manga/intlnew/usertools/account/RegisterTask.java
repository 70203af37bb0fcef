/*
 * Posts registration JSON in the background and, on the main thread, builds a ResultTO for the
 * DataCallback. On status "1" it fills the caller's UserInfoEntity with the server's data,
 * replaces any local row for that email with it, and saves the session. Otherwise it copies
 * per-field error messages, including the user name and FBaccount ones that LoginTask does not
 * read.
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
 * Task of user register.
 */
public class RegisterTask extends AsyncTask<String, Void, String> {
	private DataCallback listener;
    private Context context;
    /**
     * Supplied by the caller and updated in place on success, so the caller's object holds the
     * server values afterwards; any fields not set below keep what the caller put there.
     */
    private UserInfoEntity userInfo;
	
	public RegisterTask(Context context, DataCallback listener, UserInfoEntity userInfo) {
		this.listener = listener;
        this.context = context;
        this.userInfo = userInfo;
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
		if (user != null) {
			if ("1".equals(user.getStatus())) {
				resultTo.setSuccess(true);
				// save received user data
				MangaDatabase db = new MangaDatabase(context, null);
				UserInfoDao userInfoDao = new UserInfoDao(db);
				userInfo.setCreateTime(DateFormatter.format(new Date(), ""));
				userInfo.setEmail(user.getEmail());
				userInfo.setUserName(user.getUserName());
				userInfo.setImageUrl(user.getImageUrl());
				userInfo.setPassword(user.getPassword());
				userInfo.setIntroduction(user.getIntroduction());

				userInfo.setGender(user.getGender());
				userInfo.setAge(user.getAge());
				userInfo.setLocation(user.getLocation());
				// A null login count is stored as "1"; any other value, even an empty one, is kept
				// as is.
				userInfo.setLoginCount(user.getLoginCount() == null ? "1" : user.getLoginCount());
				userInfo.setUserStatus(user.getUserStatus());
				
				userInfoDao.deleteByEmail(user.getEmail());
				userInfoDao.save(userInfo);

				// update user session
				String token = user.getToken();
                // The email is read back from userInfo after being set from the reply above, so it
                // is the server's email.
                String email = userInfo.getEmail();
				UserApi.saveLogin(context, token, email);
			} else {// error
				resultTo.setSuccess(false);
				Map<String, String> errorMap = user.getMessageMap();
				if (null != errorMap) {
					resultTo.setEmailMsg(errorMap.get("email"));
					resultTo.setUserNameMsg(errorMap.get("userName"));
					resultTo.setPasswordMsg(errorMap.get("password"));
					resultTo.setResult(errorMap.get("result"));
					resultTo.setFbaccountMsg(errorMap.get("FBaccount"));
				}
			}
		} else {
			// An unparseable reply gives result code "100" with no field messages.
			resultTo.setSuccess(false);
			resultTo.setResult("100");
		}
		
		if (null != listener) {
			listener.notifyData(resultTo);
		}
	}
}
