/*
 * Wraps RecentDao with reading-history operations keyed by book type and book id. saveRecent keeps
 * one row per type and book pair, updating that row if present and inserting otherwise, then trims
 * the table after a successful write. Lookups by type are sorted by WHEN_UPDATED, newest first.
 */
package com.evrivex.manga.intlnew.business.module.recent.manager;

import android.content.Context;

import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.recent.dao.RecentDao;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;

import java.util.ArrayList;
import java.util.List;

public class RecentManager {

    private RecentDao dao;

    public RecentManager(Context context) {
        this.dao = new RecentDao(context);
    }

    /**
     * Removes at most one row per call, and only when the total across all types exceeds
     * EXTRA_PAGE_SIZE. The row removed is the first one findAll returns. Because it runs after
     * each successful save, a single removal is enough to hold the size at the limit.
     */
    public void trimHistory() {
        List<RecentTO> list = this.dao.findAll();
        if (list.size() > ExtraKeys.EXTRA_PAGE_SIZE) {
            this.dao.deleteById(list.get(0).getId());
        }
    }

    public int saveRecent(RecentTO to) {
        int rs;

        List<RecentTO> list = this.dao.query(null, "TYPE=? and BOOK_ID=? ",
                new String[]{to.getType(), to.getBookID()}, null, null, null, null);

        // An existing row for the same type and book takes its id onto the new data and is updated
        // in place, so a book appears only once per type.
        if (list.size() > 0) {
            to.setId(list.get(0).getId());
            rs = this.dao.update(to);
        } else {
            rs = (int) this.dao.insert(to);
        }

        // Both update and the narrowed insert result count as success only above zero; only then
        // is the history trimmed.
        if (rs > 0) {
            trimHistory();
        }

        return rs;
    }

    public List<RecentTO> getRecentsByType(String type) {
        List<RecentTO> rs = new ArrayList<RecentTO>();

        // The initial empty list is discarded and replaced by the query result.
        rs = this.dao.query(null, "TYPE=? ", new String[]{type}, null, null,
                "WHEN_UPDATED desc", null);
        return rs;
    }

    public RecentTO getRecentByBookId(String type, String bookId) {
        List<RecentTO> list = this.dao.query(null, "TYPE=? and BOOK_ID=? ",
                new String[]{type, bookId}, null, null, null, null);
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    public void deleteRecent(Integer id) {
        this.dao.deleteById(id);
    }
    
    public void deleteRecentsByType(String type){
        this.dao.deleteWhere("TYPE=?", new String[]{type});
    }
}
