/*
 * Inherits everything, including setListener, from FavoritesMangaListAdapter; the constructor only
 * forwards the book list and activity, so the list behaves the same as its parent.
 */
package com.evrivex.manga.intlnew.business.module.favorites.adapter;

import android.support.v4.app.FragmentActivity;

import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;

import java.util.List;

/**
 * List of the favourite original manga; laid out like the manga favourites list.
 */
public class FavoritesMangaListAltAdapter extends FavoritesMangaListAdapter {

	public FavoritesMangaListAltAdapter(List<BookTO> books, FragmentActivity activity) {
		super(books, activity);
	}
}
