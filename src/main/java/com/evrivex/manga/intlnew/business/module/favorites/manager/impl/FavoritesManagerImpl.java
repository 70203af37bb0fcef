/*
 * Keeps the local favorites shelf in step with a remote user record, and passes basic book storage
 * through to a SQLite-backed store. syncWithCallback runs syncBooks on a new thread and, when
 * asked, runs removeMissing afterwards. Both build a map of local favorites keyed by book ID, type
 * and module type, and compare it with keys built the same way from the remote child entries.
 * syncBooks sorts each remote entry into batches for insertion, community insertion, timestamp
 * update, upload or image refresh, then applies the batches in that order. The callback is kept in
 * a shared field and invoked on the main looper through the handler.
 */
package com.evrivex.manga.intlnew.business.module.favorites.manager.impl;

import android.content.Context;
import android.os.Handler;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.storage.BookStore;
import com.evrivex.manga.intlnew.business.module.favorites.storage.sqlite.SqliteBookStore;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO.ShelfType;
import com.evrivex.manga.intlnew.business.module.favorites.tracker.FavoritesTracker;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.usertools.account.FavoritesSync;
import com.evrivex.manga.intlnew.usertools.common.dao.DataQueueDao;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesManagerImpl implements FavoritesManager{
	/**
	 * Store that backs the book reads and writes below.
	 */
	private BookStore store;
	private Context context;
	/**
	 * Bound to the main looper so the sync callback runs on the main thread, even though syncing
	 * happens on a worker thread.
	 */
	private Handler handler;
	/**
	 * Set by each syncWithCallback call, including to null from syncInBackground, and read on the
	 * worker thread when books were inserted.
	 */
	private SyncCallback listener;
	
	public FavoritesManagerImpl(Context context){
		store = new SqliteBookStore(context);
		this.context = context;
		handler = new Handler(this.context.getMainLooper());
	}
	
	@Override
	public int insert(BookTO bookTO) {
		return store.insert(bookTO);
	}
	
	public List<BookTO> getAllBooks(){
		// Returns only rows whose MODULE_TYPE is the favorites shelf type, with no grouping,
		// ordering or limit.
		return store.query(null, "MODULE_TYPE"+"=?", new String[]{ShelfType.favorites}, null, null, null, null);
	}

	@Override
	public void delete(int id) {
		store.deleteById(id);
	}
	
	@Override
	public void deleteBook(String moduleType, String type, String bookID) {
		// All three values must match for a row to be removed, so a book on another shelf with the
		// same ID and type is kept.
		String whereClause = "MODULE_TYPE=? and TYPE=? and BOOK_ID=?";
		String[] whereArgs = new String[]{moduleType,type,bookID};
		store.deleteWhere(whereClause, whereArgs);
	}

	@Override
	public List<BookTO> query(String[] columns, String selection, String[] selectionArgs, String groupBy,String having, String orderBy, String limit) {
		return store.query(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	@Override
	public List<BookTO> findBooks(String type, String bookID, String moduleType) {
		return store.query(null, "TYPE=? and BOOK_ID=? and MODULE_TYPE=?", new String[]{type,bookID,moduleType}, null, null, null, null);
	}

	@Override
	public void update(BookTO book) {
		store.insert(book);
	}
	
	public void insertBooks(List<UserJsonTO> temp) {
		store.insertBooks(temp);
	}

	public void updateUpdateTime(List<UserJsonTO> temp) {
		store.updateUpdateTime(temp);
	}

	//Favorite books in the local database keyed by bookKey, fanwork and image entries left out
	public Map<String, BookTO> getBookMap(){
		List<BookTO> books = getAllBooks();
		// Returns null rather than an empty map when there are no favorites; if every row is a
		// fanwork or image entry, an empty map comes back instead.
		if(books != null && !books.isEmpty()){
			Map<String, BookTO> map = new HashMap<String, BookTO>();
			for(BookTO book : books){
				String type = book.getType();
				if(AppConfig.fanworkType.equalsIgnoreCase(type) || AppConfig.imageType.equalsIgnoreCase(type)){
					continue;
				}
				// A later book with the same key replaces an earlier one, so duplicate rows
				// collapse to one entry.
				map.put(bookKey(book), book);
			}
			return map;
		}
		return null;
	}
	
	public String bookKey(BookTO book){
		// Plain concatenation with no separator, e.g. ID 12 and type comic give 12comic followed
		// by the module type; it must build the same string as remoteKey for matching to work.
		return book != null ? (book.getBookID() + book.getType() + book.getModuleType()) : "";
	}
	
	public String remoteKey(UserJsonTO child){
		// Mirrors bookKey but always uses the favorites shelf type as module type; a null entry
		// gives an empty string, which removeMissing skips.
		return child != null ? child.getBookId() + child.getBookType() + ShelfType.favorites : "";
	}
	
	public void syncWithCallback(final UserJsonTO user, SyncCallback callback, final boolean sync){
		// Stored before the thread starts, so syncBooks sees this call's callback.
		this.listener = callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncBooks(user);
				// removeMissing runs after syncBooks on the same thread, so it reads the shelf
				// after this round's inserts.
				if(sync){
					removeMissing(user);
				}
			}
		}).start();
	}
	
	public void syncInBackground(final UserJsonTO user, final boolean sync){
		// Clears any earlier callback, so no change notification is posted for this run.
		syncWithCallback(user, null, sync);
	}
	
	/**
	 * Collects local favorites whose key appears in no remote child entry and hands them to
	 * FavoritesSync. If the user or its children are null or empty, every local favorite counts as
	 * missing; nothing happens when the local map is null or empty.
	 */
	public void removeMissing(UserJsonTO user){
		List<BookTO> missing = new ArrayList<BookTO>();
		Map<String, BookTO> books = getBookMap();
		if(books != null && !books.isEmpty()){
			List<String> ids = new ArrayList<String>();
			if(user != null && user.getChild() != null && !user.getChild().isEmpty()){
				for(UserJsonTO child : user.getChild()){
					String remoteKey = remoteKey(child);
					if(remoteKey != null && !"".equals(remoteKey)){
						ids.add(remoteKey);
					}
				}
			}
			Set<String> keys = books.keySet();
			for(String key : keys){
				// Fanwork and image rows never reach this check, because getBookMap leaves them
				// out.
				if(!ids.contains(key)){
					missing.add(books.get(key));
				}
			}
			if(!missing.isEmpty()){
				FavoritesSync.syncBooks(context, missing);
			}
		}
	}

	/**
	 * Does nothing when the user or its child list is null or empty; the tracker also runs only
	 * when there are remote entries.
	 */
	private void syncBooks(UserJsonTO user){
		if(user != null){
			List<UserJsonTO> remotes = user.getChild();
			if(remotes != null && !remotes.isEmpty()){
				// Consulted only for remote books missing locally, to skip those that already have
				// a queue entry for the same ID and type.
				DataQueueDao queueDao = new DataQueueDao(new MangaDatabase(context,null));
				Map<String, BookTO> map = getBookMap();
				List<UserJsonTO> insert = new ArrayList<UserJsonTO>();
				List<UserJsonTO> addChapter = new ArrayList<UserJsonTO>();
				List<UserJsonTO> update = new ArrayList<UserJsonTO>();
				List<BookTO> synchronize = new ArrayList<BookTO>();
				List<UserJsonTO> imageUrl = new ArrayList<UserJsonTO>();
				for(UserJsonTO remote : remotes){
					String type = remote.getBookType();
					//Fanwork and imageBook won't be sync
					if(AppConfig.fanworkType.equalsIgnoreCase(type) || AppConfig.imageType.equalsIgnoreCase(type)){
						continue;
					}
					boolean isCommunity = false;
					if(AppConfig.communityType.equalsIgnoreCase(type)){
						isCommunity = true;
					}
					String key = remoteKey(remote);
					// With no local favorites at all, every remaining remote entry is inserted
					// without consulting the queue.
					if(map == null || map.isEmpty()){
						if(isCommunity){
							addChapter.add(remote);
						}else{
							insert.add(remote);
						}
					}else if(!map.containsKey(key)){
						if(queueDao.findByDataIdAndType(remote.getBookId(), remote.getBookType()) == null){
							if(isCommunity){
								addChapter.add(remote);
							}else{
								insert.add(remote);
							}
						}
					}else{
						// Community books already stored are left untouched, including their image
						// URL.
						if(!isCommunity){
							BookTO local = map.get(key);
							String localUpdate = local.getWhen_updated();
							String remoteUpdate = remote.getUpdateTime();
							Date localDate = DateFormatter.parse(localUpdate);
							Date remoteDate = DateFormatter.parse(remoteUpdate);
							// If neither time parses, nothing happens. If only the local time
							// parses, the local book is sent up; if only the remote time parses,
							// it overwrites the local time. Example: local 10:00 and remote 11:00
							// put the entry in update, and equal times do nothing.
							if(localDate != null || remoteDate != null){
								if (remoteDate == null) {
									synchronize.add(local);
								}else if (localDate == null) {
									update.add(remote);
								}else{
									if(remoteDate.getTime() > localDate.getTime()){
										update.add(remote);
									}else if (remoteDate.getTime() < localDate.getTime()) {
										synchronize.add(local);
									}
								}
							}
							// Any stored non-community entry with a non-empty remote image URL
							// overwrites the local one, whatever the timestamps say.
							if(remote.getImageUrl() != null && !"".equals(remote.getImageUrl())){
								imageUrl.add(remote);
							}
						}
					}
				}
				// Batches are applied in this order, and each store call commits its own
				// transaction, so an exception in a later batch stops the rest but keeps earlier
				// batches written.
				if (!insert.isEmpty()) {
					insertBooks(insert);
				}
				if (!addChapter.isEmpty()) {
					store.insertWithChapters(addChapter);
				}
				if (!update.isEmpty()) {
					updateUpdateTime(update);
				}
				if (!synchronize.isEmpty()) {
					FavoritesSync.syncBooks(context, synchronize);
				}
				if(!imageUrl.isEmpty()){
					store.updateImageUrl(imageUrl);
				}
				// Only new non-community inserts trigger the callback; community inserts and
				// updates don't.
				if(!insert.isEmpty() && listener != null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onChanged();
						}
					});
				}
				FavoritesTracker.getInstance().track(context);
			}
		}
	}
	
	/**
	 * Callback posted to the main thread after a sync inserted books.
	 */
	public interface SyncCallback{
		void onChanged();
	}
}
