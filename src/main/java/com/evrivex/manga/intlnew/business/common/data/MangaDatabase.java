/*
 * Opens the SQLite database file manga.db at schema version 7 through MigratingSQLiteHelper,
 * handing it the annotated entity classes it works with.
 */
package com.evrivex.manga.intlnew.business.common.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evrivex.manga.intlnew.business.cache.to.CacheTO;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.download.to.DownloadBookTo;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;
import com.evrivex.manga.intlnew.framework.database.helper.MigratingSQLiteHelper;
import com.evrivex.manga.intlnew.framework.database.entity.SearchHistoryEntity;
import com.evrivex.manga.intlnew.usertools.common.entity.DataQueueEntity;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;

/**
 * 数据库定义
 */

public class MangaDatabase extends MigratingSQLiteHelper {
    private static final Class<?>[] entityClasses = {
            BookTO.class,
            RecentTO.class,
            CacheTO.class,
            DownloadBookTo.class,
            AddedToDownloadTO.class,
            ReadBookChapter.class,
            DataQueueEntity.class,
            UserInfoEntity.class,
            SearchHistoryEntity.class
    };

    public MangaDatabase(Context context, SQLiteDatabase.CursorFactory factory) {
        // The caller's cursor factory is passed through unchanged; the file name and version
        // number are fixed here.
        super(context, "manga.db", factory, 7, entityClasses);
    }
}
