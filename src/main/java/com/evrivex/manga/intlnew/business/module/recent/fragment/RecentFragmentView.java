/*
 * Abstract fragment that lists reading history for one book type, which each subclass chooses
 * through getBookType. onCreateView inflates the layout, looks up the views and creates the
 * RecentManager. Every onResume then builds a fresh adapter and loads that type's entries, newest
 * first. The recents field is shared by the adapter and the click listener. Tapping a row opens
 * DetailActivity with the entry's book id and type. An empty result shows a message specific to
 * the type.
 */
package com.evrivex.manga.intlnew.business.module.recent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.recent.adapter.RecentAdapter;
import com.evrivex.manga.intlnew.business.module.recent.manager.RecentManager;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;

import java.util.ArrayList;
import java.util.List;

public abstract class RecentFragmentView extends BaseFragment {

    private ListView listView;
    private TextView emptyView;
    private RecentAdapter adapter;
    private RecentManager manager;
    /**
     * Starts empty so the first adapter has a list before any query runs. retrieveData then
     * replaces it with each query result.
     */
    private List<RecentTO> recents = new ArrayList<RecentTO>();
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the same list the adapter shows, because retrieveData hands
            // this field to the adapter.
            RecentTO to = recents.get(position);

            Bundle bundle = new Bundle();
            // Book ids are stored as strings and parsed here, so a non-numeric id throws
            // NumberFormatException.
            bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, Long.parseLong(to.getBookID()));
            bundle.putString(ExtraKeys.EXTRA_TYPE, to.getType());

            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    protected abstract String getBookType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_manga_fragment, null);
        initParams(view);
        return view;
    }

    private void initParams(View view) {
        this.listView = (ListView) view.findViewById(R.id.recentMangaLV);
        this.emptyView = (TextView) view.findViewById(R.id.emptyRecent);
        // Stays hidden until a load returns no entries.
        this.emptyView.setVisibility(View.GONE);

        this.manager = new RecentManager(getActivity());
    }

    /**
     * Runs on every onResume, so each return to the foreground installs a new adapter.
     */
    private void initListView() {
        this.adapter = new RecentAdapter(this.recents, getActivity());
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.listView.setAdapter(this.adapter);
        this.adapter.setDataChangeListener(new ChangeListener() {
            @Override
            public void onChanged() {
                retrieveData();
            }
        });
    }

    private void retrieveData() {
        this.recents = this.manager.getRecentsByType(getBookType());
        this.adapter.setItems(this.recents);
        // A null or empty result shows the message matching one of the three subclass types; any
        // other type leaves the view's existing text.
        if (this.recents == null || this.recents.size() <= 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            if (getBookType().equals(ExtraKeys.EXTRA_TAB_MANGA)) {
                this.emptyView.setText(getString(R.string.noRecentedManga));
            } else if (getBookType().equals(ExtraKeys.EXTRA_TAB_ORIGINAL)) {
                this.emptyView.setText(getString(R.string.noRecentedOriginalManga));
            } else if (getBookType().equals(ExtraKeys.EXTRA_TAB_FICTION)) {
                this.emptyView.setText(getString(R.string.noRecentedFiction));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreateView means entries recorded while another screen was
        // open appear when the user returns.
        initListView();
        retrieveData();
    }
}
