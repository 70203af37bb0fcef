/*
 * Keeps user rows in TBL_USER_INFO keyed by email, using the SQLiteOpenHelper handed to BaseDao.
 * save deletes the email's existing row and then inserts. findByEmail copies the first matching
 * row into a UserInfoEntity by column position. Each method opens a database and closes it in
 * finally. A failure is logged with a fixed message and gives null, or leaves the table as it was.
 */
package com.evrivex.manga.intlnew.usertools.common.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evrivex.manga.intlnew.framework.database.dao.base.BaseDao;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;

/**
 * <p>用户信息表Dao</p>
 */
public class UserInfoDao extends BaseDao<UserInfoEntity> {

	/**
	 * UserInfo Constructor
	 * @param dbHelper SQLiteOpenHelper
	 */
	public UserInfoDao(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * 保存到TBL_USER_INFO表
	 * @param entity UserInfoEntity
	 */
	public void save(UserInfoEntity entity) {
		// The email's old row goes first, so a changed entity replaces it.
		deleteByEmail(entity.getEmail());
		insert(entity);
	}	

	/**
	 * 根据email获取用户信息
	 * @param email String
	 * @return UserInfoEntity
	 */
	public UserInfoEntity findByEmail(String email) {
		
		UserInfoEntity ent = null; 
		SQLiteDatabase database = null; 
		Cursor cursor = null;
		
		try {
			// Indices 0 to 13 in the setters below follow the column order of this select, so
			// adding or moving a column means shifting those indices.
			String sql = "select ID, user_name, password, create_time, email, fb_account, "
					      + "fb_acess_token, image_url, introduction, gender, age, location, user_status, login_count "
					      + "from TBL_USER_INFO where email = ?";
			database = this.dbHelper.getReadableDatabase();
			cursor = database.rawQuery(sql, new String[] { email });
			// Only the first matching row is read; no match and a failed query both return null.
			if (cursor.moveToNext()) {
				ent =  new UserInfoEntity();
				ent.setId(cursor.getInt(0));
				ent.setUserName(cursor.getString(1));
				ent.setPassword(cursor.getString(2));
				ent.setCreateTime(cursor.getString(3));
				ent.setEmail(cursor.getString(4));
				ent.setFbAccount(cursor.getString(5));
				ent.setFbAcessToken(cursor.getString(6));
				ent.setImageUrl(cursor.getString(7));
				ent.setIntroduction(cursor.getString(8));
				ent.setGender(cursor.getString(9));
				ent.setAge(cursor.getString(10));
				ent.setLocation(cursor.getString(11));
				ent.setUserStatus(cursor.getString(12));
				ent.setLoginCount(cursor.getString(13));
				return ent;
			} else {
				return null;
			}
		} catch (Exception e) {
			// The exception itself is not logged, only a fixed message, so a query error looks the
			// same as a missing email to the caller.
			Log.e("", "[rawQuery] from DB Exception.");
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			if (database != null)
				database.close();
		}	
	}
	
	/**
	 * 根据email删除用户信息
	 * @param email String
	 */
	public void deleteByEmail(String email) {
		
		String sql = "delete from TBL_USER_INFO where email = ? ";
		Object[] params = new Object[] { email };
		SQLiteDatabase database = null; 
		
		try {
			database = this.dbHelper.getWritableDatabase();
			database.execSQL(sql, params);
		} catch (Exception e) {
			// The error is swallowed here, so save still calls insert after a failed delete.
			Log.e("", "[rawQuery] from DB Exception.");
		} finally {
			if (database != null)
				database.close();
		}	
	}
}
