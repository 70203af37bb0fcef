/*
 * Data access for RecentTO records, backed by a MangaDatabase built from the given context and
 * handed to BaseDao.
 */
package com.evrivex.manga.intlnew.business.module.recent.dao;

import android.content.Context;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;
import com.evrivex.manga.intlnew.framework.database.dao.base.BaseDao;

public class RecentDao extends BaseDao<RecentTO> {

    public RecentDao(Context context) {
        super(new MangaDatabase(context, null));
    }
}
