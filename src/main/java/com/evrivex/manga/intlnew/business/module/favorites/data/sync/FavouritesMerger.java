/*
 * Builds its own FavoritesManagerImpl from the given context and hands each merge request straight
 * to that manager's syncInBackground.
 */
package com.evrivex.manga.intlnew.business.module.favorites.data.sync;

import android.content.Context;

import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

/**
 * Merges the server's favourites into the local shelf. With isMerge the local favourites the
 * server lacks are also sent up.
 */
public class FavouritesMerger {

	private FavoritesManagerImpl manager;

	public FavouritesMerger(Context context) {
		manager = new FavoritesManagerImpl(context);
	}

	/**
	 * Returns without waiting for the sync; json and isMerge are passed to syncInBackground
	 * unchanged.
	 */
	public void merge(UserJsonTO json, boolean isMerge) {
		manager.syncInBackground(json, isMerge);
	}
}
