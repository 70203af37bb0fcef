/*
 * Extends the generic DAO for book records with batch operations that take remote user entries:
 * inserting plain or community books, and updating their update times or image URLs.
 */
package com.evrivex.manga.intlnew.business.module.favorites.storage;

import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.framework.database.dao.Dao;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.util.List;

public interface BookStore extends Dao<BookTO>{
	int insert(BookTO book);

	void insertBooks(List<UserJsonTO> value);

	void updateUpdateTime(List<UserJsonTO> value);

	void updateImageUrl(List<UserJsonTO> value);

	void insertWithChapters(List<UserJsonTO> value);
}
