/*
 * Recent-history list restricted to fiction entries; the base class handles loading, display and
 * navigation.
 */
package com.evrivex.manga.intlnew.business.module.recent.fragment;

import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;

public class RecentFictionFragment extends RecentFragmentView {

    @Override
    protected String getBookType() {
        return ExtraKeys.EXTRA_TAB_FICTION;
    }
}
