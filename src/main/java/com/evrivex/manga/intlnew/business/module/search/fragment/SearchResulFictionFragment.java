/*
 * Shows fiction search results, passed in as a serialized JsonTO, in a plain ListView and opens
 * the detail screen for a tapped entry. onCreateView hides the host activity's loading view and
 * calls initParams. When the "isFailed" argument is set, initParams shows the activity's failure
 * text; otherwise it takes the result's child list as items and builds the adapter. The adapter,
 * the click listener and notifyDataSetChanged all read the same items field, so replacing it and
 * notifying the adapter is what refreshes the rows. notifyDataSetChanged depends on the adapter
 * that initListView creates, and that is built only for arguments that are present and not failed.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchResulFictionFragment extends BaseFragment {

	private ListView listView;
	private FictionResultAdapter adapter;
	private LayoutInflater inflater;

	private TextView emptyText;

	/**
	 * Rows shown by the adapter. It starts as an empty list and is replaced by the argument's
	 * children only when that list has at least one entry.
	 */
	private List<JsonTO> items;
	private JsonTO detail;

	private Bundle arguments;

	/**
	 * Opens DetailActivity with the tapped row's id and type, and ignores the tap when the id is
	 * null. The position indexes items directly, which matches the adapter's layout of one row per
	 * item.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle = new Bundle();
			if (items.get(position).getId() != null) {
				bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, items.get(position)
						.getId());
				bundle.putString(ExtraKeys.EXTRA_TYPE, items.get(position)
						.getType());
				Intent intent = new Intent(getActivity(), DetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_result_fragment, null);
		activity.loadingView.setVisibility(View.GONE);
		// Kept for the adapter, which inflates its row layouts with it.
		this.inflater = inflater;
		initParams(view);
		return view;
	}

	private void initParams(View view) {
		listView = (ListView) view.findViewById(R.id.searchResultLV);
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
		// An empty list shows the no-result text but still gets an adapter, so a later
		// notifyDataSetChanged can fill the list.
		if (items == null || items.size() <= 0) {
			emptyText.setVisibility(View.VISIBLE);
		}
		adapter = new FictionResultAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void notifyDataSetChanged(JsonTO data, int request) {
		// Replaces the list wholesale with the new data's children; a null child list becomes an
		// empty list.
		items = data.getChild() != null ? data.getChild() : new ArrayList<JsonTO>();
		adapter.notifyDataSetChanged();
	}

	class FictionResultHolder {
		public ImageView cover = null;
		public TextView topText = null;
		public TextView middleText = null;
		public TextView bottomText = null;
	}

	class FictionResultAdapter extends BaseAdapter {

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
			// Row ids are simply the positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FictionResultHolder holder;
			// Rows are recycled. A new row is inflated and its child views are cached in a holder
			// stored as the view's tag; a recycled row reuses that holder, so the lookups happen
			// once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_result_lv_item,
						null);
				holder = new FictionResultHolder();
				holder.cover = (ImageView) convertView
						.findViewById(R.id.searchResultItemIV);
				holder.topText = (TextView) convertView
						.findViewById(R.id.searchResultItemTop);
				holder.middleText = (TextView) convertView
						.findViewById(R.id.searchResultItemMiddle);
				holder.bottomText = (TextView) convertView
						.findViewById(R.id.searchResultItemBottom);
				convertView.setTag(holder);
			} else {
				holder = (FictionResultHolder) convertView.getTag();
			}

			if (items.size() > 0) {
				JsonTO item = items.get(position);
				ImageLoaderHelper.getInstance().display(item.getImageUrl(),
						holder.cover, R.drawable.ic_img_loading_book,
						R.drawable.ic_no_image);
				holder.topText.setText(item.getTitle());
				holder.middleText.setText(item.getAuthor());
				// The bottom line is the latest_chapter label followed by the first child's
				// position; a first child at position 57 gives the label followed by 57. Without a
				// usable first child only the label is set, which also replaces text left on a
				// recycled row.
				if (item.getChild() != null && item.getChild().size() > 0
						&& item.getChild().get(0) != null) {
					holder.bottomText.setText(getString(R.string.latest_chapter)
							+ item.getChild().get(0).getPosition());
				} else {
					holder.bottomText
							.setText(getString(R.string.latest_chapter));
				}
			}

			return convertView;
		}

	}
}
