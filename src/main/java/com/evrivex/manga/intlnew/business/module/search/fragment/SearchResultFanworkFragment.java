/*
 * Lists fanwork search results by title and opens a fanwork detail screen for the tapped entry.
 * initParams reads the serialized result JsonTO from the arguments, keeps it in detail and uses
 * its children as items, or shows the activity's failure text when "isFailed" is set. A tap passes
 * the tapped item, the whole detail result and the position, so detail's child list has to match
 * the rows on screen. notifyDataSetChanged keeps them matched by writing the new items back into
 * detail. Refreshing needs the adapter built in initListView.
 */
package com.evrivex.manga.intlnew.business.module.search.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.fanwork.activity.FanworkDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFanworkFragment extends BaseFragment {

	private ListView listView;
	private FanworkResultAdapter adapter;
	private LayoutInflater inflater;

	private TextView emptyText;

	private List<JsonTO> items;
	/**
	 * Full result sent to the detail screen as the list of all fanworks. Its child list is the one
	 * the rows are built from when it is non-empty.
	 */
	private JsonTO detail;

	private Bundle arguments;

	/**
	 * A row with a null id ignores the tap. position indexes both items and detail's child list;
	 * the two hold the same list after initParams with a non-empty result and after each
	 * notifyDataSetChanged.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle = new Bundle();
			if (items.get(position).getId() != null) {
				bundle.putSerializable(ExtraKeys.EXTRA_JSON_TO, items.get(position));
				bundle.putSerializable(ExtraKeys.EXTRA_ALL_FANWORK_JSON_TO, detail);
				bundle.putInt(ExtraKeys.EXTRA_POSITION, position);
				Intent intent = new Intent(getActivity(), FanworkDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_result_fanwork_fragment, null);
		activity.loadingView.setVisibility(View.GONE);
		this.inflater = inflater;
		initParams(view);
		return view;
	}

	private void initParams(View view) {
		listView = (ListView) view.findViewById(R.id.searchResultFanworkLV);
		emptyText = (TextView) view.findViewById(R.id.noSearchResultTX);
		items = new ArrayList<JsonTO>();
		arguments = getArguments();
		if (arguments != null) {
			if (arguments.getBoolean("isFailed")) {
				emptyText.setVisibility(View.GONE);
				activity.defaultTextLayout.setVisibility(View.VISIBLE);
				activity.defaultTextView.setVisibility(View.VISIBLE);
			} else {
				detail = (JsonTO) arguments
						.getSerializable(ExtraKeys.EXTRA_JSON_TO);
				if (detail != null && detail.getChild() != null
						&& detail.getChild().size() > 0) {
					items = detail.getChild();
				}
				initListView();
			}
		}
	}

	private void initListView() {
		// An empty list shows the no-result text but still gets an adapter, so later data can fill
		// it.
		if (items == null || items.size() <= 0) {
			emptyText.setVisibility(View.VISIBLE);
		}
		adapter = new FanworkResultAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void notifyDataSetChanged(JsonTO data, int request) {
		// The adapter sees the new list at once because getCount and getView read items directly.
		items = data.getChild() != null ? data.getChild() : new ArrayList<JsonTO>();
		adapter.notifyDataSetChanged();
		// detail is created if needed and given the same list instance, so the click extras
		// describe the rows now shown.
		if (detail == null) {
			detail = new JsonTO();
		}
		detail.setChild(items);
		
	}

	class FanworkResultHolder {
		public TextView titleText = null;
	}

	class FanworkResultAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FanworkResultHolder holder;
			// Recycled rows reuse the holder stored in their tag, so the title view is looked up
			// once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_result_fanwork_lv_item,
						null);
				holder = new FanworkResultHolder();
				holder.titleText = (TextView) convertView.findViewById(R.id.searchResultFanworkTxt);
				convertView.setTag(holder);
			} else {
				holder = (FanworkResultHolder) convertView.getTag();
			}

			// Each bound row gets its title set, replacing any text left on a recycled row.
			if (items.size() > 0) {
				JsonTO item = items.get(position);
				holder.titleText.setText(item.getTitle());
			}

			return convertView;
		}

	}
}
