/*
 * Forwards a sorted favourites query to FavoritesLoader unchanged, taking the store as the
 * favourites module's FavoritesManager rather than this package's class of the same name.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;

import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;

import java.util.List;

public class FavoritesUtils {

	public static List<BookTO> queryFavoritesSorted(Context context, FavoritesManager store, String type, int sort) {
		return FavoritesLoader.queryFavoritesSorted(context, store, type, sort);
	}
}
