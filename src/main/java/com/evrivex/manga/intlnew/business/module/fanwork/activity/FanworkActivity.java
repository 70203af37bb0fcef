/*
 * Shows a paged list of fanwork entries that grows when the user pulls up at its end, and opens a
 * detail screen for a tapped entry. Each fetch goes through RetrieveDataService with currentPage,
 * and its result comes back through notifyDataSetChanged, which appends to the items list the
 * adapter shares. When there is no network or a request fails, a prompt replaces the list, and its
 * button retries. The back key leaves through goHome rather than returning to the previous screen.
 */
package com.evrivex.manga.intlnew.business.module.fanwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.fanwork.adapter.FanworkAdapter;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

public class FanworkActivity extends BaseActivity {

	private PullToRefreshListView listView;
	/**
	 * Shared by reference with FanworkAdapter, so appending here and notifying the adapter is all
	 * it takes to show new rows.
	 */
	private List<JsonTO> items;
	private RelativeLayout mainPage;
	private FanworkAdapter adapter;
	/**
	 * One-based page number sent with each request; only page 1 hides the main page while it
	 * loads.
	 */
	private int currentPage = 1;
	private JsonTO listHolder;
	private LinearLayout networkPromptView;
	private Button refreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
		initListView();
		retrieveData();
		setSearchResultIndex(3);
		AnalyticsReporter.reportAction(this, "page", "fanwork", Integer.valueOf(1), "read");
	}

	private void retrieveData() {
		// The prompt replaces the list and no request is sent when the device is offline or the
		// shared requestFailed flag is set.
		if (!NetworkChecker.isNetworkAvailable(this) || BookInfoStore.requestFailed) {
			networkPromptView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			return;
		}
		// Later pages keep the loaded list on screen while the next page loads below it.
		if (currentPage == 1) {
			mainPage.setVisibility(View.GONE);
		}
		new RetrieveDataService(this).loadFromCache("http://api.comicreader.example/mangaapi/android/fanwork/allFanwork/"
				+ currentPage);
	}

	private void initParams() {
		layoutInflater = LayoutInflater.from(FanworkActivity.this);
		listView = (PullToRefreshListView) findViewById(R.id.fanworkLV);
		mainPage = (RelativeLayout) findViewById(R.id.fanworkMainPage);
		items = new ArrayList<JsonTO>();
		networkPromptView = (LinearLayout) findViewById(R.id.default_network_prompt_view);
		refreshButton = (Button) networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
		refreshButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the prompt and shows only the loading view while the request runs again;
				// currentPage is not reset, so the same page is asked for.
				networkPromptView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				BookInfoStore.isPublishPass(FanworkActivity.this, true);
				retrieveData();
			}
		});
	}

	private void prepareActionBar() {
		String title = getResources().getString(R.string.announcement);
		setupActionBarRightIcon(true, false, false);
		setActionTile(title);
	}

	private void initListView() {
		if (adapter == null) {
			adapter = new FanworkAdapter(FanworkActivity.this, items);
			listView.setAdapter(adapter);
		}
		listView.setOnItemClickListener(itemClickListener);
		// Only pulling past the bottom triggers a refresh, and on this screen a refresh means
		// loading the next page rather than reloading.
		listView.setMode(Mode.PULL_FROM_END);
		listView.setOnRefreshListener(refreshListener);
	}

	private OnRefreshListener<ListView> refreshListener = new OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// Incremented before the fetch, so pulling while on page 1 requests page 2.
			currentPage++;
			retrieveData();
		}

	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position is treated as one past the items index, so the first entry is
			// reached with position 1.
			JsonTO item = items.get(position - 1);
			Intent intent = new Intent(FanworkActivity.this, FanworkDetailActivity.class);
			Bundle bundle = new Bundle();
			listHolder = new JsonTO();
			listHolder.setChild(items);
			// The tapped item and its update time are passed along, and its index lets the detail
			// screen find it within the full list wrapped in listHolder.
			bundle.putBoolean("isFavorites", false);
			bundle.putSerializable(ExtraKeys.EXTRA_JSON_TO, item);
			bundle.putSerializable(ExtraKeys.EXTRA_ALL_FANWORK_JSON_TO, listHolder);
			bundle.putInt(ExtraKeys.EXTRA_POSITION, position - 1);
			bundle.putString("updateTime", item.getUpdateTime());
			intent.putExtras(bundle);
			startActivity(intent);
		}

	};

	@SuppressWarnings("unchecked")
	@Override
	public void notifyDataSetChanged(JsonTO result, int update) {
		// A null result, or one without children, appends nothing, but the list is still shown and
		// the adapter refreshed.
		if (result != null) {
			if (result.getChild() != null) {
				items.addAll(result.getChild());
			}
		}
		mainPage.setVisibility(View.VISIBLE);
		networkPromptView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		if (listView.isRefreshing())
			listView.onRefreshComplete();
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_fanwork;
	}

	@Override
	public void onRequestFailed(String extraMsg) {
		networkPromptView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		if (listView.isRefreshing())
			listView.onRefreshComplete();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the key-down of Back is consumed; every other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goHome();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
