/*
 * Looks up stored download book records by book id and type, and orders lists of them for display.
 * The two batch lookups first reduce their inputs to a set of distinct ids and then run one query
 * per id. Each book therefore appears at most once, and ids with no stored row are left out.
 * Because the ids pass through a HashSet, the result order need not follow the input order.
 */
package com.evrivex.manga.intlnew.business.module.download.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.download.to.DownloadBookTo;
import com.evrivex.manga.intlnew.business.module.downloadqueue.item.QueueItem;
import com.evrivex.manga.intlnew.framework.database.dao.base.BaseDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadBookDao extends BaseDao<DownloadBookTo> {

    public DownloadBookDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Chapters of one book share a book id, so chapters from books A, A and B yield two queries
     * and at most two books.
     */
    public List<DownloadBookTo> findBooksByAddedItems(List<AddedToDownloadTO> addedToDownloadTOList, String type) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < addedToDownloadTOList.size(); i++) {
            ids.add(addedToDownloadTOList.get(i).getBookID());
        }
        List<DownloadBookTo> downloadBookTos = new ArrayList<>();
        for (String id : ids) {
            List<DownloadBookTo> l = query(null, " BOOK_ID = ? and TYPE=?", new String[]{id, type}, null, null, null, null);
            if (l.size() > 0) {
                downloadBookTos.add(l.get(0));
            }
        }
        return downloadBookTos;
    }

    public boolean exists(String id, String type) {
        boolean downloadBookTos = query(null, " BOOK_ID = ? and TYPE = ?", new String[]{id,type}, null, null, null, null).size() > 0;
        return downloadBookTos;
    }

    /**
     * Returns the first matching row, or null when no row has this id and type.
     */
    public DownloadBookTo findBook(String id, String type) {
        DownloadBookTo toReturn = null;
        List<DownloadBookTo> l = query(null, " BOOK_ID = ? and TYPE = ?", new String[]{id, type}, null, null, null, null);
        if (l.size() > 0) {
            toReturn = l.get(0);
        }
        return toReturn;
    }

    /**
     * Queue item titles hold book ids here, since the chapter summary query puts BOOK_ID into the
     * title.
     */
    public List<DownloadBookTo> findBooksByQueueItems(List<QueueItem> queueItems, String type) {
        List<DownloadBookTo> downloadBookTos = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < queueItems.size(); i++) {
            ids.add(queueItems.get(i).getTitle());
        }

        for (String id : ids) {
            List<DownloadBookTo> l = query(null, " BOOK_ID = ? and TYPE=?", new String[]{id,type}, null, null, null, null);
            if (l.size() > 0) {
                downloadBookTos.add(l.get(0));
            }
        }
        return downloadBookTos;
    }

    /**
     * Sorts the given list in place and returns that same list. sortOrder is compared with string
     * resource ids, and any other value leaves the order unchanged. Exceptions thrown while
     * comparing, such as from a null title or id, are caught, and the list is returned as it
     * stands.
     */
    public List<DownloadBookTo> sortBooks(List<DownloadBookTo> downloadBookTos, int sortOrder) {
        try {
            if (sortOrder == R.string.favorites_sort_atoz) {
                Collections.sort(downloadBookTos, new Comparator<DownloadBookTo>() {
                    @Override
                    public int compare(DownloadBookTo lhs, DownloadBookTo rhs) {
                        return lhs.getTitle().compareTo(rhs.getTitle());
                    }
                });
            } else if (sortOrder == R.string.favorites_sort_added) {
                // Newest first: ids are compared right against left, so ids 3, 7, 5 come out as 7,
                // 5, 3.
                Collections.sort(downloadBookTos, new Comparator<DownloadBookTo>() {
                    @Override
                    public int compare(DownloadBookTo lhs, DownloadBookTo rhs) {
                        Integer lhsId = lhs.getId();
                        return rhs.getId().compareTo(lhsId);
                    }
                });
            }
        } catch (Exception e) {
        }
        return downloadBookTos;
    }
}
