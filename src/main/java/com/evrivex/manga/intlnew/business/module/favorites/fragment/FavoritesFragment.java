/*
 * Common superclass of the favorites tabs; its refresh hook does nothing here.
 */
package com.evrivex.manga.intlnew.business.module.favorites.fragment;

import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;

public class FavoritesFragment extends BaseFragment{

    public void refresh() {
        
    }
    
}
