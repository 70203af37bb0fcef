/*
 * Shows the manga of one category as a paged list that grows by one page each time the user pulls
 * up from the end. The category and title come from the intent extras. The sort mode is kept as
 * the string tag HOT, NEW or COM on the sort icon view. The pull listener reads that tag to pick
 * the request, and each entry in the sort popup rewrites it, resets page to 1, empties the list
 * and requests again. Each answer arrives in notifyDataSetChanged, which appends the page plus at
 * most one ad entry, or rolls page back when nothing came.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.litesuits.a.b.a;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.base.to.ApplovinTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.MangaPopListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoriesDetailActivity extends BaseActivity {
	private PullToRefreshListView listView;
	/**
	 * 分类列表适配器
	 **/
	private MangaPopListAdapter adapter;
	/**
	 * Next page to request, counted from 1. A pull raises it before the request; an empty page or
	 * a failed later page lowers it again, so it ends on the last page that actually loaded.
	 */
	private int page = 1;
	private RelativeLayout mainPageLayout;
	/**
	 * Intent extras; every request URL takes its category path segment from here, and the action
	 * bar takes its title.
	 */
	private Bundle extras;
	private PopupWindow sortPopup;
	private TextView sortHotText;
	private TextView sortNewText;
	private ImageView hotArrow;
	private ImageView newArrow;
	private ImageView completedArrow;
	private TextView sortCompletedText;
	private View sortIconView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
		initListView();
		retrieveDataHot();
		initCategoritesSortPopup();
	}

	/**
	 * Builds the path from the site path, then the category, then the page, with a query asking
	 * for hot order. For page 2 the path ends in the category followed by /2. The answer comes
	 * back through notifyDataSetChanged or onRequestFailed.
	 */
	private void retrieveDataHot() {
		if (page == 1) {
			// 首页加载时隐藏主界面
			mainPageLayout.setVisibility(View.GONE);
		}
		String url = "http://b.manga-service.example/mangaapi/android/manga/searchByCategory"
				+ BaseApplication.getInstance().getSitePath() + "/" + extras.getString(ExtraKeys.EXTRA_CATEGORY) + "/"
				+ page + "?type=hot";
		RetrieveDataService ds = new RetrieveDataService(this);

		ds.request(url);
	}

	/**
	 * Same path as retrieveDataHot but with an empty type value; the NEW sort uses it.
	 */
	private void retrieveDataNew() {
		if (page == 1) {
			// 首页加载时隐藏主界面
			mainPageLayout.setVisibility(View.GONE);
		}

		String url = "http://b.manga-service.example/mangaapi/android/manga/searchByCategory"
				+ BaseApplication.getInstance().getSitePath() + "/" + extras.getString(ExtraKeys.EXTRA_CATEGORY) + "/"
				+ page + "?type=";
		RetrieveDataService ds = new RetrieveDataService(this);
		ds.request(url);
		a.c("tag", "urlhttp://b.manga-service.example/mangaapi/android/manga/searchByCategory"
				+ BaseApplication.getInstance().getSitePath() + "/" + extras.getString(ExtraKeys.EXTRA_CATEGORY) + "/"
				+ page + "?type=");
	}

	/**
	 * Same path with the hot type plus a completed status filter; the COM sort uses it.
	 */
	private void retrieveDataCompleted() {
		if (page == 1) {
			// 首页加载时隐藏主界面
			mainPageLayout.setVisibility(View.GONE);
		}

		String url = "http://b.manga-service.example/mangaapi/android/manga/searchByCategory"
				+ BaseApplication.getInstance().getSitePath() + "/" + extras.getString(ExtraKeys.EXTRA_CATEGORY) + "/"
				+ page + "?type=hot&status=completed";
		RetrieveDataService ds = new RetrieveDataService(this);

		ds.request(url);
	}

	/**
	 * Runs first in onCreate because every later step uses the views and extras gathered here.
	 */
	private void initParams() {
		listView = (PullToRefreshListView) this.findViewById(R.id.categoriesDetailContent);
		mainPageLayout = (RelativeLayout) this.findViewById(R.id.categoriesDetailMainPage);
		layoutInflater = LayoutInflater.from(this);
		extras = getIntent().getExtras();
	}

	/**
	 * Capitalizes only the first letter of the title extra, so "action" becomes "Action"; the
	 * title must be non-empty for the substrings. For the completed category the sort icon is
	 * hidden; otherwise it opens the popup through clickListener. The tag is set outside the null
	 * check, so initCategoritesSortPopup and the refresh listener always find one.
	 */
	@SuppressLint("DefaultLocale")
	private void prepareActionBar() {
		sortIconView = categoriesSortLayout;
		if (extras != null) {
			String title = extras.getString(ExtraKeys.EXTRA_TITLE);
			title = title.substring(0, 1).toUpperCase() + title.substring(1, title.length());
			setupActionBarRightIcon(true, false, false);
			setActionTile(title);
			if (title.equalsIgnoreCase("completed")) {
				sortIconView.setVisibility(View.GONE);
			} else {
				sortIconView.setVisibility(View.VISIBLE);
				sortIconView.setOnClickListener(clickListener);
			}
		}

		sortIconView.setTag("HOT");
	}

	private void initListView() {
		adapter = new MangaPopListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// 设置上拉刷新
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(refreshListener);
	}

	/** 初始化排序弹窗 **/
	@SuppressLint("InflateParams")
	private void initCategoritesSortPopup() {
		// Marks the arrow of the mode held in the tag. Called from onCreate, this is always HOT,
		// since prepareActionBar has just set it. Focusable, outside-touchable and a background
		// drawable together let a tap outside close the popup.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View sortView = inflater.inflate(R.layout.popupwindow_categories_sort, null);

		sortPopup = new PopupWindow(sortView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sortPopup.setFocusable(true);

		sortHotText = (TextView) sortView.findViewById(R.id.categories_sort_hot);
		sortNewText = (TextView) sortView.findViewById(R.id.categories_sort_new);

		sortCompletedText = (TextView) sortView.findViewById(R.id.categories_sort_com);
		hotArrow = (ImageView) sortView.findViewById(R.id.categories_sort_arrow1);
		newArrow = (ImageView) sortView.findViewById(R.id.categories_sort_arrow2);
		completedArrow = (ImageView) sortView.findViewById(R.id.categories_sort_arrow3);

		if (sortIconView.getTag().equals("HOT")) {
			hotArrow.setVisibility(View.VISIBLE);
			newArrow.setVisibility(View.INVISIBLE);
			completedArrow.setVisibility(View.INVISIBLE);
		} else if (sortIconView.getTag().equals("NEW")) {
			newArrow.setVisibility(View.VISIBLE);
			hotArrow.setVisibility(View.INVISIBLE);
			completedArrow.setVisibility(View.INVISIBLE);

		} else if (sortIconView.getTag().equals("COM")) {
			completedArrow.setVisibility(View.VISIBLE);
			newArrow.setVisibility(View.INVISIBLE);
			hotArrow.setVisibility(View.INVISIBLE);
		}

		sortHotText.setOnClickListener(clickListener);
		sortNewText.setOnClickListener(clickListener);
		sortCompletedText.setOnClickListener(clickListener);

		sortPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		sortPopup.setOutsideTouchable(true);
	}

	/**
	 * Does nothing before initListView has created the adapter.
	 */
	private void clearAdpter() {
		if (adapter != null) {
			adapter.clearItems();
		}
	}

	/**
	 * Runs on a pull from the end: it moves to the next page and repeats whichever request matches
	 * the current sort tag.
	 */
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {

			page++;
			if (sortIconView.getTag().equals("HOT")) {
				retrieveDataHot();
			} else if ("NEW".equals(sortIconView.getTag())) {
				retrieveDataNew();
			} else if ("COM".equals(sortIconView.getTag())) {
				retrieveDataCompleted();
			}
		}
	};

	/** 列表项点击 **/
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (adapter.getCount() > 0) {
					// List positions run one ahead of adapter indexes, so position 1 reads item 0.
					JsonTO jsonTO = (JsonTO) adapter.getItem(position - 1);
					if (jsonTO != null) {
						// Rows typed applovin are the ad entries built in notifyDataSetChanged,
						// whose keyword holds the click URL.
						if ("applovin".equalsIgnoreCase(jsonTO.getType())) {
							// 打开 applovin 广告链接
							AppLovinSdkUtils.openUrl(CategoriesDetailActivity.this, jsonTO.getKeyword(),
									AppLovinSdk.getInstance(CategoriesDetailActivity.this));
							return;
						}
						Intent detailIntent = new Intent(CategoriesDetailActivity.this, DetailActivity.class);
						Bundle bundle = new Bundle();
						// A missing id is passed as 0, so putLong never unboxes null.
						bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, jsonTO.getId() == null ? 0 : jsonTO.getId());
						bundle.putString(ExtraKeys.EXTRA_TYPE, jsonTO.getType());
						detailIntent.putExtras(bundle);
						startActivity(detailIntent);
					}
				}

			} catch (Exception e) {
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.show_categories_sort:
				if (sortPopup.isShowing()) {
					sortPopup.dismiss();
				} else {
					// Anchors the popup under the sort icon, shifted horizontally by the screen
					// width minus the popup width.
					sortPopup.showAsDropDown(sortIconView, BaseActivity.screenWidth - sortPopup.getWidth(), 0);
				}
				break;
			// Each sort choice closes the popup, stores its tag and moves the arrow. It then shows
			// the loading view and restarts from page 1 on an emptied list before requesting.
			case R.id.categories_sort_hot:
				sortPopup.dismiss();
				sortIconView.setTag("HOT");
				loadingView.setVisibility(View.VISIBLE);
				hotArrow.setVisibility(View.VISIBLE);
				newArrow.setVisibility(View.INVISIBLE);
				completedArrow.setVisibility(View.INVISIBLE);
				page = 1;
				clearAdpter();
				retrieveDataHot();
				break;
			case R.id.categories_sort_new:
				sortPopup.dismiss();
				sortIconView.setTag("NEW");
				loadingView.setVisibility(View.VISIBLE);
				hotArrow.setVisibility(View.INVISIBLE);
				newArrow.setVisibility(View.VISIBLE);
				completedArrow.setVisibility(View.INVISIBLE);
				// NEW and COM also scroll the list back to the top.
				listView.scrollTo(0, 0);
				page = 1;
				clearAdpter();
				retrieveDataNew();
				break;

			case R.id.categories_sort_com:
				sortPopup.dismiss();
				sortIconView.setTag("COM");
				loadingView.setVisibility(View.VISIBLE);
				hotArrow.setVisibility(View.INVISIBLE);
				newArrow.setVisibility(View.INVISIBLE);
				completedArrow.setVisibility(View.VISIBLE);
				listView.scrollTo(0, 0);
				page = 1;
				clearAdpter();
				retrieveDataCompleted();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows the main layout again because the first-page request hid it. It copies the returned
	 * page so that an ad entry can be appended without touching the response's own list.
	 */
	@Override
	public void notifyDataSetChanged(JsonTO pTO, int actionCode) {
		// 隐藏主加载界面
		mainPageLayout.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);

		List<JsonTO> datas = pTO.getChild();
		if (datas != null && !datas.isEmpty()) {
			List<JsonTO> list = new ArrayList<>();
			list.addAll(datas);

			// The ad's call-to-action text goes into author, its click URL into keyword and its
			// impression URL into summary, and the type applovin marks the row for onItemClick.
			ApplovinTO applovinTO = AdvertManager.getListNativeAd(this);
			if (applovinTO != null) {
				JsonTO jsonTO = new JsonTO();
				jsonTO.setImageUrl(applovinTO.imageUrl);
				jsonTO.setTitle(applovinTO.title);
				jsonTO.setAuthor(applovinTO.ctaText);
				jsonTO.setType("applovin");
				jsonTO.setKeyword(applovinTO.clickUrl);
				jsonTO.setSummary(applovinTO.impressionTrackingUrl);
				list.add(jsonTO);
			}

			adapter.addItemsWithAd(list, page);
		} else {
			// An empty page undoes the increment from the pull and shows the end-of-list toast. On
			// page 1 this leaves page at 0, so the next pull asks for page 1 again.
			page--;

			ToastUtils.showLongToast(this, getResources().getString(R.string.end_of_list));
		}

		if (listView.isRefreshing()) {
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onRequestFailed(String msg) {
		// A failed later page undoes the increment made by the pull-up refresh, so the next pull
		// asks for the same page again.
		if (page > 1) {
			page--;
		}

		// The default text appears only when no rows are on screen, so a failed later page keeps
		// the rows already loaded.
		if (adapter.getCount() == 0) {
			defaultTextLayout.setVisibility(View.VISIBLE);
			defaultTextView.setVisibility(View.VISIBLE);
		}

		// Stops the pull indicator whether or not the failure came from a pull.
		if (listView.isRefreshing()) {
			listView.onRefreshComplete();
		}
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_categories_detail;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (adapter != null) {
			adapter.release();
		}
	}
}
