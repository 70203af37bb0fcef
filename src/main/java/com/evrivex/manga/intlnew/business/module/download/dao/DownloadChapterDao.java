/*
 * Stores and queries per-chapter download rows in the DownloadChapter table. Read methods append a
 * filter to the shared column list and map each cursor row to a transfer object by column
 * position. Every read opens the database and closes the cursor and database in finally. Errors
 * are logged or swallowed, so callers get an empty list, null, a blank object or zero instead of
 * an exception. insertChapters adds chapters in one transaction, and the synchronized update
 * methods later change their status and counters through execSql. Filters that take a type also
 * accept rows whose TYPE is null.
 */
package com.evrivex.manga.intlnew.business.module.download.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.downloadqueue.item.QueueItem;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.framework.database.dao.base.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class DownloadChapterDao extends BaseDao<AddedToDownloadTO> {


    public DownloadChapterDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * This column order fixes the positions that fillList and findChapterById read, from 0 for
     * status to 13 for downloadCount. Adding or moving a column means changing those indices too.
     * Each query appends its condition directly after the trailing "where".
     */
    public String baseQuery = "select status, downloadUrl, BOOK_ID, downloadedNumber, bookName, resource, CHAPTER_ID, TITLE, ID, chapterNumber, rootDir, totalNumber, successNumber,downloadCount from DownloadChapter where ";

    public List<AddedToDownloadTO> findChaptersByBookAndType(String id, String type) {

        SQLiteDatabase db = null;
        Cursor c = null;
        // Rows with a null TYPE match any requested type.
        String qquery = baseQuery + "  BOOK_ID = ? and (TYPE = ? or TYPE IS NULL) ";
        String[] args = {id, type};
        List<AddedToDownloadTO> addedToDownloadTOs = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            fillList(addedToDownloadTOs, c);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }

        return addedToDownloadTOs;
    }

    /**
     * Returns the first match, or null when nothing matches or the query fails.
     */
    public AddedToDownloadTO findChapter(String bookID, String chapterID, String type) {
        String qquery = baseQuery + " BOOK_ID = ? and CHAPTER_ID = ? and (TYPE = ? or TYPE IS NULL) ";
        String[] args = {bookID, chapterID, type};
        List<AddedToDownloadTO> addedToDownloadTOs = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            fillList(addedToDownloadTOs, c);
            return addedToDownloadTOs.size() > 0 ? addedToDownloadTOs.get(0) : null;
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }

        return null;
    }

    /**
     * Filters one book's chapters by a single status; there is no ORDER BY, so rows come in
     * whatever order SQLite returns them.
     */
    public List<AddedToDownloadTO> findChaptersByStatus(String id, String status, String type) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String qquery = baseQuery + " BOOK_ID = ? and status = ? and (TYPE = ? or TYPE IS NULL) ";
        String args[] = {id, status, type};
        List<AddedToDownloadTO> addedToDownloadTOs = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            fillList(addedToDownloadTOs, c);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return addedToDownloadTOs;
    }

    public List<AddedToDownloadTO> findPartiallyDownloadedChapters(String id, String status, String type) {
        SQLiteDatabase db = null;
        Cursor c = null;
        // Keeps rows whose totalNumber lies strictly between 5% and 30% of downloadedNumber, both
        // cast to integers. With downloadedNumber 100, a totalNumber from 6 to 29 matches, while 5
        // or 30 does not. The status and type filters are the same as in findChaptersByStatus.
        String qquery = baseQuery + " BOOK_ID = ? and status = ? and (TYPE = ? or TYPE IS NULL) and CAST(totalNumber as INTEGER) > CAST(downloadedNumber as INTEGER)*0.05 and CAST(totalNumber as INTEGER) < CAST(downloadedNumber as INTEGER)*0.3 ";
        String args[] = {id, status, type};
        List<AddedToDownloadTO> addedToDownloadTOs = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            fillList(addedToDownloadTOs, c);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return addedToDownloadTOs;
    }

    /**
     * Returns the row count for one book, status and type; a failed query is swallowed and yields
     * 0.
     */
    public int countByStatus(String id, String status, String type) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String qquery = "select count(*) from DownloadChapter where  BOOK_ID = ? and status = ? and (TYPE = ? or TYPE IS NULL) ";
        String args[] = {id, status, type};
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            // The count query yields one row, so the loop returns on its first pass.
            while (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return 0;
    }

    /**
     * Applies the same status and type filter across all books.
     */
    public List<AddedToDownloadTO> findChaptersByStatusAndType(String status, String type) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String qquery = baseQuery + "  status = ? and (TYPE = ? or TYPE IS NULL) ";
        String args[] = {status, type};
        List<AddedToDownloadTO> addedToDownloadTOs = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            fillList(addedToDownloadTOs, c);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return addedToDownloadTOs;
    }

    /**
     * Matches any of three statuses for one book. The type condition and its argument are added
     * only when type is non-null, so a null type matches rows of every type.
     */
    public List<AddedToDownloadTO> findChaptersByStatuses(String id, String status1, String status2, String status3, String type) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String qquery = baseQuery + " BOOK_ID = ? and status in (?,?,?) ";
        if (type != null) {
            qquery += " and (TYPE = ? or TYPE IS NULL) ";
        }
        // The array length must equal the number of placeholders: 4 without the type filter, 5
        // with it.
        String args[] = new String[4];
        if (type != null) {
            args = new String[5];
        }
        args[0] = id;
        args[1] = status1;
        args[2] = status2;
        args[3] = status3;
        if (type != null) {
            args[4] = type;
        }
        List<AddedToDownloadTO> addedToDownloadTOs = new ArrayList<>();

        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            fillList(addedToDownloadTOs, c);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return addedToDownloadTOs;
    }

    /**
     * Takes no book id or type, unlike the other list queries, so it spans every book and type.
     */
    public List<AddedToDownloadTO> findActiveChapters(String status1, String status2, String status3) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String qquery = baseQuery + "  status in (?,?,?) ";
        String[] args = {status1, status2, status3};
        List<AddedToDownloadTO> addedToDownloadTOs = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            fillList(addedToDownloadTOs, c);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return addedToDownloadTOs;
    }

    /**
     * Writes only items whose isIschecked flag is set, all inside one transaction; the statement
     * is compiled once and rebound for each row. rootDir is read once before the loop, so every
     * row of one call shares it.
     */
    public void insertChapters(List<AddedToDownloadTO> addedToDownloadTOList, JsonTO bookTo) {
        String rootDir = BaseApplication.getInstance().getStoredValue();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("insert into DownloadChapter(status,downloadUrl,BOOK_ID,downloadedNumber,bookName,resource,CHAPTER_ID,TITLE,chapterNumber,TYPE, rootDir) values(?,?,?,?,?,?,?,?,?,?,?)");
        db.beginTransaction();
        try {
        for (AddedToDownloadTO to : addedToDownloadTOList) {
            if (to.isIschecked()) {
                String url = "http://b.manga-app.example/mangaapi/android/common/chapter/" + to.getType() + "/" + to.getChapterID();
                // New rows start with status "0" and downloadedNumber 0. totalNumber,
                // successNumber and downloadCount are not in the column list, so they take the
                // table defaults.
                stmt.bindString(1, "0");
                stmt.bindString(2, url);
                stmt.bindString(3, bookTo.getId().toString());
                stmt.bindLong(4, 0);
                stmt.bindString(5, bookTo.getTitle());
                // For books of type manga, the resource column holds the application's site name;
                // for any other type it holds the book type itself.
                if ("manga".equalsIgnoreCase(bookTo.getType())) {
                    stmt.bindString(6, BaseApplication.getInstance().getSiteName());
                } else {
                    stmt.bindString(6, bookTo.getType());
                }
                stmt.bindString(7, to.getChapterID());
                stmt.bindString(8, to.getTitle());
                stmt.bindString(9, to.getChapterNumber());
                stmt.bindString(10, bookTo.getType());
                stmt.bindString(11, rootDir);
                stmt.executeInsert();
            }
        }
        // If any insert throws, the transaction is ended without being marked successful and the
        // database is still closed.
        db.setTransactionSuccessful();
        } finally {
        db.endTransaction();
        db.close();
        }
    }

    // Counts chapters per book and status; the book id goes into the title, the status into the subtitle.
    public List<QueueItem> summarizeByBookAndStatus(String status1, String status2, String status3, String type) {
        // Each grouped row becomes one QueueItem whose progress holds the count. For example, book
        // 12 with three rows in status A and one in status B gives two items: (12, A, 3) and (12,
        // B, 1).
        SQLiteDatabase db = null;
        Cursor c = null;
        String qquery = "select count(*), BOOK_ID,status  from DownloadChapter where status in (?,?,?) and (TYPE = ? or TYPE IS NULL) group by BOOK_ID,status";
        String args[] = new String[4];
        args[0] = status1;args[1] = status2;args[2] = status3;
        args[3] = type;
        List<QueueItem> queueItems = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            while (c.moveToNext()) {
                QueueItem to = new QueueItem();
                int count = c.getInt(0);
                String bookId = c.getString(1);
                String status = c.getString(2);
                to.setProgress(count);
                to.setSubtitle(status);
                to.setTitle(bookId);
                queueItems.add(to);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return queueItems;
    }

    /**
     * Returns a blank AddedToDownloadTO, not null, when no row has this id or when the query
     * fails.
     */
    public AddedToDownloadTO findChapterById(Integer id) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String qquery = baseQuery + " ID= ?  ";
        String args[] = {id+""};
        AddedToDownloadTO to = new AddedToDownloadTO();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            // Applies the same column mapping as fillList, but to the first row only.
            if (c.moveToNext()) {
                to.setStatus(c.getString(0));
                to.setDownloadUrl(c.getString(1));
                to.setBookID(c.getString(2));
                to.setDownloadedNumber(c.getInt(3));
                to.setBookName(c.getString(4));
                to.setResource(c.getString(5));
                to.setChapterID(c.getString(6));
                to.setTitle(c.getString(7));
                to.setId(c.getInt(8));
                to.setChapterNumber(c.getString(9));
                to.setRootDir(c.getString(10));
                to.setTotalNumber(c.getInt(11));
                to.setSuccessNumber(c.getInt(12));
                to.setDownloadCount(c.getInt(13));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return to;
    }

    /**
     * Reads the cursor from its current position to the end, appending one object per row; the
     * caller owns the cursor and closes it.
     */
    public void fillList(List<AddedToDownloadTO> addedToDownloadTOs, Cursor c) {
        while (c.moveToNext()) {
            AddedToDownloadTO to = new AddedToDownloadTO();
            to.setStatus(c.getString(0));
            to.setDownloadUrl(c.getString(1));
            to.setBookID(c.getString(2));
            to.setDownloadedNumber(c.getInt(3));
            to.setBookName(c.getString(4));
            to.setResource(c.getString(5));
            to.setChapterID(c.getString(6));
            to.setTitle(c.getString(7));
            to.setId(c.getInt(8));
            to.setChapterNumber(c.getString(9));
            to.setRootDir(c.getString(10));
            to.setTotalNumber(c.getInt(11));
            to.setSuccessNumber(c.getInt(12));
            to.setDownloadCount(c.getInt(13));
            addedToDownloadTOs.add(to);
        }
    }


    /**
     * The update methods are synchronized on this DAO instance, so updates made through the same
     * instance run one at a time. Numeric values, including the id, are passed to execSql as
     * strings.
     */
    public synchronized void updateStatus(Integer id, String status) {
        String query = "update DownloadChapter set status=? where ID=? ";
        execSql(query, status, "" + id);
    }

    /**
     * Writes all three counters together and leaves status unchanged; updateProgress also writes
     * the status.
     */
    public synchronized void updateCounts(Integer id, int downloadedNumber, int totalNumber, int successNumber) {
        String query = "update DownloadChapter set downloadedNumber=?, totalNumber=?, successNumber=? where ID=? ";
        execSql(query, "" + downloadedNumber, "" + totalNumber, "" + successNumber, "" + id);
    }

    public synchronized void updateDownloadCount(Integer id, int count) {
        String query = "update DownloadChapter set downloadCount=? where ID=? ";
        execSql(query, "" + count, "" + id);
    }

    /**
     * Returns 0 both when no row has this id and when the query fails, since errors are swallowed.
     */
    public synchronized int getDownloadCount(Integer id) {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        String qquery = "select downloadCount from DownloadChapter where ID=? ";
        String args[] = new String[1];
        args[0] = id.toString();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.rawQuery(qquery, args);
            if (c.moveToNext()) {
                count = c.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return count;
    }

    public synchronized void updateProgress(Integer id, Integer downloaded, String status, int totalNumber, int successNumber) {
        String query = "update DownloadChapter set downloadedNumber=?, status=?, totalNumber=?, successNumber=? where ID=? ";
        execSql(query, "" + downloaded, status, "" + totalNumber, "" + successNumber, "" + id);
    }

    /**
     * Sets status "2" on every row whose status equals either argument, whatever its book or type.
     */
    public synchronized void setStatusForStatuses(String primary, String downloadCompleted) {
        String query = "update DownloadChapter set status=? where status=? or status=?";
        execSql(query, "2", primary, downloadCompleted);
    }
}
