/*
 * Thin subclass of MangaListAdapter whose rows, binding and removal handling all come from the
 * parent; the constructor passes its list and activity straight through.
 */
package com.evrivex.manga.intlnew.business.module.favorites.adapter;

import android.support.v4.app.FragmentActivity;

import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;

import java.util.List;

/**
 * List of favourite books as the favourites fragments use it: MangaListAdapter with the listener
 * (told when a book is removed from the favourites) set through setListener.
 */
public class FavoritesMangaListAdapter extends MangaListAdapter {

	public FavoritesMangaListAdapter(List<BookTO> books, FragmentActivity activity) {
		super(books, activity);
	}

	/**
	 * Only forwards to setFavoritesListener, so the parent's handling of the listener applies
	 * unchanged.
	 */
	public void setListener(ChangeListener listener) {
		setFavoritesListener(listener);
	}
}
