package com.evrivex.manga.intlnew.business.module.recent.fragment;

import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;

/**
 * Lists recent entries of the original type.
 */
public class RecentOriginalFragment extends RecentFragmentView {

    @Override
    protected String getBookType() {
        return ExtraKeys.EXTRA_TAB_ORIGINAL;
    }
}
