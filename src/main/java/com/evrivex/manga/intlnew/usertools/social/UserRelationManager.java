/*
 * Sends follow, unfollow, block-user and block-topic requests for the cached signed-in account,
 * and fetches pages of a user's following or follower list. Each write action checks the network,
 * then loads the cached session. It builds a JSON body from the session's email and token plus one
 * target field, POSTs it on a new thread, and passes the raw response string to a StringCallback.
 * An offline device or a missing session reports "0" at once instead. List reads build a GET URL
 * from the page number, the listed user and the current account's email, run it through the async
 * HTTP executor, and deliver a parsed UserJsonTO or the error to a DataCallback.
 */
package com.evrivex.manga.intlnew.usertools.social;

import android.content.Context;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.exception.HttpNetException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.business.util.StringUtil;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import org.json.JSONException;
import org.json.JSONObject;


public class UserRelationManager {
	/**
	 * Created on the first getInstance call; the class keeps no other state between calls.
	 */
	private static UserRelationManager instance;

	/**
	 * Creates the shared instance lazily on the first call and returns that same instance on later
	 * calls.
	 */
	public static UserRelationManager getInstance() {
		if (instance == null) {
			instance = new UserRelationManager();
		}
		return instance;
	}

	/**
	 * Follow and unfollow differ only in endpoint; both go through postRelation, so the callback
	 * receives either "0" or the server's response string.
	 */
	public void addFollowing(Context context, String followingId,
			final StringCallback callback) {
		String url = "https://u.mangaapp.example/usermanagerapi/usermanager/follow/addFollowing";
		postRelation(context, url, followingId, callback);
	}

	public void removeFollowing(Context context, String followingId,
			final StringCallback callback) {
		String url = "https://u.mangaapp.example/usermanagerapi/usermanager/follow/removeFollowing";
		postRelation(context, url, followingId, callback);
	}

	/**
	 * Returns at once after reporting "0" when offline or signed out; otherwise the callback fires
	 * later on a background thread, not on the caller's thread.
	 */
	private void postRelation(Context context, final String url,
			String followingId, final StringCallback callback) {
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				callback.onResult("0");
			}
			return;
		}
		// The cached session supplies the token and email that identify the caller; if there is no
		// session, nothing is sent.
		LoginParam localAccount = UserApi.getCachedUserSession(context);
		if (localAccount == null) {
			if (callback != null) {
				callback.onResult("0");
			}
			return;
		}
		String token = localAccount.getToken();

		String email = localAccount.getEmail();

		JSONObject json = new JSONObject();
		try {
			json.accumulate("email", email);
			json.accumulate("token", token);
			// The third key names the account to follow or unfollow; the two public methods pass
			// the same value here.
			json.accumulate("followingEmail", followingId);
		} catch (JSONException e) {

		}
		// Serialized before the thread starts, so the runnable captures a finished string.
		final String jsonStr = json.toString();

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The blocking POST runs off the caller's thread, and its result string is handed
				// to the callback unchanged.
				String data = HttpJson.postJson(url, jsonStr);
				callback.onResult(data);
			}
		});
		thread.start();
	}

	/**
	 * With no cached session, currentEmail is sent as an empty string; for example, page 2 gives a
	 * path ending in getFollowing/2 followed by the encoded query.
	 */
	public void getFollowing(Context context, String user, int page,
			DataCallback dataCallback) {
		String defaultEmail;
		LoginParam account = UserApi.getCachedUserSession(context);
		if (account != null) {
			defaultEmail = account.getEmail();
		} else {
			defaultEmail = "";
		}

		String url = "http://ucdn.mangaapp.example/usermanagerapi/usermanager/follow/getFollowing/" + page
				+ "?email=" + StringUtil.encodeParam(user) + "&currentEmail=" + StringUtil.encodeParam(defaultEmail);
		requestUsers(url, context, dataCallback);
	}

	/**
	 * Same as getFollowing, but it targets the follower-list endpoint.
	 */
	public void getFollowers(Context context, String user, int page,
			DataCallback dataCallback) {
		String defaultEmail;
		LoginParam account = UserApi.getCachedUserSession(context);
		if (account != null) {
			defaultEmail = account.getEmail();
		} else {
			defaultEmail = "";
		}

		String url = "http://ucdn.mangaapp.example/usermanagerapi/usermanager/follow/getFollower/" + page
				+ "?email=" + StringUtil.encodeParam(user) + "&currentEmail=" + StringUtil.encodeParam(defaultEmail);
		requestUsers(url, context, dataCallback);

	}

	/**
	 * When offline, an HttpNetException goes synchronously to onRequestFailed; exceptions thrown
	 * by the callback are caught and dropped here and in both handler methods.
	 */
	private void requestUsers(String url, Context context,
			final DataCallback callback) {
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				try {
					callback.onRequestFailed(new HttpNetException(
							new Exception()));
				} catch (Exception e) {

				}
			}

			return;
		}

		// A new client, executor and request are built on every call; nothing is reused between
		// requests.
		LiteHttpClient liteHttpClient = LiteHttpClient.a(context);
		HttpAsyncExcutor httpAsyncExcutor = new HttpAsyncExcutor();
		Request request = new Request(url);
		request.a(HttpMethod.Get);

		httpAsyncExcutor.a(liteHttpClient, request,
				new HttpModelHandler<UserJsonTO>() {
					@Override
					protected void a(UserJsonTO users, Response response) {
						try {
							callback.notifyData(users);
						} catch (Exception e) {
						}

					}

					@Override
					protected void a(HttpException error, Response response) {
						try {
							callback.onRequestFailed(error);
						} catch (Exception e) {
						}

					}
				});

	}

	/**
	 * Follows the same flow as postRelation, with blockEmail as the target field and its own
	 * endpoint.
	 */
	public void blockUser(Context context, String blockEmail,
			final StringCallback callback) {
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				callback.onResult("0");
			}
			return;
		}

		LoginParam localAccount = UserApi.getCachedUserSession(context);
		if (localAccount == null) {
			if (callback != null) {
				callback.onResult("0");
			}
			return;
		}
		String token = localAccount.getToken();

		String email = localAccount.getEmail();

		JSONObject json = new JSONObject();
		try {
			json.accumulate("email", email);
			json.accumulate("token", token);
			json.accumulate("blockEmail", blockEmail);
		} catch (JSONException e) {

		}
		final String jsonStr = json.toString();
		final String url = "https://u.mangaapp.example/usermanagerapi/usermanager/block/blockUser";
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String data = HttpJson.postJson(url, jsonStr);
				callback.onResult(data);
			}
		});
		thread.start();
	}
	
	/**
	 * Follows the same flow again, with topicId naming the topic to block.
	 */
	public void blockTopic(Context context, String blockTopicId,
			final StringCallback callback) {
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				callback.onResult("0");
			}
			return;
		}

		LoginParam localAccount = UserApi.getCachedUserSession(context);
		if (localAccount == null) {
			if (callback != null) {
				callback.onResult("0");
			}
			return;
		}
		String token = localAccount.getToken();

		String email = localAccount.getEmail();

		JSONObject json = new JSONObject();
		try {
			json.accumulate("email", email);
			json.accumulate("token", token);
			json.accumulate("topicId", blockTopicId);
		} catch (JSONException e) {

		}
		final String jsonStr = json.toString();
		final String url = "https://u.mangaapp.example/usermanagerapi/usermanager/block/blockTopic";
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String data = HttpJson.postJson(url, jsonStr);
				callback.onResult(data);
			}
		});
		thread.start();
	}
}
