/*
 * Returns "CommunityHot", which makes CommunityFragment load the hot-topic feeds.
 */
package com.evrivex.manga.intlnew.business.module.community.fragment;

public class CommunityHOTFragment extends CommunityFragment {
    @Override
    protected String getCommunityType() {
        return "CommunityHot";
    }
}
