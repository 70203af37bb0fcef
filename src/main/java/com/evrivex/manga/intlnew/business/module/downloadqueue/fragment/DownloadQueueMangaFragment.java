/*
 * Shows the download queue for the manga tab by supplying ExtraKeys.EXTRA_TAB_MANGA as the book
 * type.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.fragment;

import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;

public class DownloadQueueMangaFragment extends DownloadQueueFragmentView {
    @Override
    protected String getBookType() {
        return ExtraKeys.EXTRA_TAB_MANGA;
    }
}
