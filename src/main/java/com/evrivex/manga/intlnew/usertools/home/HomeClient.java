/*
 * Serves the user-home screens by building GET URLs with query values encoded by
 * StringUtil.encodeParam and handing them to a fetcher. Home pages go through fetchHome, comment
 * lists through CommentApi, community topics through CommunityHandler, and another user's
 * favorites through an inline LiteHttpClient request. One shared instance comes from getInstance.
 * Where this class sends the request itself, it first checks the network and, when offline,
 * reports failure to the callback at once without sending anything.
 */
package com.evrivex.manga.intlnew.usertools.home;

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
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.comment.CommentApi;
import com.evrivex.manga.intlnew.usertools.comment.CommentCallback;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.UserHomeJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

public class HomeClient {
	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static HomeClient instance;
	
	public static HomeClient getInstance() {
		if (null == instance) {
			instance = new HomeClient();
		}
		return instance;
	}

	/**
	 * Unlike the other endpoints here, this one uses https, and the session token travels in the
	 * query string.
	 */
	public void getMyHome(Context context, String email, String token, final HomeCallback callback) {
		String url = "https://ucdn.api.example/usermanagerapi/usermanager/home/showMyHomeNew";
		url = url + "?email=" + StringUtil.encodeParam(email) + "&token=" + StringUtil.encodeParam(token);
		fetchHome(url, context, callback);
	}

	public void getOtherHome(Context context, String userEmail, final HomeCallback callback) {
		LoginParam account = UserApi.getCachedUserSession(context);
		// The viewer's own email is sent as currentEmail only when it differs from the viewed
		// user; with no cached session, or when viewing one's own home (viewer a@x opening a@x),
		// an empty string is sent.
		String currentEmail = "";
		if (null != account) {
			currentEmail = account.getEmail();
			if (currentEmail.equals(userEmail)) {
				currentEmail = "";
			}
		}
		String url = "http://ucdn.api.example/usermanagerapi/usermanager/home/showOthersHomeNew";
		url = url + "?email=" + StringUtil.encodeParam(userEmail) + "&currentEmail=" + StringUtil.encodeParam(currentEmail);
		fetchHome(url, context, callback);
	}
	
	public void getUserComments(Context context, String email, int pageNo, final CommentCallback callback) {
		String url = "http://ucdn.api.example/usermanagerapi/usermanager/home/getUserComments";
		// The page number is appended as a plain decimal int; parsing the answer and notifying the
		// callback are left to CommentApi.requestJson.
		url = url + "?email=" + StringUtil.encodeParam(email) + "&page=" + pageNo;
		CommentApi.getInstance().requestJson(url, context, callback);
	}
	
	public void getCommentReply(Context context, String email, int pageNo, final CommentCallback callback) {
		String url = "http://ucdn.api.example/usermanagerapi/usermanager/home/getCommentReply";
		url = url + "?email=" + StringUtil.encodeParam(email) + "&page=" + pageNo;
		CommentApi.getInstance().requestJson(url, context, callback);
	}
	
	public void getUserCommunity(Context context, String email, int pageNo, final CommunityCallback callback) {
		String url = "http://ucdn.api.example/usermanagerapi/usermanager/home/getUserCommunityNew";
		url = url + "?email=" + StringUtil.encodeParam(email) + "&page=" + pageNo;
		
		// Both community methods share this path and differ only in the endpoint.
		CommunityHandler.getInstance().fetchTopics(url, context, callback);
	}
	
	public void getCommunityReply(Context context, String email, int pageNo, final CommunityCallback callback) {
		String url = "http://ucdn.api.example/usermanagerapi/usermanager/home/getCommunityReply";
		url = url + "?email=" + StringUtil.encodeParam(email) + "&page=" + pageNo;
		
		CommunityHandler.getInstance().fetchTopics(url, context, callback);
	}
	
	
	public void getOtherFavorites(Context context, String currentEmail, final DataCallback callback) {
		String url = "http://ucdn.api.example/usermanagerapi/usermanager/home/getOtherFavorites";
		url = url + "?email=" + StringUtil.encodeParam(currentEmail);
		// Offline, failure is reported synchronously with an HttpNetException wrapping an empty
		// Exception, and a null callback is skipped; no request is made.
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (null != callback) {
				try {
					callback.onRequestFailed(new HttpNetException(new Exception()));
				} catch (Exception e) {
				}
			}
			return;
		}
		LiteHttpClient httpClient = LiteHttpClient.a(context);
		HttpAsyncExcutor asyncExcutor = new HttpAsyncExcutor();
		Request request = new Request(url);
		request.a(HttpMethod.Get);
		// The first overload of a receives the parsed UserJsonTO on success and the second
		// receives the HttpException on failure; any exception thrown by the callback in either is
		// swallowed, so it never reaches the executor.
		asyncExcutor.a(httpClient, request, new HttpModelHandler<UserJsonTO>() {
            @Override
            protected void a(UserJsonTO user, Response response) {
            	try {
            		callback.notifyData(user);
				} catch (Exception e) {
				}
            }
            @Override
            protected void a(HttpException e, Response res) {
            	try {
            		callback.onRequestFailed(e);
				} catch (Exception e2) {
				}
            }
		});
	}

	/**
	 * Shared by getMyHome and getOtherHome, so both report through onHomeLoaded and onHomeFailed.
	 * Offline, onHomeFailed gets a bare Exception immediately; otherwise an async GET is issued
	 * and its body parsed into UserHomeJsonTO.
	 */
	private void fetchHome(String url, Context context, final HomeCallback callback) {
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (null != callback) {
				try {
					callback.onHomeFailed(new Exception());
				} catch (Exception e) {
				}
			}
			return;
		}
		LiteHttpClient httpClient = LiteHttpClient.a(context);
		HttpAsyncExcutor asyncExcutor = new HttpAsyncExcutor();
		Request request = new Request(url);
		request.a(HttpMethod.Get);
		// Callback exceptions are caught in both overloads, so a faulty HomeCallback cannot break
		// the executor's delivery.
		asyncExcutor.a(httpClient, request, new HttpModelHandler<UserHomeJsonTO>() {
            @Override
            protected void a(UserHomeJsonTO t, Response response) {
            	try {
            		callback.onHomeLoaded(t);
				} catch (Exception e) {
				}
            }
            @Override
            protected void a(HttpException e, Response res) {
            	try {
            		callback.onHomeFailed(e);
				} catch (Exception e2) {
				}
            }
		});
	}
}
