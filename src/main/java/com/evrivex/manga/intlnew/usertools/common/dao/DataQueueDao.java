/*
 * Saves, reads and deletes rows of TBL_DATA_QUEUE, using the SQLiteOpenHelper passed up to
 * BaseDao, and matches rows by data ID, data type and queue type. save clears any row with the
 * same three keys before inserting, so saving the same data again replaces its row. Each query
 * opens a database from the helper, reads at most the first row and closes the cursor and the
 * database in finally. Errors are logged and come back as null, or as a silent no-op for deletes.
 */
package com.evrivex.manga.intlnew.usertools.common.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.framework.database.dao.base.BaseDao;
import com.evrivex.manga.intlnew.usertools.common.entity.DataQueueEntity;

/**
 * <p>数据队列表Dao</p>
 */
public class DataQueueDao extends BaseDao<DataQueueEntity> {

	/**
	 * 数据队列表Dao Constructor
	 * @param dbHelper SQLiteOpenHelper
	 */
	public DataQueueDao(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * 保存到数据库
	 * @param entity DataQueueEntity
	 */
	public void save(DataQueueEntity entity) {
		// Removing the row with the same data ID, data type and queue type first means that saving
		// the same data again replaces it rather than adding a second row.
		delete(entity.getDataId(), entity.getDataType(), entity.getQueueType());
		insert(entity);
	}

	/**
	 * 根据队列类型查询最早的一条
	 * @param queueType 队列类型
	 * @return 数据队列实体
	 */
	public DataQueueEntity loadByQueueType(String queueType) {
				
		DataQueueEntity dataQueue = null;
		SQLiteDatabase database = null; 
		Cursor cursor = null;
		try {
			// Ordering by CREATE_DT ascending and reading only the first row makes the result the
			// oldest entry of the queue; the order follows the stored value, which is read back as
			// a string. The setters below rely on these five columns in this order.
			String sql = "select ID, DATA_ID, CREATE_DT, DATA_TYPE, ACTION_TYPE from TBL_DATA_QUEUE where QUEUE_TYPE = ? order by CREATE_DT";
			database = this.dbHelper.getReadableDatabase();
			cursor = database.rawQuery(sql, new String[]{queueType});
			// An empty result and a failed query both return null, so a caller cannot tell them
			// apart.
			if (cursor.moveToNext()) {
				dataQueue = new DataQueueEntity();
				dataQueue.setId(cursor.getInt(0));
				dataQueue.setDataId(cursor.getString(1));
				dataQueue.setCreateDt(cursor.getString(2));
				dataQueue.setDataType(cursor.getString(3));
				dataQueue.setActionType(cursor.getString(4));
				return dataQueue;
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(),e);
			return null;
		} finally {
			if (cursor != null) cursor.close();
			// The database is closed after every call, so each DAO method opens and closes its own
			// connection from the helper.
			if (database != null) database.close();
		}
	
	}
		
	/**
	 * 根据数据ID、数据类型、队列类型删除
	 * @param dataId 数据ID
	 * @param dataType 数据类型
	 * @param queueType 队列类型
	 */
	public void delete(String dataId, String dataType, String queueType){
		
		String sql = "delete from TBL_DATA_QUEUE where DATA_ID = ? and DATA_TYPE = ? and QUEUE_TYPE = ? ";
		Object[] params = new Object[]{dataId, dataType, queueType};
		SQLiteDatabase database = null; 
		try {
			database = this.dbHelper.getReadableDatabase();
			database.execSQL(sql, params);
		} catch (Exception e) {
			// The error is swallowed, so save still goes on to insert even when this delete fails.
			Logger.error(e.getMessage(),e);
		} finally {
			if (database != null) database.close();
		}
	}
	
	/**
	 * 删除全部。
	 */
	@Override
	public void deleteAll(){
		String sql = "delete from TBL_DATA_QUEUE";
		SQLiteDatabase database = null; 
		try {
			database = this.dbHelper.getReadableDatabase();
			database.execSQL(sql);
		} catch (Exception e) {
			Logger.error(e.getMessage(),e);
		} finally {
			if (database != null) database.close();
		}
	}
	
	/**
	 * 根据数据ID和数据类型查询FA队列中unfa动作的数据
	 * @param dataId 数据ID
	 * @param dataType 数据类型
	 * @return 数据队列实体
	 */
	public DataQueueEntity findByDataIdAndType(String dataId, String dataType) {
		
		DataQueueEntity dataQueue = null; 
		SQLiteDatabase database = null; 
		Cursor cursor = null;
		try {
			// With select * the values are read by position, so this assumes the table's first
			// five columns are ID, DATA_ID, CREATE_DT, DATA_TYPE and ACTION_TYPE, the same order
			// as in loadByQueueType.
			String sql = "select * from TBL_DATA_QUEUE where QUEUE_TYPE = ? and ACTION_TYPE = ? and  DATA_ID = ? and DATA_TYPE = ?";
			database = this.dbHelper.getReadableDatabase();
			// The queue type and action are fixed to "FA" and "unfa"; only the data ID and data
			// type come from the caller.
			cursor = database.rawQuery(sql, new String[]{"FA", "unfa", dataId, dataType});
			if (cursor.moveToNext()) {
				dataQueue = new DataQueueEntity();
				dataQueue.setId(cursor.getInt(0));
				dataQueue.setDataId(cursor.getString(1));
				dataQueue.setCreateDt(cursor.getString(2));
				dataQueue.setDataType(cursor.getString(3));
				dataQueue.setActionType(cursor.getString(4));
				return dataQueue;
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(),e);
			return null;
		} finally {
			if (cursor != null) cursor.close();
			if (database != null) database.close();
		}
	}
}
