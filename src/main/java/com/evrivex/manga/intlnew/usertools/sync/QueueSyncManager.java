/*
 * Queues favorite add, favorite remove and read-record actions for a logged-in user in a local
 * table, and sends them to the server from two background loops. enqueue saves one DataQueueEntity
 * and calls startSync, which starts the favorites loop and the read-record loop unless that loop's
 * running flag is already set. On each pass, when the network is available, a loop loads one
 * entity of its queue type, sends it, and deletes it only if the send succeeds, so a failed entry
 * is retried on a later pass. stopSync sets stop flags that each loop checks before its next pass.
 * The running and stop flags are plain static fields shared by the caller's thread and both loops.
 */
package com.evrivex.manga.intlnew.usertools.sync;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.FavoritesSync;
import com.evrivex.manga.intlnew.usertools.account.ReadRecordSync;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.dao.DataQueueDao;
import com.evrivex.manga.intlnew.usertools.common.entity.DataQueueEntity;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;

import java.util.Date;
import java.util.List;

/**
 * 同步队列管理：
 * <li>目前支持批量同步的类型包括收藏、阅读记录；
 * <p/>
 * 队列数据包括用户的收藏操作（添加和删除收藏）和阅读记录。如果用户是游客，收藏和阅读记录都不会加入队列
 */
public class QueueSyncManager {
    /**
     * The running flags are set true by each loop thread itself at the start of a pass, not by
     * startSync, and cleared only after the loop exits.
     */
    private static boolean loadRunning = false;
    private static boolean readRunning = false;
    private static boolean syncStopped = false;
    private static boolean readStopped = false;

    /**
     * 收藏数据加入队列
     */
    public static void addFavorite(Context context, SQLiteOpenHelper helper, String comic_id, String comic_type) {
        // The queue type "FA" groups favorite actions; the last argument, "fa" or "unfa", is
        // stored as the action type and picks the server call in syncFavorite.
        enqueue(context, helper, comic_id, comic_type, "FA", "fa");
    }

    /**
     * 取消收藏数据加入队列
     */
    public static void removeFavorite(Context context, SQLiteOpenHelper helper, String comic_id, String comic_type) {
        enqueue(context, helper, comic_id, comic_type, "FA", "unfa");
    }

    /**
     * 阅读记录加入队列，只有已收藏的书才会加入
     */
    public static void addReadRecord(Context context, SQLiteOpenHelper helper, String comic_id_cache, String comic_type,
                                     String chapter_id_cache) {
        FavoritesManager favoritesManager = new FavoritesManagerImpl(context);
        // A read record is queued only if this book is on the local favorites shelf; otherwise
        // nothing is saved and no sync starts.
        List<BookTO> books = favoritesManager.findBooks(comic_type, comic_id_cache, BookTO.ShelfType.favorites);
        if (books != null && books.size() > 0) {
            // For "RH" entries the action-type column holds the chapter id, not an action name.
            enqueue(context, helper, comic_id_cache, comic_type, "RH", chapter_id_cache);
        }
    }

    /**
     * 登录用户的数据加入队列并开启同步
     *
     * @param extraDataType 队列动作类型，同步阅读记录的时候用做chapterID
     */
    private static void enqueue(Context context, SQLiteOpenHelper helper, String dataId, String dataType, String queueType,
                                String extraDataType) {
        LoginParam loginParam = UserApi.getCachedUserSession(context);
        // A guest (no cached session) returns here, so nothing is queued and no sync starts.
        if (loginParam == null) {
            return;
        }
        DataQueueDao dataQueueDao = new DataQueueDao(helper);

        DataQueueEntity dataQueueEntity = new DataQueueEntity();
        dataQueueEntity.setActionType(extraDataType);
        // The creation time is stored as a 14-digit string in year-to-second order, so a text sort
        // of this column matches time order.
        dataQueueEntity.setCreateDt(DateFormatter.format(new Date(), "yyyyMMddHHmmss"));
        dataQueueEntity.setDataId(dataId);
        dataQueueEntity.setDataType(dataType);
        dataQueueEntity.setQueueType(queueType);
        dataQueueDao.save(dataQueueEntity);

        QueueSyncManager.startSync(context);
    }

    /**
     * 开启队列数据同步。添加队列时调用
     */
    public static void startSync(Context context) {
        // Any exception from starting the loops is caught and dropped, so enqueue does not fail
        // when starting a sync fails.
        try {
            // 如果没有在遍历，则重新遍历
            if (!loadRunning) {
                // The stop flag is cleared before the loop starts; otherwise a loop started after
                // stopSync would exit before its first pass.
                syncStopped = false;
                startFavoriteSync(context);
            }

            if (!readRunning) {
                readStopped = false;
                startReadSync(context);
            }
        } catch (Exception e) {

        }

    }

    /**
     * 主动停止数据同步
     */
    public static void stopSync() {
        syncStopped = true;
        readStopped = true;
    }

    private static void startFavoriteSync(final Context context) {
        final FavoritesManager favoritesManager = new FavoritesManagerImpl(context);
        // The session is read once, when the loop starts; if it is null, syncFavorite returns
        // false on every pass and the loop just keeps sleeping.
        final LoginParam loginParam = UserApi.getCachedUserSession(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!syncStopped) {
                    // Each pass opens a fresh database helper and DAO for this background thread.
                    MangaDatabase helper = new MangaDatabase(context, null);
                    DataQueueDao dataQueueDao = new DataQueueDao(helper);

                    loadRunning = true;
                    if (NetworkChecker.isNetworkAvailable(context)) {
                        syncFavorite(dataQueueDao, favoritesManager, loginParam, context);
                    }

                    try {
                        // The six-second pause also follows each successful send, so each queue
                        // sends at most one entry per pass: ten queued favorites need at least
                        // about a minute.
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        Logger.error(e.getMessage(), e);
                    }
                }
                loadRunning = false;
            }
        }).start();
    }

    private static void startReadSync(final Context context) {
        final LoginParam loginParam = UserApi.getCachedUserSession(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!readStopped) {
                    MangaDatabase helper = new MangaDatabase(context, null);
                    DataQueueDao dataQueueDao = new DataQueueDao(helper);

                    readRunning = true;
                    if (NetworkChecker.isNetworkAvailable(context)) {
                        syncReadRecord(dataQueueDao, loginParam, context);
                    }

                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                    }
                }
                readRunning = false;
            }
        }).start();
    }

    /**
     * 同步一条收藏队列数据，成功时将其移出队列
     */
    private static synchronized boolean syncFavorite(DataQueueDao dataQueueDao,
                                                     FavoritesManager favoritesManager, LoginParam loginParam, Context context) {
        if (loginParam == null) {
            return false;
        }

        DataQueueEntity entity = dataQueueDao.loadByQueueType("FA");
        if (entity != null) {
            String dataType = entity.getDataType();
            String dataIdCache = entity.getDataId();
            String actionType = entity.getActionType();
            boolean success = false;
            // "unfa" needs only the book's id and type for the server call. "fa" looks the book up
            // on the local favorites shelf; if it is no longer there, the entry counts as done and
            // is deleted without a call. Any other action type leaves success false, so the entry
            // stays queued.
            if ("unfa".equals(actionType)) {
                BookTO book = new BookTO();
                book.setBookID(dataIdCache);
                book.setType(dataType);
                success = FavoritesSync.unfavorite(context, book, loginParam);
            } else if ("fa".equals(actionType)) {
                List<BookTO> books = favoritesManager.findBooks(dataType, dataIdCache, BookTO.ShelfType.favorites);
                if (books != null && books.size() > 0) {
                    success = FavoritesSync.favorite(context, books.get(0), loginParam);
                } else {
                    success = true;
                }
            }

            // When a send fails the entity is kept in the table and can be loaded again on a later
            // pass.
            if (success) {
                dataQueueDao.deleteById(entity.getId());
                return true;
            }
        }
        return false;
    }

    private static synchronized boolean syncReadRecord(DataQueueDao dataQueueDao,
                                                       LoginParam loginParam, Context context) {
        if (loginParam == null) {
            return false;
        }

        DataQueueEntity entity = dataQueueDao.loadByQueueType("RH");
        if (entity != null) {
            String dataType = entity.getDataType();
            String dataID = entity.getDataId();
            String chapterID = entity.getActionType();

            ReadBookChapter readBookChapter = new ReadBookChapter();
            readBookChapter.setBookID(dataID);
            readBookChapter.setChapterID(chapterID);
            readBookChapter.setBookType(dataType);

            // The read record is deleted from the queue only after ReadRecordSync reports success;
            // on failure it stays and can be retried on a later pass.
            if (ReadRecordSync.saveReadRecord(context, readBookChapter, loginParam)) {
                dataQueueDao.deleteById(entity.getId());
                return true;
            }
        }
        return false;
    }
}
