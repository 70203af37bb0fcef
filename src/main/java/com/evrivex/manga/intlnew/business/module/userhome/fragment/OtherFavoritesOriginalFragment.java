/*
 * Original tab of another user's favorites: getBookType picks the host's original list and the
 * matching empty text.
 */
package com.evrivex.manga.intlnew.business.module.userhome.fragment;

import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;

public class OtherFavoritesOriginalFragment extends OtherFavoritesFragment {

    @Override
    protected String getBookType() {
        return ExtraKeys.EXTRA_TAB_ORIGINAL;
    }

}
