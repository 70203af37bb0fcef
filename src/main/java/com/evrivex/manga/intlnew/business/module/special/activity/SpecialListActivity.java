/*
 * Lists special events page by page and opens SpecialActivity for the tapped event. onCreate wires
 * the views and requests page 1; pulling up from the end of the list increments page and requests
 * the next one. Each response's children are appended to items, which SpecialAdapter holds by
 * reference, so pages accumulate in order. When the network is unavailable,
 * BookInfoStore.requestFailed is set, or a request fails, a prompt with a retry button takes the
 * list's place.
 */
package com.evrivex.manga.intlnew.business.module.special.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.special.adapter.SpecialAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpecialListActivity extends BaseActivity {

    private PullToRefreshListView listView;
    private SpecialAdapter adapter;

    private List<JsonTO> items;
    private RelativeLayout mainLayout;

    /**
     * Page to request next; starts at 1 and is only ever incremented here.
     */
    private int page = 1;

    private LinearLayout networkPromptView;
    private Button refreshButton;

    @Override
    protected int setContentLayout() {
        return R.layout.activity_special_list;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        initParams();
        prepareActionBar();
        initListView();
        retrieveData();
    }

    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Load-more: the counter advances before the fetch, e.g. from 1 to 2, so the next
            // request path ends in /2.
            page = page + 1;
            retrieveData();
        }
    };

    private void retrieveData() {
        // Either condition shows the network prompt instead, and nothing is requested.
        if (!NetworkChecker.isNetworkAvailable(this) || BookInfoStore.requestFailed) {
            networkPromptView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        } else {
            // Only the first page hides the whole main layout; later pages keep loaded rows
            // visible while the pull indicator runs.
            if (page == 1) {
                mainLayout.setVisibility(View.GONE);
            }
            // The request path ends with the device id and then the page number.
            new RetrieveDataService(this).fetchData("http://b.manga.example/mangaapi/android/special/allEvents/android/" + DeviceInfo.getDeviceId(this) + "/" + page);
        }
    }

    private void initParams() {
        layoutInflater = LayoutInflater.from(this);
        listView = (PullToRefreshListView) findViewById(R.id.specialLV);
        mainLayout = (RelativeLayout) findViewById(R.id.specialMainPage);
        items = new ArrayList<JsonTO>();
        networkPromptView = (LinearLayout) findViewById(R.id.default_network_prompt_view);
        refreshButton = (Button) networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry swaps the prompt for the loading view and calls
                // BookInfoStore.isPublishPass before fetching the current page again.
                networkPromptView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                BookInfoStore.isPublishPass(SpecialListActivity.this, true);
                retrieveData();
            }
        });
    }

    private void prepareActionBar() {
        String actionBarTitle = getResources().getString(R.string.special_list);
        setupActionBarRightIcon(true, false, false);
        setActionTile(actionBarTitle);
    }

    private void initListView() {
        if (adapter == null) {
            // The adapter shares this items list, so addAll in notifyDataSetChanged reaches it
            // without handing over a new list.
            adapter = new SpecialAdapter(SpecialListActivity.this, items);
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(itemClickListener);

        // PULL_FROM_END makes only a pull at the bottom fire refreshListener, turning refresh into
        // loading the next page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(refreshListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position is shifted by one because of the pull-to-refresh header
            JsonTO jsonTO = items.get(position - 1);
            Intent intent = new Intent(SpecialListActivity.this, SpecialActivity.class);
            Bundle bundle = new Bundle();
            // SpecialActivity reads this URL under the same key; it is the allContents path plus
            // the tapped event's id.
            bundle.putString(AppConfig.allContentsKey, "http://b.manga.example/mangaapi/android/special/allContents/" + jsonTO.getId());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    public void notifyDataSetChanged(JsonTO jsonTO, int statusCode) {

        // A null response or one without children adds nothing, but the list is still shown and
        // any pull indicator still ends.
        if (jsonTO != null && jsonTO.getChild() != null)
            items.addAll(jsonTO.getChild());

        mainLayout.setVisibility(View.VISIBLE);
        networkPromptView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();
        // The indicator is ended only when one is running, so a first-page load skips this.
        if (listView.isRefreshing())
            listView.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(String detailError) {
        // Failure shows the same views as the offline branch of retrieveData and also stops a
        // running pull indicator.
        networkPromptView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
    }

}
