/*
 * Computes and stores unread-chapter counts for favourite books and keeps the preferences the
 * update notifier reads between checks. collectUnreadBooks loads the favourites, fetches each
 * book's chapter list from the server, compares it with the locally recorded read chapters through
 * countUnread, and writes each count to the favoritesUnread preferences. The total goes into the
 * static lastTotalUnread. The remaining methods save and load the notified chapters per type, the
 * hour of the last check and its time.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.text.TextUtils;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Unread updates of the favourite books, for the drawer badge, the shelf badges and the update
 * notification. A book's unread count is the number of chapters the server lists before
 * (newer than) the latest chapter read; a book never read counts 0.
 */
public class FavoritesManager {

	/**
	 * Keys inside it are "<type>_<id>" of the BookTO, e.g. type T and id 7 give "T_7".
	 */
	static final String UNREAD_PREF_NAME = "favoritesUnread";
	/**
	 * The type is appended to this prefix, giving one JSON map per type in the default
	 * preferences.
	 */
	private static final String NOTIFIED_KEY = "notifiedChapters_";
	private static final String NOTIFY_HOUR_KEY = "notifyHour";
	private static final String NOTIFY_TIME_KEY = "notifyTime";
	private static final String BOOK_URL = "http://api.comicreader.example/mangaapi/android/common/book/";

	/** Sum of the unread counts found by the last check. */
	public static int lastTotalUnread = 0;

	/**
	 * Fetches every favourite book of the given types, stores each unread count and adds the books
	 * with unread chapters to books. False when a book could not be fetched.
	 */
	public static boolean collectUnreadBooks(Context context, List<BookTO> books, String[] types) {
		List<BookTO> favorites = new FavoritesManagerImpl(context).getAllBooks();
		// A null list returns true without touching lastTotalUnread or any stored count.
		if (favorites == null) {
			return true;
		}
		ReadBookChapterDao readDao = new ReadBookChapterDao(new MangaDatabase(context, null));
		List<String> typeList = Arrays.asList(types);
		boolean success = true;
		int total = 0;
		for (BookTO book : favorites) {
			// Books of other types are not fetched, and their stored counts stay as they were.
			if (!typeList.contains(book.getType())) {
				continue;
			}
			JsonTO info = HttpJson.parseJson(HttpJson.getText(BOOK_URL + book.getType() + "/" + book.getBookID()),
					JsonTO.class);
			// A failed fetch marks the run as failed but the loop goes on; that book keeps its
			// previously stored count and adds nothing to the total.
			if (info == null || info.getChild() == null) {
				success = false;
				continue;
			}
			int unread = countUnread(info.getChild(), readDao.findChapters(book.getBookID(), book.getType()));
			// Counts of 0 are stored too, so a book that has been read up to date gets its old
			// count replaced.
			SharedPrefs.putPreference(context, UNREAD_PREF_NAME, book.getType() + "_" + book.getId(), unread);
			if (unread > 0) {
				books.add(book);
				total += unread;
			}
		}
		lastTotalUnread = total;
		return success;
	}

	private static int countUnread(List<JsonTO> chapters, List<ReadBookChapter> read) {
		if (read == null || read.isEmpty()) {
			return 0;
		}
		// The server lists the newest chapter first.
		for (int i = 0; i < chapters.size(); i++) {
			String chapterId = String.valueOf(chapters.get(i).getId());
			for (ReadBookChapter chapter : read) {
				if (chapterId.equals(chapter.getChapterID())) {
					// i is the number of chapters listed before the first one read, e.g. the list
					// [c12, c11, c10] with c11 read gives 1; when none of the read chapters
					// appears in the list, 0 is returned below.
					return i;
				}
			}
		}
		return 0;
	}

	public static Map<String, String> loadNotifiedChapters(Context context, String type) {
		String json = (String) SharedPrefs.getDefaultPreference(context, NOTIFIED_KEY + type, "");
		// An empty value means nothing was saved for this type and gives null rather than an empty
		// map.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns each value into text, so non-string values come back as strings.
				map.put(key, object.optString(key));
			}
		} catch (Exception e) {
			// Malformed JSON also gives null, the same as no saved data.
			return null;
		}
		return map;
	}

	public static void saveNotifiedChapters(Context context, String type, Map<String, String> chapters) {
		// new JSONObject(map) writes the whole map as one JSON object, the form
		// loadNotifiedChapters reads back.
		SharedPrefs.putDefaultPreference(context, NOTIFIED_KEY + type, new JSONObject(chapters).toString());
	}

	/** Hour of the day of the last check, or null when none was saved. */
	public static Integer loadNotifyHour(Context context) {
		// -1 marks that no hour was saved; the cast expects the stored value to be an Integer.
		int hour = (Integer) SharedPrefs.getDefaultPreference(context, NOTIFY_HOUR_KEY, -1);
		return hour < 0 ? null : hour;
	}

	public static void saveNotifyHour(Context context, int hour) {
		SharedPrefs.putDefaultPreference(context, NOTIFY_HOUR_KEY, hour);
	}

	/** Records the time of the update check. */
	public static void updateNotifyState(Context context) {
		SharedPrefs.putDefaultPreference(context, NOTIFY_TIME_KEY, System.currentTimeMillis());
	}
}
