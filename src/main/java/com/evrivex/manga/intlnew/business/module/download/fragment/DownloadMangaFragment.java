/*
 * Binds the shared downloaded-books list to the ExtraKeys.EXTRA_TAB_MANGA type used by both
 * queries.
 */
package com.evrivex.manga.intlnew.business.module.download.fragment;

import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;

public class DownloadMangaFragment extends DownloadFragmentView {


    @Override
    protected String getBookType() {
        return ExtraKeys.EXTRA_TAB_MANGA;
    }
}
