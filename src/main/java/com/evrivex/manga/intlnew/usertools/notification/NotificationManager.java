/*
 * Loads notifications and topic replies for the cached user session and keeps an unread flag in
 * default shared preferences. Every request posts a JSON body holding the session token and email.
 * List and reply requests run on a new thread and report through their callbacks on that thread.
 * refreshUnreadStatus blocks on the calling thread and is driven by the startPolling loop, which
 * messages the handler while the flag is set. Opening page 1 of the list clears the flag. The
 * single instance is created on the first getInstance call.
 */
package com.evrivex.manga.intlnew.usertools.notification;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.NotificationJsonTO;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {
	private static NotificationManager instance;
	/**
	 * Set by the caller; the polling loop reads it on every pass, so it may be assigned after
	 * polling starts, and no message is sent while it is null.
	 */
	public Handler handler;

	public static NotificationManager getInstance() {
		if (instance == null) {
			instance = new NotificationManager();
		}
		return instance;
	}

	/**
	 * When there is no network or no cached session, onError is called at once on the caller's
	 * thread; otherwise the result arrives on the worker thread, and a null callback is allowed.
	 */
	public void getNotificationList(final Context context, final int page, final NotificationCallback callback) {
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				callback.onError(new Exception());
			}
			return;
		}
		final LoginParam localAccount = UserApi.getCachedUserSession(context);
		if (localAccount == null) {
			if (callback != null) {
				callback.onError(new Exception());
			}
			return;
		}
		final String email = localAccount.getEmail();
		final String token = localAccount.getToken();
		final String jsonData = buildRequestBody(token, email, null, null);

		final String url = "http://u.mangaapp.example/usermanagerapi/usermanager/notification/getNotificationList/" + page;
		// Viewing the first page counts as reading, so the flag is cleared before the request
		// runs, even if the request then fails.
		if (page == 1) {
			SharedPrefs.putDefaultPreference(context, PrefKeys.KEY_HAS_NEW_NOTIFICATION, false);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String data = HttpJson.postJson(url, jsonData);
				if (callback != null) {
					// A null parse result is reported as a plain Exception with no message.
					NotificationJsonTO pageData = HttpJson.parseJson(data, NotificationJsonTO.class);
					if (pageData != null) {
						callback.onNotifications(pageData);
					} else {
						callback.onError(new Exception());
					}

				}
			}
		}).start();

	}

	/**
	 * topicId goes into the URL path, while topicOwnerId and latestReplyId are sent as the body's
	 * "topicId" and "replyId" fields.
	 */
	public void fetchReplies(Context context, int topicId, String topicOwnerId, String latestReplyId, final CommunityCallback callback) {
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				callback.onFailure(new Exception());
			}
			return;
		}
		final LoginParam localAccount = UserApi.getCachedUserSession(context);
		if (localAccount == null) {
			if (callback != null) {
				callback.onFailure(new Exception());
			}
			return;
		}
		final String email = localAccount.getEmail();
		final String token = localAccount.getToken();
		final String jsonData = buildRequestBody(token, email, topicOwnerId, latestReplyId);
		final String url = "http://u.mangaapp.example/usermanagerapi/usermanager/notification/getReply/" + topicId;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String data = HttpJson.postJson(url, jsonData);
				if (callback != null) {
					CommunityJsonTO pageData = HttpJson.parseJson(data, CommunityJsonTO.class);
					if (pageData != null) {
						callback.onSuccess(pageData);
					} else {
						callback.onFailure(new Exception());
					}
				}
			}
		}).start();

	}

	public boolean hasUnreadNotification(Context context) {
		// Defaults to false when the key has never been written.
		return (Boolean) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_HAS_NEW_NOTIFICATION, false);
	}

	/**
	 * Once the flag is true no request is made until page 1 of the list clears it. Offline or
	 * without a session, the flag is left unchanged. A zero count or an unparseable response sets
	 * it to false.
	 */
	public void refreshUnreadStatus(Context context) {
		if (hasUnreadNotification(context) || !NetworkChecker.isNetworkAvailable(context)) {
			// do nothing
		} else {

			LoginParam localAccount = UserApi.getCachedUserSession(context);
			if (localAccount != null) {
				String email = localAccount.getEmail();
				String token = localAccount.getToken();
				String url = "http://u.mangaapp.example/usermanagerapi/usermanager/notification/getNotificationCount";
				String jsonData = buildRequestBody(token, email, null, null);
				String json = HttpJson.postJson(url, jsonData);
				NotificationJsonTO countData = HttpJson.parseJson(json, NotificationJsonTO.class);
				if (countData != null && countData.getNotificationCount() > 0) {
					SharedPrefs.putDefaultPreference(context, PrefKeys.KEY_HAS_NEW_NOTIFICATION, true);
				} else {
					SharedPrefs.putDefaultPreference(context, PrefKeys.KEY_HAS_NEW_NOTIFICATION, false);
				}
			}
		}
	}

	/**
	 * Optional fields are left out when null. On a JSONException the error is logged and the
	 * fields added so far are still returned.
	 */
	private String buildRequestBody(String token, String email, String topicOwnerId, String latestReplyId) {
		JSONObject json = new JSONObject();
		try {
			json.accumulate("token", token);
			json.accumulate("email", email);
			if (topicOwnerId != null) {
				json.accumulate("topicId", topicOwnerId);
			}
			if (latestReplyId != null) {
				json.accumulate("replyId", latestReplyId);
			}
		} catch (JSONException e) {

			Logger.error(e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * Refreshes the unread state every two minutes and posts a message with
	 * arg1 = 1 to the handler while there are unread notifications. The loop
	 * ends on the first exception.
	 * 
	 * @param context
	 */
	public void startPolling(final Context context) {
		// Each call starts one more endless loop, so calling it twice polls twice. A message is
		// sent on every two-minute cycle while the flag stays true, not only when the count
		// changes.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						NotificationManager.getInstance().refreshUnreadStatus(context);
						if (handler != null && hasUnreadNotification(context)) {
							Message msg = handler.obtainMessage();
							msg.arg1 = 1;
							msg.sendToTarget();
						}
						Thread.sleep(120 * 1000);
					}
				} catch (Exception e) {
					return;
				}
			}
		}).start();
	}

}
