/*
 * Declares storage operations for shelf book records: inserting, querying with column, selection,
 * grouping, ordering and limit clauses passed through, deleting by row ID or by module type, type
 * and book ID, finding matching books, and updating.
 */
package com.evrivex.manga.intlnew.business.module.favorites.manager;

import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;

import java.util.List;

public interface FavoritesManager {
	int insert(BookTO bookTO);
	List<BookTO> query(String[] columns, String selection, String[] selectionArgs, String groupBy,String having, String orderBy, String limit);
	void delete(int id);
	void deleteBook(String moduleType, String type, String bookID);
	List<BookTO> findBooks(String type, String bookID, String moduleType);
	void update(BookTO bookTO);
}
