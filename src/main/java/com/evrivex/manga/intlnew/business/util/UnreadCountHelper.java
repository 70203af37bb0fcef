/*
 * Reads a count from the unread preference file under the key type_bookId, so "x" and 12 give
 * "x_12". Books never counted give 0.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;

/**
 * Unread chapter count of a favourite book, as last counted by FavoritesManager.collectUnreadBooks.
 */
public class UnreadCountHelper {

	public static Integer getUnreadCount(Context context, String type, Integer bookId) {
		return (Integer) SharedPrefs.getPreference(context, FavoritesManager.UNREAD_PREF_NAME,
				type + "_" + bookId, 0);
	}
}
