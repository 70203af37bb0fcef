/*
 * Shows original works in a pull-to-refresh list that grows by one server page at a time. onCreate
 * binds the views and requests page 1, and each pull from the end raises currentPage and requests
 * the next page. Answers arrive in notifyDataSetChanged or onRequestFailed. These undo the page
 * increase when nothing comes back, replace or extend items, and switch between the loading view,
 * the network prompt and the empty text. The adapter and the click handler read the same items
 * list, and tapping a row opens DetailActivity for that book.
 */
package com.evrivex.manga.intlnew.business.module.original;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of original works, page by page. It is the home screen while the publish check has not
 * passed (the drawer then hides the manga items itself), and is also opened by original-works
 * links.
 */
public class OriginalActivity extends BaseActivity {

	private PullToRefreshListView listView;
	private View networkPromptView;
	/**
	 * Rows of every page loaded so far, in order, shared by the adapter and the click handler.
	 */
	private final List<JsonTO> items = new ArrayList<JsonTO>();
	private OriginalAdapter adapter;
	/**
	 * The 1-based number of the page last requested; it never drops below 1.
	 */
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be bound before retrieveData runs, because it touches the loading view and
		// the list.
		initParams();
		prepareActionBar();
		retrieveData();
		AnalyticsReporter.reportAction(this, "page", "original", 1, "read");
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_fanwork;
	}

	private void initParams() {
		listView = (PullToRefreshListView) findViewById(R.id.fanworkLV);
		networkPromptView = findViewById(R.id.default_network_prompt_view);
		networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry hides the prompt and shows the loading view before asking again
						// for currentPage.
						networkPromptView.setVisibility(View.GONE);
						loadingView.setVisibility(View.VISIBLE);
						retrieveData();
					}
				});
		adapter = new OriginalAdapter();
		listView.setAdapter(adapter);
		// Only a pull past the end triggers a refresh, so a pull always means loading more and
		// never reloads page 1.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Raised before the request; the answer handlers lower it again if that page fails
				// or comes back empty.
				currentPage++;
				retrieveData();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list puts a header at index 0.
				JsonTO item = items.get(position - 1);
				// Rows without an id do nothing when tapped.
				if (item.getId() != null) {
					Intent intent = new Intent(OriginalActivity.this, DetailActivity.class);
					intent.putExtra(ExtraKeys.EXTRA_BOOK_ID, item.getId());
					intent.putExtra(ExtraKeys.EXTRA_TYPE, item.getType());
					startActivity(intent);
				}
			}
		});
	}

	private void prepareActionBar() {
		setupActionBarRightIcon(false, true, true);
		// The title is the original-works title when getIsNeedOpenManga is true, and the home
		// label otherwise.
		setActionTile(getString(getIsNeedOpenManga() ? R.string.group_original_fanwork_title : R.string.home));
		setDrawerLockModeUnlocked();
	}

	private void retrieveData() {
		// With no network, or once BookInfoStore has flagged a failed request, this goes straight
		// to the failure path, which also lowers currentPage.
		if (!NetworkChecker.isNetworkAvailable(this) || BookInfoStore.requestFailed) {
			onRequestFailed("");
			return;
		}
		// The full-screen loading view shows only while nothing is loaded; later pages rely on the
		// pull indicator.
		if (items.isEmpty()) {
			loadingView.setVisibility(View.VISIBLE);
		}
		// The page number doubles as the request index handed back to notifyDataSetChanged.
		new RetrieveDataService(this).fetchData(
				"http://b.comic-service.example/mangaapi/android/original/allOriginal/" + currentPage,
				String.valueOf(currentPage));
	}

	@Override
	public void notifyDataSetChanged(JsonTO result, int page) {
		// A null result and an empty child list are handled alike.
		List<JsonTO> works = result == null ? null : result.getChild();
		if (works == null || works.isEmpty()) {
			// An empty later page means the end; the next pull asks for it again.
			if (currentPage > 1) {
				currentPage--;
			}
		} else {
			// Page 1 replaces the rows, so a repeated first load adds no duplicates; later pages
			// append.
			if (page == 1) {
				items.clear();
			}
			items.addAll(works);
		}
		loadingView.setVisibility(View.GONE);
		networkPromptView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// The empty text shows only when no page has brought any rows.
		defaultTextLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		// If this answer came from a pull, the pull gesture's spinner is ended here.
		if (listView.isRefreshing()) {
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onRequestFailed(String extraMsg) {
		// A failed pull lowers the page again, so the next pull or retry asks for the same page.
		if (currentPage > 1) {
			currentPage--;
		}
		loadingView.setVisibility(View.GONE);
		// Pages already shown stay; only an empty screen turns into the network prompt.
		if (items.isEmpty()) {
			networkPromptView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		if (listView.isRefreshing()) {
			listView.onRefreshComplete();
		}
	}

	/**
	 * Rows are recycled through convertView, and every field is set on each call, so a reused row
	 * shows none of its old text.
	 */
	class OriginalAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row index doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.search_result_lv_item, parent, false);
			}
			JsonTO item = items.get(position);
			ImageLoaderHelper.getInstance().display(item.getImageUrl(),
					(ImageView) convertView.findViewById(R.id.searchResultItemIV), true);
			((TextView) convertView.findViewById(R.id.searchResultItemTop)).setText(item.getTitle());
			((TextView) convertView.findViewById(R.id.searchResultItemMiddle)).setText(item.getAuthor());
			// The first child is the latest chapter, as in the original search results.
			boolean hasLatest = item.getChild() != null && !item.getChild().isEmpty() && item.getChild().get(0) != null;
			((TextView) convertView.findViewById(R.id.searchResultItemBottom)).setText(getString(R.string.latest_chapter)
					+ (hasLatest ? item.getChild().get(0).getPosition() : ""));
			return convertView;
		}
	}
}
