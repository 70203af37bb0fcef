/*
 * Stores search terms newest-first by date. Repeating a term refreshes its date instead of adding
 * a duplicate, and a new term beyond twenty stored ones displaces the twentieth newest.
 */
package com.evrivex.manga.intlnew.framework.database.dao;

import android.content.Context;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.framework.database.dao.base.BaseDao;
import com.evrivex.manga.intlnew.framework.database.entity.SearchHistoryEntity;

import java.util.Date;
import java.util.List;

public class SearchHistoryDao extends BaseDao<SearchHistoryEntity> {

	public SearchHistoryDao(Context context) {
		super(new MangaDatabase(context, null));
	}

	public int addSearch(String text) {
		int result = -1;
		boolean isNew = true; 
		SearchHistoryEntity entity = new SearchHistoryEntity();
        List<SearchHistoryEntity> all = getAll();
        int threshold = 20;
		String dateStr = DateFormatter.format(new Date(), "");
		for (SearchHistoryEntity shEntity : all) {
			String title = shEntity.getContent();
			// Matching is exact and case-sensitive. The first match gets the current date, and
			// update's row count is returned.
			if(text.equals(title)){
				isNew = false;
				shEntity.setDate(dateStr);
				result = this.update(shEntity);
				break;
			}
		}
		if(isNew){
			// With 20 stored terms, the one at index 19 (oldest by date) is deleted before the
			// insert, so the count stays at 20.
			if(all.size() >= threshold){
				deleteById(all.get(threshold - 1).getId());
			}
			entity.setContent(text);
			entity.setDate(dateStr);
			// Returns the new row id, truncated to int.
			result = (int) this.insert(entity);
		}
		return result;
	}
	

	public List<SearchHistoryEntity> getAll() {
		return this.query(null, null, null, null, null, "date desc", null);
	}
}
