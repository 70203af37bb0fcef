/*
 * Subclass of MangaGridAdapter that only renames the listener hook. The constructor passes the
 * books and activity straight to the parent.
 */
package com.evrivex.manga.intlnew.business.module.favorites.adapter;

import android.support.v4.app.FragmentActivity;

import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;

import java.util.List;

/**
 * Grid of favourite books as the favourites fragments use it: MangaGridAdapter with the
 * listener set through setListener.
 */
public class FavoritesMangaGridAdapter extends MangaGridAdapter {

	public FavoritesMangaGridAdapter(List<BookTO> books, FragmentActivity activity) {
		super(books, activity);
	}

	/**
	 * This class keeps no listener itself and forwards it to setFavoritesListener.
	 */
	public void setListener(ChangeListener listener) {
		setFavoritesListener(listener);
	}
}
