/*
 * Stores shelf books in the TBL_BOOK table of the app database, with single-row insert from the
 * base DAO and batch writes from remote entries. Each batch method takes a writable database,
 * compiles one prepared statement per SQL text, and runs every entry inside one transaction. In
 * its finally block it ends the transaction and closes the statements and the database. Null
 * fields are bound as empty strings throughout.
 */
package com.evrivex.manga.intlnew.business.module.favorites.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.favorites.storage.BookStore;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO.ShelfType;
import com.evrivex.manga.intlnew.framework.database.dao.Dao;
import com.evrivex.manga.intlnew.framework.database.dao.base.BaseDao;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.util.List;

public class SqliteBookStore extends BaseDao<BookTO> implements BookStore, Dao<BookTO>{

	public SqliteBookStore(Context context) {
		super(new MangaDatabase(context,null));
	}
	
	@Override
	public int insert(BookTO book){
		// insertRow returns a long row ID; intValue keeps only its low 32 bits.
		long id = insertRow(book);
		return Long.valueOf(id).intValue();
	}

	//通过漫画列表同步收藏漫画到本地
	@Override
	public void insertBooks(List<UserJsonTO> temp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// UPDATETIME and WHEN_UPDATED both receive the remote update time, and MODULE_TYPE is
		// always the favorites shelf type.
		String sql = "insert into TBL_BOOK(AUTHOR,TYPE,IMAGE_URL,UPDATETIME,TITLE,LATEST_UPDATED_CHAPTER,WHEN_CREATED,WHEN_UPDATED,MODULE_TYPE,BOOK_ID) values(?,?,?,?,?,?,?,?,?,?)";
		SQLiteStatement stmt = db.compileStatement(sql);
		db.beginTransaction();
		try {
		// All ten parameters are rebound on each pass, since a compiled statement keeps earlier
		// bindings between executions.
		for (UserJsonTO bookTO : temp) {
			// bindString rejects null, so missing fields become empty strings.
			stmt.bindString(1,bookTO.getAuthor() == null? "" : bookTO.getAuthor());
			stmt.bindString(2,bookTO.getBookType() == null? "" : bookTO.getBookType());
			stmt.bindString(3, bookTO.getImageUrl() == null? "" : bookTO.getImageUrl());
			stmt.bindString(4,bookTO.getUpdateTime() == null? "" : bookTO.getUpdateTime());
			stmt.bindString(5,bookTO.getBookName() == null? "" : bookTO.getBookName());
			stmt.bindString(6,bookTO.getLastCharpter() == null ? "" : bookTO.getLastCharpter());
			stmt.bindString(7,bookTO.getCreateTime() == null? "" : bookTO.getCreateTime());
			stmt.bindString(8,bookTO.getUpdateTime() == null? "" : bookTO.getUpdateTime());
			stmt.bindString(9,ShelfType.favorites);
			stmt.bindString(10, bookTO.getBookId() == null ? "" : bookTO.getBookId());
			stmt.executeInsert();
		}
		// If an insert throws, this is skipped and the batch rolls back.
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		stmt.close();
		db.close();
		}
	}
	
	//从远端同步收藏漫画（最新章节字段中"#"之后为逗号分隔的图片地址）
	@Override
	public void insertWithChapters(List<UserJsonTO> temp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The first statement writes the community book itself; the second writes one image row
		// per URL found after the '#'.
		String sql1 = "insert into TBL_BOOK(AUTHOR,TYPE,IMAGE_URL,UPDATETIME,TITLE,SUMMARY,WHEN_CREATED,WHEN_UPDATED,MODULE_TYPE,BOOK_ID) values(?,?,?,?,?,?,?,?,?,?)";
		String sql2 = "insert into TBL_BOOK(TYPE,IMAGE_URL,MODULE_TYPE,BOOK_ID) values(?,?,?,?)";
		SQLiteStatement stmt1 = db.compileStatement(sql1);
		SQLiteStatement stmt2 = db.compileStatement(sql2);
		db.beginTransaction();
		try {
		for (UserJsonTO bookTO : temp) {
			String lastCharpterTemp = bookTO.getLastCharpter() == null ? "" : bookTO.getLastCharpter();
			// The last '#' splits the field, e.g. 'Ch 5#a.jpg,b.jpg' gives summary 'Ch 5' and
			// image URLs 'a.jpg' and 'b.jpg'; without a '#', the summary is empty and no image
			// rows are written.
			int k = lastCharpterTemp.lastIndexOf("#");
			String lastCharpterUrl = null;
			String lastCharpter = "";
			if(k > -1){
				lastCharpterUrl = lastCharpterTemp.substring(k + 1);
				lastCharpter = lastCharpterTemp.substring(0, k);
			}
			String bookID = bookTO.getBookId() == null ? "" : bookTO.getBookId();
			stmt1.bindString(1,bookTO.getAuthor() == null? "" : bookTO.getAuthor());
			// TYPE is fixed to the community type, whatever the entry says.
			stmt1.bindString(2,AppConfig.communityType);
			stmt1.bindString(3, bookTO.getImageUrl() == null? "" : bookTO.getImageUrl());
			// Creation time fills UPDATETIME, WHEN_CREATED and WHEN_UPDATED alike; the remote
			// update time is not stored here.
			stmt1.bindString(4,bookTO.getCreateTime() == null? "" : bookTO.getCreateTime());
			stmt1.bindString(5,bookTO.getBookName() == null? "" : bookTO.getBookName());
			stmt1.bindString(6,lastCharpter);
			stmt1.bindString(7,bookTO.getCreateTime() == null? "" : bookTO.getCreateTime());
			stmt1.bindString(8,bookTO.getCreateTime() == null? "" : bookTO.getCreateTime());
			stmt1.bindString(9,ShelfType.favorites);
			stmt1.bindString(10, bookID);
			stmt1.executeInsert();
			
			// A trailing '#' leaves an empty URL part, which is skipped; split drops trailing
			// empty pieces but keeps inner ones, so 'a.jpg,,b.jpg' writes an empty URL row between
			// the two.
			if (lastCharpterUrl != null && !"".equals(lastCharpterUrl)) {
				String[] imgs = lastCharpterUrl.split(",");
				for (String image : imgs) {
					stmt2.bindString(1,AppConfig.imageType);
					stmt2.bindString(2, image);
					stmt2.bindString(3, ShelfType.favorites);
					// Image rows reuse the book's ID, with the image type telling them apart from
					// the book row.
					stmt2.bindString(4, bookID);
					stmt2.executeInsert();
				}
			}
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		stmt1.close();
		stmt2.close();
		db.close();
		}
	}

	//更新收藏漫画的更新时间
	@Override
	public void updateUpdateTime(List<UserJsonTO> temp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Matches on book ID, type and shelf, the same three fields as the sync keys; an entry
		// with no matching row changes nothing.
		String sql = "update TBL_BOOK set WHEN_UPDATED=? where BOOK_ID=? and TYPE=? and MODULE_TYPE=?";
		SQLiteStatement stmt = db.compileStatement(sql);
		db.beginTransaction();
		try {
		for (UserJsonTO bookTO : temp) {
			stmt.bindString(1,bookTO.getUpdateTime() == null? "" : bookTO.getUpdateTime());
			stmt.bindString(2,bookTO.getBookId() == null ? "" : bookTO.getBookId());
			stmt.bindString(3,bookTO.getBookType() == null? "" : bookTO.getBookType());
			stmt.bindString(4,ShelfType.favorites);
			stmt.execute();
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		stmt.close();
		db.close();
		}
	}

	@Override
	public void updateImageUrl(List<UserJsonTO> temp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Uses the same matching as updateUpdateTime; a null URL would be written as an empty
		// string, though syncBooks only passes entries whose URL is non-empty.
		String sql = "update TBL_BOOK set IMAGE_URL=? where BOOK_ID=? and TYPE=? and MODULE_TYPE=?";
		SQLiteStatement stmt = db.compileStatement(sql);
		db.beginTransaction();
		try {
		for (UserJsonTO bookTO : temp) {
			stmt.bindString(1, bookTO.getImageUrl() == null ? "" : bookTO.getImageUrl());
			stmt.bindString(2, bookTO.getBookId() == null ? "" : bookTO.getBookId());
			stmt.bindString(3, bookTO.getBookType() == null ? "" : bookTO.getBookType());
			stmt.bindString(4,ShelfType.favorites);
			stmt.execute();
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		stmt.close();
		db.close();
		}
	}
}
