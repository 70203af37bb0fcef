/*
 * Makes CommunityFragment load the all-topics feeds by returning the type string it compares
 * against.
 */
package com.evrivex.manga.intlnew.business.module.community.fragment;

public class CommunityALLFragment extends CommunityFragment {

    @Override
    protected String getCommunityType() {
        return "CommunityAll";
    }
}
