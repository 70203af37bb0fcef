/*
 * Opens a SQLite database through Android's SQLiteOpenHelper. On first creation it builds tables
 * for the entity classes given to the constructor, and on upgrade it migrates older schemas step
 * by step. onUpgrade enters a fall-through switch at the stored version, so each later step also
 * runs. Most steps rebuild one table: drop its index, rename it to a _temp table, let TableCreator
 * create the current shape, copy the named columns with INSERT ... SELECT, then drop the temp
 * table. The SELECT fails if a named column is missing from the old table.
 */
package com.evrivex.manga.intlnew.framework.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.framework.database.util.TableCreator;
import com.evrivex.manga.intlnew.framework.database.entity.SearchHistoryEntity;
import com.evrivex.manga.intlnew.usertools.common.entity.DataQueueEntity;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;

public class MigratingSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Entity classes used only by onCreate; the upgrade steps name their own classes.
     */
    private Class<?>[] tableClasses;

    /**
     * The version given to super is compared with the stored one to decide whether onCreate or
     * onUpgrade runs.
     */
    public MigratingSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Class<?>[] clazz) {
        super(context, name, factory, version);
        tableClasses = clazz;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds every table for a fresh database, so none of the rebuild steps run on a new
        // install.
        TableCreator.createTables(db, tableClasses);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A same or lower version leaves the schema untouched.
        if (newVersion <= oldVersion)
            return;

        // Cases fall through so that every later migration step runs as well.
        switch (oldVersion) {
            // Example: stored version 4 enters at case 4 and runs the introduction rebuild, then
            // the version 5 and version 6 steps.
            case 1:
                rebuildDownloadChapter(db);
            case 2:
                // Adds the DataQueueEntity and UserInfoEntity tables before later steps rebuild
                // TBL_USER_INFO.
                Class[] clazz2 = {DataQueueEntity.class, UserInfoEntity.class};
                TableCreator.createTables(db, clazz2);
                rebuildReadBookChapter(db);
            case 3:
                rebuildUserInfo(db);
            case 4:
                rebuildUserInfoWithIntroduction(db);
            case 5:
                // Both rebuilds run together for databases at version 5 or lower.
                rebuildDownloadChapterWithRootDir(db);
                rebuildUserInfoWithProfile(db);
            case 6:
                // Last step: adds the search-history table for every upgrade starting at version 6
                // or below.
                Class[] clazz3 = {SearchHistoryEntity.class};
                TableCreator.createTables(db, clazz3);
            default:
                break;
        }

    }

    /**
     * Rebuilds DownloadChapter and copies its 20 named columns. An exception at any statement ends
     * this step there, and onUpgrade goes on with the next step.
     */
    private void rebuildDownloadChapter(SQLiteDatabase db) {
        Class[] classes = {AddedToDownloadTO.class};
        try {
            // An index keeps its name when its table is renamed, so dropping it first frees that
            // name for the rebuilt table.
            db.execSQL("DROP INDEX IF EXISTS DownloadChapter_index");

            // The rename keeps the old rows so they can be copied once the new table takes the
            // original name.
            db.execSQL("ALTER TABLE DownloadChapter RENAME TO DownloadChapter_temp");

            // The INSERT below targets DownloadChapter, so this call is expected to create that
            // table from AddedToDownloadTO.
            TableCreator.createTables(db, classes);
            StringBuilder insert = new StringBuilder("INSERT INTO DownloadChapter (");
            insert.append("ID,WHEN_CREATED,WHEN_UPDATED,TITLE,BOOK_ID,TYPE,AUTHOR,KEYWORD,CATEGORY,SUMMARY,IMAGE_URL,CHAPTER_ID,UPDATETIME,downloadUrl,status,downloadedNumber,chapterNumber,bookName,totalNumber,resource")
                    .append(") ").append("select ")
                    .append("ID,WHEN_CREATED,WHEN_UPDATED,TITLE,BOOK_ID,TYPE,AUTHOR,KEYWORD,CATEGORY,SUMMARY,IMAGE_URL,CHAPTER_ID,UPDATETIME,downloadUrl,status,downloadedNumber,chapterNumber,bookName,totalNumber,resource")
                    .append(" from DownloadChapter_temp");
            db.execSQL(insert.toString());
            // Runs only after the copy succeeds, so old rows are not lost if the INSERT throws.
            db.execSQL("DROP TABLE IF EXISTS DownloadChapter_temp");

        } catch (Exception ex) {

        }
    }

    /**
     * Same rebuild as rebuildDownloadChapter, with rootDir added to the copied columns, followed
     * by a reset of the counters.
     */
    private void rebuildDownloadChapterWithRootDir(SQLiteDatabase db) {
        Class[] classes = {AddedToDownloadTO.class};
        try {
            db.execSQL("DROP INDEX IF EXISTS DownloadChapter_index");

            db.execSQL("ALTER TABLE DownloadChapter RENAME TO DownloadChapter_temp");

            TableCreator.createTables(db, classes);
            StringBuilder insert = new StringBuilder("INSERT INTO DownloadChapter (");
            insert.append("ID,WHEN_CREATED,WHEN_UPDATED,TITLE,BOOK_ID,TYPE,AUTHOR,KEYWORD,CATEGORY,SUMMARY,IMAGE_URL,CHAPTER_ID,UPDATETIME,downloadUrl,status,downloadedNumber,chapterNumber,bookName,totalNumber,resource,rootDir")
                    .append(") ").append("select ")
                    .append("ID,WHEN_CREATED,WHEN_UPDATED,TITLE,BOOK_ID,TYPE,AUTHOR,KEYWORD,CATEGORY,SUMMARY,IMAGE_URL,CHAPTER_ID,UPDATETIME,downloadUrl,status,downloadedNumber,chapterNumber,bookName,totalNumber,resource,rootDir")
                    .append(" from DownloadChapter_temp");
            db.execSQL(insert.toString());
            db.execSQL("DROP TABLE IF EXISTS DownloadChapter_temp");
            // Applies to every row: totalNumber becomes 0 and successNumber takes the value of
            // downloadedNumber.
            db.execSQL("UPDATE DownloadChapter SET totalNumber = '" + 0 + "', successNumber = downloadedNumber ");
        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds TBL_USER_INFO, copying the earlier eight columns plus introduction.
     */
    private void rebuildUserInfoWithIntroduction(SQLiteDatabase db) {
        Class[] classes = {UserInfoEntity.class};
        try {
            db.execSQL("DROP INDEX IF EXISTS TBL_USER_INFO_index");

            db.execSQL("ALTER TABLE TBL_USER_INFO RENAME TO TBL_USER_INFO_temp");

            TableCreator.createTables(db, classes);

            StringBuilder insert = new StringBuilder("INSERT INTO TBL_USER_INFO (");
            insert.append("ID, user_name, password, create_time, email, fb_account, fb_acess_token, image_url, introduction") //new table column
                    .append(") ").append("select ")
                    .append("ID, user_name, password, create_time, email, fb_account, fb_acess_token, image_url, introduction") //old table column
                    .append(" from TBL_USER_INFO_temp");
            db.execSQL(insert.toString());
            db.execSQL("DROP TABLE IF EXISTS TBL_USER_INFO_temp");
        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds TBL_USER_INFO again, adding gender, age and location to the copied columns.
     */
    private void rebuildUserInfoWithProfile(SQLiteDatabase db) {
        Class[] classes = {UserInfoEntity.class};
        try {
            db.execSQL("DROP INDEX IF EXISTS TBL_USER_INFO_index");

            db.execSQL("ALTER TABLE TBL_USER_INFO RENAME TO TBL_USER_INFO_temp");

            TableCreator.createTables(db, classes);

            StringBuilder insert = new StringBuilder("INSERT INTO TBL_USER_INFO (");
            insert.append("ID, user_name, password, create_time, email, fb_account, fb_acess_token, image_url, introduction, gender, age, location") //new table column
                    .append(") ").append("select ")
                    .append("ID, user_name, password, create_time, email, fb_account, fb_acess_token, image_url, introduction, gender, age, location") //old table column
                    .append(" from TBL_USER_INFO_temp");
            db.execSQL(insert.toString());
            db.execSQL("DROP TABLE IF EXISTS TBL_USER_INFO_temp");
        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds ReadBookChapter and copies only ID, BOOK_ID and CHAPTER_ID.
     */
    private void rebuildReadBookChapter(SQLiteDatabase db) {
        Class[] classes = {ReadBookChapter.class};
        try {
            db.execSQL("DROP INDEX IF EXISTS ReadBookChapter_index");

            db.execSQL("ALTER TABLE ReadBookChapter RENAME TO ReadBookChapter_temp");

            TableCreator.createTables(db, classes);
            StringBuilder insert = new StringBuilder("INSERT INTO ReadBookChapter (");
            insert.append("ID, BOOK_ID, CHAPTER_ID")
                    .append(") ").append("select ")
                    .append("ID, BOOK_ID, CHAPTER_ID")
                    .append(" from ReadBookChapter_temp");
            db.execSQL(insert.toString());
            db.execSQL("DROP TABLE IF EXISTS ReadBookChapter_temp");
            // Copied rows get no BOOK_TYPE, so every null is set to 'manga'; rows that already
            // have a type are kept.
            db.execSQL("UPDATE ReadBookChapter SET BOOK_TYPE = 'manga' where BOOK_TYPE is null");
        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds TBL_USER_INFO with eight columns; it runs before the introduction and profile
     * rebuilds.
     */
    private void rebuildUserInfo(SQLiteDatabase db) {
        Class[] classes = {UserInfoEntity.class};
        try {
            db.execSQL("DROP INDEX IF EXISTS TBL_USER_INFO_index");

            db.execSQL("ALTER TABLE TBL_USER_INFO RENAME TO TBL_USER_INFO_temp");

            TableCreator.createTables(db, classes);

            StringBuilder insert = new StringBuilder("INSERT INTO TBL_USER_INFO (");
            insert.append("ID, user_name, password, create_time, email, fb_account, fb_acess_token, image_url") //new table column
                    .append(") ").append("select ")
                    .append("ID, user_name, password, create_time, email, fb_account, fb_acess_token, image_url") //old table column
                    .append(" from TBL_USER_INFO_temp");
            db.execSQL(insert.toString());
            db.execSQL("DROP TABLE IF EXISTS TBL_USER_INFO_temp");
        } catch (Exception ex) {

        }
    }

}
