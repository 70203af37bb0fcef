/*
 * Stores which chapters of which book, keyed by book id, chapter id and book type, have been read,
 * in the ReadBookChapter table. recordChapter queues each read for sync through QueueSyncManager
 * and adds a local row only when no matching one exists, while syncChapters takes records from
 * elsewhere, notes the last chapter per book in a static map, drops those already stored and
 * inserts the rest in one transaction. Each query method opens and closes the database itself and
 * logs failures instead of throwing.
 */
package com.evrivex.manga.intlnew.business.module.manga.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.framework.database.dao.base.BaseDao;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;
import com.evrivex.manga.intlnew.usertools.sync.QueueSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadBookChapterDao extends BaseDao<ReadBookChapter> {

    public ReadBookChapterDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * 插入数据到数据库
     *
     * @param bookId    bookId
     * @param chapterId chapberId
     */
    public void recordChapter(Context context, String bookId, String chapterId, String bookType) {
        // The read is queued for sync on every call, even when the chapter already exists locally;
        // a local row is inserted only when findChapter returns null, which also happens after a
        // failed query.
        QueueSyncManager.addReadRecord(context, dbHelper, bookId, bookType, chapterId);
        ReadBookChapter readBookChapter = findChapter(bookId, chapterId, bookType);
        if (null == readBookChapter) {
            readBookChapter = new ReadBookChapter();
            readBookChapter.setBookID(bookId);
            readBookChapter.setChapterID(chapterId);
            readBookChapter.setBookType(bookType);
            insert(readBookChapter);
        }
    }

    public ReadBookChapter findChapter(String bookId, String chapterId, String bookType) {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        ReadBookChapter book = null;
        try {
            String[] args = new String[]{bookId, chapterId, bookType};
            database = dbHelper.getReadableDatabase();
            // Filters by book type but reads only three columns, so the returned object has no
            // book type set; null means no match or a logged error.
            cursor = database.rawQuery("select ID, BOOK_ID, CHAPTER_ID from ReadBookChapter "
                    + "where BOOK_ID=? and CHAPTER_ID=? and BOOK_TYPE=?", args);

            if (cursor.moveToNext()) {
                book = new ReadBookChapter();
                book.setId(cursor.getInt(0));
                book.setBookID(cursor.getString(1));
                book.setChapterID(cursor.getString(2));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return book;
    }

    public List<ReadBookChapter> getLatestFavoriteChapters() {
        Cursor cursor = null;
        SQLiteDatabase database = null;

        StringBuffer sqlBf = new StringBuffer();
        // For each BOOK_ID keeps the row with the highest ID, then limits to books stored in
        // TBL_BOOK with MODULE_TYPE 'favorites'. Grouping ignores BOOK_TYPE, so one BOOK_ID seen
        // under two types yields a single row.
        sqlBf.append("select * from ReadBookChapter ").append(" where ID in (select MAX(ID) rid from ReadBookChapter group by BOOK_ID) ").append(" and BOOK_ID in (select BOOK_ID rid from TBL_BOOK where MODULE_TYPE = 'favorites') ");
        List<ReadBookChapter> books = new ArrayList<ReadBookChapter>();
        try {
            database = dbHelper.getReadableDatabase();
            cursor = database.rawQuery(sqlBf.toString(), null);
            while (cursor.moveToNext()) {
                ReadBookChapter book = new ReadBookChapter();
                // Columns are found by name because the query selects every column.
                book.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                book.setBookID(cursor.getString(cursor.getColumnIndex("BOOK_ID")));
                book.setChapterID(cursor.getString(cursor.getColumnIndex("CHAPTER_ID")));
                book.setBookType(cursor.getString(cursor.getColumnIndex("BOOK_TYPE")));
                books.add(book);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return books;
    }

    /**
     * 查询所有已经阅读过的章节
     *
     * @param bookId BookId
     * @return List<ReadBookChapter> 已经阅读过的章节
     */
    public List<ReadBookChapter> findChapters(String bookId, String bookType) {
        List<ReadBookChapter> books = new ArrayList<ReadBookChapter>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            String[] args = {bookId, bookType};
            database = dbHelper.getReadableDatabase();
            // Rows come newest first by ID; as in findChapter the book type is not filled in, and
            // an error returns whatever rows were read before it.
            cursor = database.rawQuery("select ID ,BOOK_ID, CHAPTER_ID from ReadBookChapter where " +
                    "BOOK_ID=? and BOOK_TYPE=? order by ID desc", args);
            while (cursor.moveToNext()) {
                ReadBookChapter book = new ReadBookChapter();
                book.setId(cursor.getInt(0));
                book.setBookID(cursor.getString(1));
                book.setChapterID(cursor.getString(2));
                books.add(book);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return books;
    }

    public void insertChapters(List<UserJsonTO> chapters) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "insert into ReadBookChapter(BOOK_ID,CHAPTER_ID,BOOK_TYPE) values(?,?,?)";
        SQLiteStatement stat = db.compileStatement(sql);
        // All rows go in one transaction and reuse one compiled statement; each bindString call
        // overwrites the previous row's value, and null fields are stored as empty strings.
        db.beginTransaction();
        for (UserJsonTO to : chapters) {
            stat.bindString(1, to.getBookId() == null ? "" : to.getBookId());
            stat.bindString(2, to.getLastCharpter() == null ? "" : to.getLastCharpter());
            stat.bindString(3, to.getBookType() == null ? "" : to.getBookType());
            stat.executeInsert();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    private List<UserJsonTO> filterNewChapters(List<UserJsonTO> oriChapters) {
        List<UserJsonTO> filteredList = oriChapters;

        // findAll comes from BaseDao; with no local rows the incoming list itself is returned
        // unfiltered.
        List<ReadBookChapter> localChapters = findAll();
        if (localChapters == null || localChapters.isEmpty()) {
            return filteredList;
        }
        Map<String, ReadBookChapter> chaptersMap = new HashMap<String, ReadBookChapter>();
        for (ReadBookChapter chapter : localChapters) {
            // The key joins book id, chapter id and type with no separator, e.g. "12", "3",
            // "manga" gives "123manga"; an incoming record whose book id, last chapter and type
            // give the same string is dropped. Duplicates within the incoming list are kept.
            chaptersMap.put(chapter.getBookID() + chapter.getChapterID() + chapter.getBookType(), chapter);
        }
        filteredList = new ArrayList<UserJsonTO>();
        for (UserJsonTO chapter : oriChapters) {
            if (!chaptersMap.containsKey(chapter.getBookId() + chapter.getLastCharpter() + chapter.getBookType())) {
                filteredList.add(chapter);
            }
        }
        return filteredList;
    }

    // 存在该章节的会去重，不存在的才会插入到数据库中
    public static Map<String, String> lastChapterByKey = new HashMap<String, String>();

    public void syncChapters(List<UserJsonTO> oriChapters) {

        // The map is filled before filtering, so it records every incoming record, including ones
        // already stored locally.
        for (UserJsonTO userJsonTO : oriChapters) {
            String key = userJsonTO.getBookId() + "_" + userJsonTO.getBookType();
            lastChapterByKey.put(key, userJsonTO.getLastCharpter());
        }

        List<UserJsonTO> filteredList = filterNewChapters(oriChapters);
        insertChapters(filteredList);
    }
}
