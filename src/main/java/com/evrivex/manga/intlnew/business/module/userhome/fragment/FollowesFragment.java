/*
 * Followers tab: its type "follower" makes the base fragment ask for followers.
 */
package com.evrivex.manga.intlnew.business.module.userhome.fragment;

public class FollowesFragment extends FollowFragment {

    @Override
    protected String getFollowType() {
        return "follower";
    }

}
