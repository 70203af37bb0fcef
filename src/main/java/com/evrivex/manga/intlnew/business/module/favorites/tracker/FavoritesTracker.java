/*
 * Keeps one process-wide instance whose running flag is checked and set under the instance's
 * monitor, so only one count thread exists at a time and track returns at once while one runs. The
 * thread clears the flag in finally, so a count that throws still lets the next call start.
 */
package com.evrivex.manga.intlnew.business.module.favorites.tracker;

import android.content.Context;

import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.util.FavoritesManager;

import java.util.ArrayList;

/**
 * Counts the unread updates of the favourite books in the background (see
 * FavoritesManager.collectUnreadBooks); one count runs at a time.
 */
public class FavoritesTracker {

	private static FavoritesTracker instance;
	private boolean running = false;

	public static synchronized FavoritesTracker getInstance() {
		if (instance == null) {
			instance = new FavoritesTracker();
		}
		return instance;
	}

	public void track(Context context) {
		// The thread keeps the application context, not the caller's, so an activity passed in is
		// not held beyond its life.
		final Context appContext = context.getApplicationContext();
		synchronized (this) {
			if (running) {
				return;
			}
			running = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FavoritesManager.collectUnreadBooks(appContext, new ArrayList<BookTO>(),
							new String[] { AppConfig.mangaType, AppConfig.originalType, AppConfig.fictionType });
				} catch (Exception e) {
				} finally {
					synchronized (FavoritesTracker.this) {
						running = false;
					}
				}
			}
		}).start();
	}

	/**
	 * Same as track: a refresh during a running count is dropped, not queued.
	 */
	public void refresh(Context context) {
		track(context);
	}
}
