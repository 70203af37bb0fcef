/*
 * Following tab: the type "following" selects the following request, its empty text and its list
 * type.
 */
package com.evrivex.manga.intlnew.business.module.userhome.fragment;

public class FollowingFragment extends FollowFragment {

    @Override
    protected String getFollowType() {
        return "following";
    }

}
