/*
 * Syncs the signed-in user's reading progress with the server. It takes the cached session from
 * UserApi, builds JSON bodies holding the email, the token and, for each chapter, bookId, bookType
 * and lastCharpter, and posts them through HttpJson.postJson. Upload and save report success only
 * when the server's whole reply is the text 1. Fetch runs on its own thread and passes the parsed
 * reply to a DataCallback.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;

import com.litesuits.http.exception.HttpClientException;
import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadRecordSync {

	/** 后台线程上传阅读记录 */
	public static void uploadReadRecordsAsync(final Context context, final List<ReadBookChapter> arr) {
		// Starts a new thread on every call and discards the boolean result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadReadRecords(context, arr);
			}
		}).start();
	}
	
	/** 同步上传阅读记录，成功返回 true */
	public static boolean uploadReadRecords(Context context,List<ReadBookChapter> arr) {
		LoginParam user = UserApi.getCachedUserSession(context);
		// With no cached session nothing is sent.
		if (user == null) {
			return false;
		}
		
		String json = buildRecordsJson(arr, user.getEmail(), user.getToken());
		String reqUrl = "http://api.reader.example/usermanagerapi/usermanager/readrecord/sys";
		String rs = HttpJson.postJson(reqUrl, json);
		// An exception message, an empty reply or any other body all count as failure.
		return "1".equals(rs);
	}

	/** 保存一条阅读记录 */
	public static boolean saveReadRecord(Context context, ReadBookChapter arr,LoginParam user) {
		// The caller must pass a non-null user, because this method does not read the cached
		// session.
		String json = buildChapterJson(arr, user.getEmail(), user.getToken());
		String reqUrl = "http://api.reader.example/usermanagerapi/usermanager/readrecord/save";
		String rs = HttpJson.postJson(reqUrl, json);
		return "1".equals(rs);
	}

	/** 获取所有的阅读记录 */
	public static void fetchReadRecords(final Context context, final DataCallback callback) {
		final LoginParam user = UserApi.getCachedUserSession(context);
		if (user == null) {
			// Returns without calling the callback, so the caller gets neither notifyData nor
			// onRequestFailed.
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String json = buildAccountJson(user);
				String reqUrl = "http://api.reader.example/usermanagerapi/usermanager/readrecord/getByEmail";

				try {
					String rs = HttpJson.postJson(reqUrl, json);
					// postJson and parseUserJson swallow their own exceptions, so a network or
					// parse failure reaches notifyData as null. The catch is reached only by other
					// exceptions, such as one thrown from notifyData.
					UserJsonTO have = HttpJson.parseUserJson(rs);
					callback.notifyData(have);
				} catch (Exception e) {
					callback.onRequestFailed(new HttpClientException(e));
				}

			}
		}).start();
	}

	private static String buildAccountJson(LoginParam u) {
		JSONObject obj = new JSONObject();
		try {
			obj.accumulate("email", u.getEmail());
			obj.accumulate("token", u.getToken());
		} catch (JSONException e) {
		}
		return obj.toString();
	}

	private static String buildRecordsJson(List<ReadBookChapter> arr, String email, String token) {
		// Built by hand around a list; quote escapes both strings. Two chapters give
		// {"token":"t","email":"e","child":[{...},{...}]}.
		StringBuffer json = new StringBuffer("{\"token\":" + JSONObject.quote(token) + ",\"email\":"
				+ JSONObject.quote(email) + ",\"child\":[");
		int i = 0;
		for (ReadBookChapter r : arr) {
			try {
				// i counts only entries already appended, so a chapter that throws is skipped
				// without leaving a stray comma.
				if (i > 0) {
					json.append(",");
				}
				json.append(chapterToJson(r).toString());
				i++;
			} catch (JSONException e) {

			}
		}
		json.append("]}");
		return json.toString();
	}

	private static String buildChapterJson(ReadBookChapter arr, String email, String token) {
		JSONObject obj = new JSONObject();
		try {
			// If chapterToJson throws, obj stays the empty object and the body is {}.
			obj = chapterToJson(arr);
			obj.accumulate("email", email);
			obj.accumulate("token", token);
		} catch (JSONException e) {
		}
		return obj.toString();
	}

	private static JSONObject chapterToJson(ReadBookChapter arr) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.accumulate("bookId", arr.getBookID());
		obj.accumulate("bookType", arr.getBookType());
		// The key is sent with this exact spelling.
		obj.accumulate("lastCharpter", arr.getChapterID());
		return obj;
	}
}
