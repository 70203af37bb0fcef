package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;

import com.litesuits.http.exception.HttpClientException;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesSync {

	private static long lastSyncTime = 0; // throttles repeated syncs

	/**
	 * Sync the book list as favorite.
	 * @param context
	 * @param bookList Books to be sync.
	 * @return Return sync result, success or not.
	 */
	public static boolean syncBooks(Context context, List<BookTO> bookList) {
		LoginParam account = UserApi.getCachedUserSession(context);
		if (null == account) {
			return false;
		}
		String url = "http://u.api.example/usermanagerapi/usermanager/favorites/sys";
		String result = HttpJson.postJson(url, buildBookListJson(bookList, account.getEmail(), account.getToken()));
		
		return "1".equals(result);
	}

	/**
	 * Bookmark this book as favorite.
	 * @param context
	 * @param book The book to be favorite.
	 * @param account
	 * @return Return boolean sync result.
	 */
	public static boolean favorite(Context context, BookTO book, LoginParam account) {
		if (null == account) {
			return false;
		}
		String url = "http://u.api.example/usermanagerapi/usermanager/favorites/favorite";
		String result = HttpJson.postJson(url, buildFavoriteJson(book, account.getEmail(), account.getToken()));

		return "1".equals(result);
	}

	/**
	 * Unbookmark this book from favorites.
	 * @param context
	 * @param book The book to be unfavorite
	 * @param account
	 * @return Return boolean sync result.
	 */
	public static boolean unfavorite(Context context, BookTO book, LoginParam account) {
		if (null == account) {
			return false;
		}
		String url = "http://u.api.example/usermanagerapi/usermanager/favorites/unfavorite";
		String result = HttpJson.postJson(url, buildFavoriteJson(book, account.getEmail(), account.getToken()));

		return "1".equals(result);
	}

	/**
	 * Fetch favorites from server.
	 * @param context
	 */
	public static void syncFavorites(final Context context, final DataCallback callback) {
		final LoginParam account = UserApi.getCachedUserSession(context);
		if (null != account && (System.currentTimeMillis() - lastSyncTime > 30000)) {
			new Thread(new Runnable() {
	            @Override
	            public void run() {
	    			// build json data
	    			String jsonBody = buildAccountJson(account);
	    			try {
	    				UserJsonTO user = HttpJson.parseUserJson(HttpJson.postJson("http://u.api.example/usermanagerapi/usermanager/favorites/getByEmailNew", jsonBody));
	    				// No answer, or one that is not JSON, is a failure, not an empty list.
	    				if (null == user) {
	    					throw new IllegalStateException("no favorites answer");
	    				}
	    				callback.notifyData(user);
	    			} catch (Exception e) {
	    				callback.onRequestFailed(new HttpClientException(e));
	    			}
	            }
			}).start();
			
			lastSyncTime = System.currentTimeMillis();
		}
	}

	public static String buildBookListJson(List<BookTO> books, String email, String token) {
		JSONObject json = null;
		StringBuffer sbArray = new StringBuffer("{\"token\":" + JSONObject.quote(token) + ",\"email\":" + JSONObject.quote(email) + ",\"child\":[");

		int i = 0;
		for (BookTO book : books) {
			try {
				if (i > 0) {
					sbArray.append(",");
				}
				json = bookToJson(book);
				sbArray.append(json.toString());
				i++;
			} catch (JSONException e) {}
		}
		sbArray.append("]}");

		return sbArray.toString();
	}

	private static String buildAccountJson(LoginParam account) {
		JSONObject json = new JSONObject();
		try {
			json.accumulate("email", account.getEmail());
			json.accumulate("token", account.getToken());
		} catch (JSONException e) {}
		return json.toString();
	}

	private static String buildFavoriteJson(BookTO book, String email, String token) {
		JSONObject json = new JSONObject();
		try {
			json = bookToJson(book);
			json.accumulate("email", email);
			json.accumulate("token", token);
		} catch (JSONException e) {}
		return json.toString();
	}
	
	private static JSONObject bookToJson(BookTO book) throws JSONException {
		JSONObject bookJson = new JSONObject();
		bookJson.accumulate("bookId", book.getBookID());
		bookJson.accumulate("bookName", book.getTitle());
		bookJson.accumulate("bookType", book.getType());
		bookJson.accumulate("author", book.getAuthor());
		bookJson.accumulate("imageUrl", book.getImageUrl());
		bookJson.accumulate("lastCharpter", book.getLatestUpdatedChapter());
		bookJson.accumulate("createTime", book.getWhen_created());
		bookJson.accumulate("updateTime", book.getWhen_updated());
		return bookJson;
	}
}
