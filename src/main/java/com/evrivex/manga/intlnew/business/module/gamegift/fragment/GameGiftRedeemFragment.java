/*
 * Lists all available gifts grouped under date headers in a pinned-header list, built the same way
 * as the code list but with RedeemListAdapter. onCreateView only binds views; every onResume binds
 * them again and reloads the list from cache, so returning to the fragment always refreshes it.
 * notifyDataSetChanged replaces items with the response, regroups them by update time and sets a
 * new adapter. Tapping a gift opens GameGiftDetailActivity with return tab 0 and finishes the host
 * activity.
 */
package com.evrivex.manga.intlnew.business.module.gamegift.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.gamegift.activity.GameGiftDetailActivity;
import com.evrivex.manga.intlnew.business.module.gamegift.fragment.adapter.RedeemListAdapter;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.custom.pinnedheaderlistview.PinnedHeaderListView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameGiftRedeemFragment extends BaseFragment {
	private PinnedHeaderListView listView;
	private List<JsonTO> items;
	private RedeemListAdapter adapter;
	private List<String> dates;
	private Map<String, List<JsonTO>> itemsByDate;
	private List<Integer> dateOffsets;
	private Map<String, Integer> dateToPosition;

	private LinearLayout promptView;
	private Button refreshButton;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No data is requested here; the request is made in onResume, which follows onCreateView.
		rootView = inflater.inflate(R.layout.gamegift_redeem_fragment, null);
		layoutInflater = inflater;
		initParams(rootView);
		return rootView;
	}

	private void retrieveData() {
		if (NetworkChecker.isNetworkAvailable(activity)
				&& !BookInfoStore.requestFailed) {
			// Shows the loading view itself before the request, since this runs on every resume.
			activity.loadingView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			RetrieveDataService service = new RetrieveDataService(this);
			service.loadFromCache("http://api.comics.example/mangaapi/android/gift/allGifts/"
					+ deviceId);
		} else {
			promptView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			activity.loadingView.setVisibility(View.GONE);
		}
	}

	private void initParams(View view) {

		String tile = getResources().getString(R.string.gamegiftDetialTitle);
		activity.setActionTile(tile);
		listView = (PinnedHeaderListView) view
				.findViewById(R.id.gameGiftReddeemLV);
		items = new ArrayList<JsonTO>();

		promptView = (LinearLayout) view
				.findViewById(R.id.default_network_prompt_view);
		refreshButton = (Button) promptView
				.findViewById(R.id.default_network_prompt_refresh_btn);
		// Retry hides the prompt, shows loading, calls BookInfoStore.isPublishPass and tries
		// again; retrieveData still shows the prompt if its checks fail.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				promptView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				activity.loadingView.setVisibility(View.VISIBLE);
				BookInfoStore.isPublishPass(activity, true);
				retrieveData();
			}
		});
	}

	@Override
	public void notifyDataSetChanged(JsonTO MynewsMessage, int status) {
		// Clearing first keeps items from growing on each reload triggered by a resume.
		items.clear();
		items.addAll(MynewsMessage.getChild());
		promptView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		activity.loadingView.setVisibility(View.GONE);
		initData();
		initListView();
	}

	/**
	 * Groups items by update time into dates, itemsByDate, dateOffsets and dateToPosition, with
	 * each group in response order.
	 */
	private void initData() {
		dates = new ArrayList<String>();
		itemsByDate = new HashMap<String, List<JsonTO>>();
		dateOffsets = new ArrayList<Integer>();
		dateToPosition = new HashMap<String, Integer>();
		for (int i = 0; i < items.size(); i++) {
			JsonTO item = new JsonTO();
			item = items.get(i);
			String date = item.getUpdateTime(); // 从这里取时间
			if (dates.contains(date)) {
				itemsByDate.get(date).add(item);
			} else {
				dates.add(date);
				List<JsonTO> ides = new ArrayList<JsonTO>();
				ides.add(item);
				itemsByDate.put(date, ides);
			}
		}

		// 排序
		Collections.sort(dates, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareDates((String) lhs, (String) rhs);
			}

			// Reverse string order, so "b" sorts before "a"; for fixed-width yyyyMMdd strings this
			// is newest first.
			public int compareDates(String lhs, String rhs) {
				return rhs.compareTo(lhs);
			}
		});

		// Offsets accumulate group sizes: groups of 3, 2 and 4 items give offsets 0, 3 and 5.
		int position = 0;
		for (int i = 0; i < dates.size(); i++) {
			dateToPosition.put(dates.get(i), position);
			dateOffsets.add(position);
			position += itemsByDate.get(dates.get(i)).size();
		}
	}

	private void initListView() {
		adapter = new RedeemListAdapter(context, items, dates, dateOffsets,
				itemsByDate);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	private PinnedHeaderListView.OnItemClickListener itemClickListener = new PinnedHeaderListView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int sectionPosition, int positionInSection, long id) {
			// The section and in-section positions index the sorted dates and that date's group.
			JsonTO detail = new JsonTO();
			detail = itemsByDate.get(dates.get(sectionPosition)).get(
					positionInSection);

			Intent intentDetail = new Intent(getActivity(),
					GameGiftDetailActivity.class);
			Bundle extras = new Bundle();
			extras.putString("GiftId", detail.getId().toString());
			// 0 is the tab index the detail screen returns to on back.
			extras.putInt("fromRedeemOrCode", 0);
			intentDetail.putExtras(extras);
			startActivity(intentDetail);
			activity.finish();
		}

		@Override
		public void onSectionClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}
	};

	@Override
	public void onRequestFailed(String errorMessage) {
		promptView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		activity.loadingView.setVisibility(View.GONE);
	}

	
	 @Override
	 public void onResume() {
	 	super.onResume();
		 initParams(rootView);
		 retrieveData();
	 }
}
