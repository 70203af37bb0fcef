/*
 * Wraps the comment service. The read methods build GET URLs and pass them to requestJson, which
 * has the response parsed into a CommentJsonTO and forwarded to a CommentCallback. The write
 * methods go through sendRequest, which puts the cached session's email and token on a transfer
 * object, serializes it and posts it on a new thread, then hands the result back on the main
 * thread. The user's liked comments live in one file in the comments folder of app storage.
 * loadLikesOrFetch fills that file from the network only when it is absent, and addLike appends to
 * it locally.
 */
package com.evrivex.manga.intlnew.usertools.comment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentApi {
	/**
	 * Created lazily: getInstance builds the object on the first call and returns that same object
	 * on every later call.
	 */
	private static CommentApi instance;

	public static CommentApi getInstance() {
		if (instance == null)
			instance = new CommentApi();
		return instance;
	}

	/**
	 * The book name goes through encodeUrl so that spaces and reserved characters survive in the
	 * query string; language is appended as given.
	 */
	public void fetchComments(final Context context,String bookName, String language,
			final CommentCallback callback) {
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/comment/getComment?bookName="
				+ encodeUrl(bookName) + "&language=" + language;
		requestJson(url, context, callback);
	}


	/**
	 * Both values become path segments, so id 42 and page 2 produce a URL ending in
	 * getCommentReply/42/2.
	 */
	public void fetchReplies(
			final Context context,
			long commentDetailId,
			int page,
			final CommentCallback callback) {
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/comment/getCommentReply/"
				+ commentDetailId + "/" + page;

		requestJson(
				url,
				context, callback);
	}
	

	public void fetchCommentLikes(
			final Context context,
			long commentDetailId,
			final CommentCallback callback) {
		String url = "http://ccdn.comics.example/usermanagerapi/usermanager/comment/getCommentLike/"
				+ commentDetailId;
		requestJson(url, context, callback);
	}
	
	
	/**
	 * Same query as fetchComments with an extra page parameter appended.
	 */
	public void fetchCommentsByPage(final Context context,String bookName,
			String language, int page,final CommentCallback callback) {
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/comment/getComment?bookName="
				+ encodeUrl(bookName)
				+ "&language="
				+ language
				+ "&page="
				+ page;

		requestJson(url, context, callback);
	}
	
	/**
	 * Book name, language and page are path segments here rather than query parameters, so the
	 * encoded name sits between slashes.
	 */
	public void fetchHotComments(final Context context,String bookName,
			String language, int page,final CommentCallback callback) {
		String url = "http://ucdn.comics.example/usermanagerapi/usermanager/comment/getCommentHot/"
				+ encodeUrl(bookName) + "/" + language + "/" + page ;

		requestJson(url, context, callback);
	}
	
	public void fetchCommentDetail(Context context,long commentDetailId,CommentCallback callback) {
		String url="http://ccdn.comics.example/usermanagerapi/usermanager/comment/getCommentDetail/"+commentDetailId;
		requestJson(url, context, callback);
	}

	/**
	 * Shared GET path for every read method. When NetworkChecker reports no connection, the
	 * callback gets a bare Exception at once and no request is built.
	 */
	public void requestJson(String url,final Context context,
			final CommentCallback callback) {
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				try {
					// Exceptions thrown by the callback are swallowed, so a failing listener never
					// propagates out of requestJson.
					callback.onError(new Exception());
				} catch (Exception ignored) {
				}
			}
			return;
		}

		LiteHttpClient liteHttpClient = LiteHttpClient.a(context);
		HttpAsyncExcutor httpAsyncExcutor = new HttpAsyncExcutor();
		Request request = new Request(url);
		request.a(HttpMethod.Get);

		// Unlike the offline branch, these overrides do not test callback for null; a null
		// callback throws inside the try and the catch discards it.
		HttpModelHandler<CommentJsonTO> modelHandler = new HttpModelHandler<CommentJsonTO>() {
			@Override
			protected void a(CommentJsonTO resp, Response response) {
				try {
					callback.onSuccess(resp);
				} catch (Exception ignored) {
				}
			}

			@Override
			protected void a(HttpException e, Response response) {
				try {
					callback.onError(e);
				} catch (Exception ignored) {
				}
			}
		};
		httpAsyncExcutor.a(liteHttpClient, request, modelHandler);
	}

	/**
	 * Deletes the whole comments folder in app storage, like cache included; any exception during
	 * the delete is ignored.
	 */
	public void clearCache() {
		try {
			File commentsFolder = new File(BaseApplication.getInstance().getValidStoredValue(),"comments");
			FileUtils.deleteFile(commentsFolder.getPath());
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Fills the like cache without a listener.
	 */
	public void loadLikes(final Context context,final String email){
		loadLikesOrFetch(context,email,null);
	}

	/**
	 * Cache-first: with a session and an existing like file, the cached object goes to the
	 * callback synchronously and no request is made; otherwise the session email's likes are
	 * fetched.
	 */
	public void loadLikesOrFetch(final Context context,final String email, final CommentCallback callback) {
		final LoginParam loginParam = UserApi.getCachedUserSession(context);
		// Without a cached session nothing happens and the callback is never called.
		if(loginParam ==null) {
			return;
		}
		
		// Any existing like file short-circuits the network, so the file only changes when
		// saveCache rewrites it or clearCache removes it.
		CommentJsonTO resp=loadCache(context,"comments","commentLikeFile");
		if (resp != null) {
			try {
				if(callback != null){
					callback.onSuccess(resp);	
				}
			} catch (Exception ignored) {
			}
			return;
		}
		
		String url ="http://ccdn.comics.example/usermanagerapi/usermanager/comment/getUserAllCommentLike?email="
				+ encodeUrl(loginParam.getEmail());
		LiteHttpClient liteHttpClient = LiteHttpClient.a(context);
		HttpAsyncExcutor httpAsyncExcutor = new HttpAsyncExcutor();
		Request request = new Request(url);
		request.a(HttpMethod.Get);

		HttpModelHandler<CommentJsonTO> modelHandler = new HttpModelHandler<CommentJsonTO>() {
			@Override
			protected void a(CommentJsonTO resp, Response response) {
				// Saved before notifying, so getLikeCache and getLikedCommentIds already see the
				// fresh list when onSuccess runs.
				saveCache(context,"comments","commentLikeFile",resp);

				try {
					if(callback != null){
						callback.onSuccess(resp);	
					}
				} catch (Exception ignored) {
				}
			}

			@Override
			protected void a(HttpException e, Response response) {
				try {
					if(callback != null){
						callback.onError(e);	
					}
				} catch (Exception ignored) {
				}
			}
		};
		httpAsyncExcutor.a(liteHttpClient, request, modelHandler);

	}
	
	/**
	 * Flattens the cached like list into comment ids and skips children without an id. Returns an
	 * empty list, never null, when there is no session, no cache or no children.
	 */
	public List<Long>getLikedCommentIds(Context context){
		List<Long> ids=new ArrayList<Long>();
		
		CommentJsonTO resp=getLikeCache(context);
		if(resp != null && resp.getChild() !=null && resp.getChild().size()>0){
			List<CommentJsonTO>likeDetails=resp.getChild();
			for(CommentJsonTO likeDetail:likeDetails){
				if(likeDetail.getCommentDetailId() != null){
					ids.add(likeDetail.getCommentDetailId());
				}
			}
		}
		
		return ids;
	}
	
	/**
	 * Returns null whenever no session is cached, even if a like file is still on disk.
	 */
	public CommentJsonTO getLikeCache(Context context){
		final LoginParam loginParam = UserApi.getCachedUserSession(context);
		if(loginParam ==null) return null;
		return loadCache(context, "comments", "commentLikeFile");
	}

	/**
	 * Synchronized so that concurrent saves on this instance do not interleave. Because it starts
	 * with clearCache, every save wipes the entire comments folder, leaving only the newly written
	 * file.
	 */
	private synchronized void saveCache(final Context context, String folderName, String cacheFileName,
			final CommentJsonTO resp) {
		clearCache();

		File reportsFolder = new File(BaseApplication.getInstance().getValidStoredValue(),folderName);
		// Needed because clearCache has just removed the folder.
		if (!reportsFolder.exists() || !reportsFolder.isDirectory())
			reportsFolder.mkdirs();

		File file = new File(reportsFolder, cacheFileName);

		BookInfoStore.saveBookInfoFile(resp, file);
	}
	
	/**
	 * Returns null when readObject yields null; a stored object of any other type fails the cast
	 * with a ClassCastException.
	 */
	private CommentJsonTO loadCache(final Context context, String folderName, String cacheFileName) {
		File reportsFolder = new File(BaseApplication.getInstance().getValidStoredValue(),folderName);
		File file = new File(reportsFolder, cacheFileName);
		Object o = BookInfoStore.readObject(file);
		return o != null ? (CommentJsonTO) o : null;
	}

	public void addComment(final Context context, String commentDetail,
			String bookName, String language,
			final CommentCallback callback) {

		// Only book, language and text are set here; sendRequest adds email and token.
		CommentJsonTO commentTO = new CommentJsonTO();
		commentTO.setBookName(bookName);
		commentTO.setLanguage(language);
		commentTO.setCommentDetail(commentDetail);

		sendRequest(context,commentTO, callback,"https://u.comics.example/usermanagerapi/usermanager/comment/addComment");
	}
	
	public void addReply(final Context context,String bookName,
			String language,String replyDetail, Long commentDetailId,String replyAit,
			final CommentCallback callback){
		
		// The reply carries the parent comment id plus replyAit, which toJson sends under the key
		// of the same name.
		CommentJsonTO replyTO=new CommentJsonTO();
		replyTO.setCommentDetailId(commentDetailId);
		replyTO.setBookName(bookName);
		replyTO.setLanguage(language);
		replyTO.setReplyDetail(replyDetail);
		replyTO.setReplyAit(replyAit);
		
		sendRequest(context,replyTO, callback,"https://u.comics.example/usermanagerapi/usermanager/comment/addReply");
	}
	
	public void addLike(final Context context, String bookName,
			String language, Long commentDetailId,
			final CommentCallback callback) {

		CommentJsonTO likeTO = new CommentJsonTO();
		likeTO.setBookName(bookName);
		likeTO.setLanguage(language);
		likeTO.setCommentDetailId(commentDetailId);

		// The request is started and the local cache is updated right away, without waiting for
		// the server's answer.
		sendRequest(context,likeTO, callback,"https://u.comics.example/usermanagerapi/usermanager/comment/addLike");
		//save Likes to local file
		CommentJsonTO likeResp=getLikeCache(context);
		// getLikeCache returns null without a session, so in that case a new object holding only
		// this id replaces any existing file.
		if(likeResp == null){
			likeResp=new CommentJsonTO();
		}
		List<CommentJsonTO> likeDetails = likeResp.getChild();
		if (likeDetails == null){
			likeDetails = new ArrayList<CommentJsonTO>();
		}
		CommentJsonTO child= new CommentJsonTO();
		child.setCommentDetailId(commentDetailId);
		// Ids are not deduplicated: liking the same comment twice stores it twice, and
		// getLikedCommentIds returns it twice.
		likeDetails.add(child);
		likeResp.setChild(likeDetails);
		saveCache(context, "comments", "commentLikeFile", likeResp);
	}
	
	/**
	 * Checks the network first, then the session, and each failure reports a bare Exception
	 * synchronously. Unlike in requestJson, a throwing callback here propagates to the caller.
	 */
	private void sendRequest(final Context context,CommentJsonTO jsonTO,final CommentCallback callback,String url){
		if (!NetworkChecker.isNetworkAvailable(context)) {
			if (callback != null) {
				callback.onError(new Exception());
			}
			return;
		}

		final LoginParam loginParam = UserApi
				.getCachedUserSession(context);
		if(loginParam ==null){
			if (callback != null) {
				callback.onError(new Exception());
			}
			return;
		}

		// Writes the credentials into the caller's transfer object itself.
		jsonTO.setEmail(loginParam.getEmail());
		jsonTO.setToken(loginParam.getToken());
		String jsonString = toJson(jsonTO);

		// One new thread per call; RequestTask posts the result back to the main looper.
		Thread thread = new Thread(new RequestTask(callback,url,jsonString));
		thread.start();

	}


	/**
	 * On a JSONException the error is logged, and the keys added before the failure are still
	 * serialized.
	 */
	private static String toJson(CommentJsonTO commentTO) {
		JSONObject json = new JSONObject();
		try {
			json.accumulate("token", commentTO.getToken());
			json.accumulate("email", commentTO.getEmail());
			json.accumulate("bookName", commentTO.getBookName());
			json.accumulate("language", commentTO.getLanguage());
			json.accumulate("commentDetail", commentTO.getCommentDetail());
			json.accumulate("replyDetail", commentTO.getReplyDetail() );
			json.accumulate("commentDetailId", commentTO.getCommentDetailId());
			json.accumulate("replyAit", commentTO.getReplyAit());
		} catch (JSONException e) {
			Logger.error(e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * URLEncoder turns spaces into plus signs, so "One Piece" becomes "One+Piece". If UTF-8 is
	 * reported unsupported, the raw name is returned.
	 */
	private String encodeUrl(String bookName) {
		try {
			bookName = URLEncoder.encode(bookName, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return bookName;
	}

	
	/**
	 * Inner class holding one POST: the body is JSON from toJson, and the url is the endpoint.
	 */
	class RequestTask implements Runnable{
		private String body;
		private String url;
		private CommentCallback callback; 
		
		public RequestTask(CommentCallback callback,String url,String body){
			this.callback=callback;
			this.url = url;
			this.body = body;
		}
		
		/**
		 * Posts the stored body to the stored url through HttpJson.postJson and returns the raw
		 * response text.
		 */
		protected String fetchBody(String... strings) {
			return HttpJson.postJson(url, body);
		}

		/**
		 * A body that HttpJson.parseJson turns into null is reported through onError with a bare
		 * Exception. With no callback the body is dropped.
		 */
		protected void dispatchResult(String rawBody) {
			if (callback != null) {
				CommentJsonTO response = HttpJson.parseJson(rawBody,
						CommentJsonTO.class);
				if (response != null) {
					callback.onSuccess(response);
				} else {
					callback.onError(new Exception());
				}
			}
		}
		
		@Override
		public void run() {
			// The callbacks touch the screen, so the result is handed over on the main thread.
			final String rawBody = fetchBody();
			// The network call runs on the worker thread before the post; only dispatchResult,
			// including JSON parsing, runs on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					dispatchResult(rawBody);
				}
			});
		}
		
	}
}
