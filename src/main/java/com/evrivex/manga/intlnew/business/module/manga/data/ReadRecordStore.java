/*
 * Builds a ReadBookChapterDao on the given database helper and passes both directions of the sync
 * straight through to it. saveRecords takes server records in, and getRecords hands out each
 * favorite book's latest chapter.
 */
package com.evrivex.manga.intlnew.business.module.manga.data;

import android.database.sqlite.SQLiteOpenHelper;

import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.util.List;

/**
 * The reading records kept in ReadBookChapter, as the account sync exchanges them with the server.
 */
public class ReadRecordStore {

    /**
     * This is the only state, and every call goes to it.
     */
    private ReadBookChapterDao dao;

    public ReadRecordStore(SQLiteOpenHelper dbHelper) {
        dao = new ReadBookChapterDao(dbHelper);
    }

    /**
     * Stores the records fetched from the server, skipping the chapters already stored.
     */
    public void saveRecords(List<UserJsonTO> records) {
        dao.syncChapters(records);
    }

    /**
     * The latest read chapter of each favorite book, the records uploaded to the server.
     */
    public List<ReadBookChapter> getRecords() {
        return dao.getLatestFavoriteChapters();
    }
}
