/*
 * Reads one type of favourites from the favourites module's store and orders them by the chosen
 * option. The added order is done by the database query itself; the other two orders are sorted in
 * memory after loading.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Favourites of one type, sorted by the option saved under PrefKeys.KEY_FAVORITES_SORT (an
 * R.string id): A-Z by title, newest added first, or latest update first.
 */
public class FavoritesLoader {

	public static List<BookTO> queryFavoritesSorted(Context context, FavoritesManager store, String type, int sort) {
		// Only the added option gets an ORDER BY; any other id, unknown ones included, is sorted
		// in memory below.
		String orderBy = sort == R.string.favorites_sort_added ? "ID desc" : null;
		List<BookTO> books = store.query(null, "MODULE_TYPE=? and TYPE=?",
				new String[] { BookTO.ShelfType.favorites, type }, null, null, orderBy, null);
		// A null result and the database-ordered list are both returned untouched.
		if (books == null || orderBy != null) {
			return books;
		}
		if (sort == R.string.favorites_sort_update) {
			Collections.sort(books, new Comparator<BookTO>() {
				@Override
				public int compare(BookTO a, BookTO b) {
					Date da = DateFormatter.parse(a.getWhen_updated());
					Date db = DateFormatter.parse(b.getWhen_updated());
					// Missing or unparseable update dates count as time 0, so those books end up
					// last.
					long ta = da == null ? 0 : da.getTime();
					long tb = db == null ? 0 : db.getTime();
					// The comparison is reversed for newest first: a at 100 and b at 200 gives 1,
					// which places b before a.
					return ta < tb ? 1 : (ta == tb ? 0 : -1);
				}
			});
		} else {
			Collections.sort(books, new Comparator<BookTO>() {
				@Override
				public int compare(BookTO a, BookTO b) {
					// A null title sorts as the empty string, so such books come first.
					String ta = a.getTitle() == null ? "" : a.getTitle();
					String tb = b.getTitle() == null ? "" : b.getTitle();
					return ta.compareToIgnoreCase(tb);
				}
			});
		}
		return books;
	}
}
