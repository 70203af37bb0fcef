/*
 * Lists community groups from CommunityHandler, labels each with its formatted topic count for the
 * current language, and opens a grouped community screen on tap. The group list and counts are
 * read once in onCreateView, before the view is returned.
 */
package com.evrivex.manga.intlnew.business.module.community.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivity;
import com.evrivex.manga.intlnew.business.module.community.adapter.GroupListAdapter;
import com.evrivex.manga.intlnew.business.module.community.to.PostInfo;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 社区组
 */
public class CommunityGroupFragment extends BaseFragment {

    private ListView listView;
    private List<PostInfo> groups;
    private GroupListAdapter adapter;
    private Map<String, String> groupCounts;
    private String language;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.community_fragment_group, container, false);
        inflater = LayoutInflater.from(getActivity());
        listView = (ListView) view.findViewById(R.id.lv_community_group);

        // The same list object is given to the adapter and read by the click listener, so a tap at
        // position n uses the group at index n.
        groups = CommunityHandler.getInstance().getGroupList(getActivity());
        language = getArguments().getString("language");

        adapter = new GroupListAdapter(getActivity(), groups);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Intent intent = new Intent(getActivity(), CommunityActivity.class);
                intent.putExtra("communityGroupBy", "group");
                // A group's key is its PostInfo user id; the same id looks up its count below.
                intent.putExtra("groupKey", groups.get(position).getUserId());
                startActivity(intent);
            }
        });

        groupCounts = new HashMap<String, String>();
        // The empty map is replaced at once by the handler's map; counts are looked up by group
        // user id.
        groupCounts = CommunityHandler.getInstance().getGroupCounts(getActivity(), language);

        for (PostInfo info : groups) {
            // The formatted count is stored through setAvatar on each group. A group with no entry
            // in the map gets "0".
            info.setAvatar(countFormat(groupCounts.get(info.getUserId())));
        }

        return view;
    }

    /**
     * Returns count with grouping separators, for example "1234567" becomes "1,234,567" in an
     * English locale. A null or unparsable count stays 0 because the parse exception is caught.
     */
    private String countFormat(String count) {
        Long value = 0l;
        try {
            value = Long.parseLong(count);
        } catch (Exception e) {
        }
        return new DecimalFormat("#,###").format(value);
    }

    public ListView getCommunity_group_LV() {
        return listView;
    }
}
