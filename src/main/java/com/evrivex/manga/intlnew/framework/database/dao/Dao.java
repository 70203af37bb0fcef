/*
 * Generic data-access contract: update an entity, delete by id or by a where clause, and query
 * with SQLite-style clauses.
 */
package com.evrivex.manga.intlnew.framework.database.dao;

import java.util.List;

public interface Dao<T> {
	
	public int update(T t);
	
	public void deleteById(int id);
	
	public void deleteWhere(String where , String[] whereArgs);
	
	public List<T> query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy,String limit);

}
