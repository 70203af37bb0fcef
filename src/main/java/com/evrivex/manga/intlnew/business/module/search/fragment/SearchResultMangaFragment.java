/*
 * Shows manga search results grouped under pinned section headers and lets the user re-run the
 * search against other sources. initParams takes the result from the arguments. initListView then
 * sets the empty-state prompt, groups items by their views value through initData and binds a new
 * MangaResultAdapter. searchOtherSources sends the encoded criteria from the activity's intent to
 * RetrieveDataService, with this fragment as its target. notifyDataSetChanged then replaces the
 * results, records in shared preferences that other sources were searched, and rebuilds the list.
 * That preference decides whether the empty text and each section header offer the clickable
 * search-other-sources link.
 */
package com.evrivex.manga.intlnew.business.module.search.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.custom.pinnedheaderlistview.PinnedHeaderListView;
import com.evrivex.manga.intlnew.custom.pinnedheaderlistview.SectionedBaseAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultMangaFragment extends BaseFragment {

	private PinnedHeaderListView listView;
	private MangaResultAdapter adapter;

	private TextView emptyText;

	private List<JsonTO> items;
	/**
	 * Distinct getViews values in the order they first appear; section index i maps to
	 * sectionTitles.get(i).
	 */
	private List<String> sectionTitles;
	/**
	 * Items of each section keyed by title, each list keeping the order the items had in items.
	 */
	private Map<String, List<JsonTO>> sectionItems;
	/**
	 * Flat index at which each section's items start, in section order; positionBySection holds
	 * the same offsets keyed by title.
	 */
	private List<Integer> sectionOffsets;
	private Map<String, Integer> positionBySection;
	private JsonTO detail;

	private Bundle arguments;
	/**
	 * Set from the activity intent's "searchOther" extra, and read only when arguments exist;
	 * otherwise it stays 0. A value of 1 starts an other-source search as soon as the view is
	 * built.
	 */
	private int searchOtherFlag;

	private PinnedHeaderListView.OnItemClickListener itemClickListener = new PinnedHeaderListView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}

		// position is the index within the section, so the item is found through the section title
		// rather than in items. A null id ignores the tap.
		@Override
		public void onSectionItemClick(AdapterView<?> parent, View view, int section,
				int position, long id) {
			JsonTO item = sectionItems.get(sectionTitles.get(section)).get(
					position);
			Bundle bundle = new Bundle();

			if (item.getId() != null) {
				bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, item.getId());
				bundle.putString(ExtraKeys.EXTRA_TYPE, item.getType());
				Intent intent = new Intent(getActivity(), DetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.search_result_manga_fragment, null);

		this.activity.loadingView.setVisibility(View.GONE);

		this.layoutInflater = inflater;
		initParams(view);
		return view;
	}

	private void initParams(View view) {

		listView = (PinnedHeaderListView) view.findViewById(R.id.searchResultLV);
		emptyText = (TextView) view.findViewById(R.id.noSearchResultTX);
		items = new ArrayList<JsonTO>();
		arguments = this.getArguments();

		if (arguments != null) {
			searchOtherFlag = getActivity().getIntent().getIntExtra("searchOther", 0);
			if (arguments.getBoolean("isFailed")) {
				emptyText.setVisibility(View.GONE);
				this.activity.defaultTextLayout.setVisibility(View.VISIBLE);
				this.activity.defaultTextView.setVisibility(View.VISIBLE);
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

		// Runs after the list is set up from the arguments, so the search hides whatever
		// initListView showed until the reply arrives.
		if (searchOtherFlag == 1) {
			searchOtherSources();
		} 

	}

	private void initListView() {

		// The preference becomes true once a reply from other sources arrives; after that the link
		// is no longer offered.
		boolean hasSearchOther = (Boolean) SharedPrefs.getDefaultPreference(this.activity, PrefKeys.KEY_SEARCH_OTHER_MANGA, false);

		if (items == null || items.size() <= 0) {

			emptyText.setVisibility(View.VISIBLE);

			if (hasSearchOther) {
				emptyText.setText(getString(R.string.noSearchResultFound));
			} else {

				String stringResult = this.getResources().getString(R.string.noSearchResult);
				SpannableString searchOptionString = new SpannableString(stringResult); 

				// The link runs from the first occurrence of search_other_sources to the string's
				// last character, which it excludes. A 40-character message with the phrase at
				// index 25 gets both spans over 25 to 39, leaving character 39 plain. If the
				// phrase is missing, the layout's own text stays.
				if (stringResult.contains(getString(R.string.search_other_sources))) {
					int startSearchOption = stringResult.indexOf(getString(R.string.search_other_sources));
					int endSearchOption = stringResult.length() - 1;

					ClickableSpan clickSearchOtherSource = new ClickableSpan() {

						@Override
						public void onClick(View widget) {
							searchOtherSources();
						}
					};

					searchOptionString.setSpan(clickSearchOtherSource, startSearchOption, endSearchOption,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					searchOptionString.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.blue)),
							startSearchOption, endSearchOption,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					emptyText.setText(searchOptionString);
					// Needed for the ClickableSpan to receive taps.
					emptyText.setMovementMethod(new LinkMovementMethod());
				}
			}
		}

		// Sections and the adapter are rebuilt every time this runs, including each time from
		// notifyDataSetChanged.
		initData();
		adapter = new MangaResultAdapter();
		listView.setAdapter(adapter);
		listView.setScroll(true);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Reads the criteria from the hosting activity's intent extras, not from the fragment
	 * arguments; with no extras nothing happens.
	 */
	private void searchOtherSources() {

		final Bundle bundle = this.activity.getIntent().getExtras();

		if (null != bundle) {
			String searchCriteria = criteriaEncode(bundle.getString(ExtraKeys.EXTRA_INPUT_CRITERIA));

			// Encoding yields an empty string only when the criteria were empty or made only of
			// slashes, dots and backslashes, such as "../". In that case a toast is shown and no
			// request is made.
			if ("".equals(searchCriteria)) {
				ToastUtils.showLongToast(context, this.getResources().getString(R.string.no_content));
			} else {
				// The list and prompt are hidden while the request runs; notifyDataSetChanged and
				// onRequestFailed hide the loading view again.
				emptyText.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				this.activity.loadingView.setVisibility(View.VISIBLE);

				RetrieveDataService searchOtherService = new RetrieveDataService(
						SearchResultMangaFragment.this);
				String url = "http://api.mangasite.example/mangaapi/android/common/searchInOtherSource/"
				+ BaseApplication.getInstance().getSiteName() + "/" + searchCriteria;
				searchOtherService.fetchData(url);
			}
		}
	}

	/**
	 * Turns spaces into '+', drops slashes, dots and backslashes, then URL-encodes the result, so
	 * "one piece/2.0" becomes "one+piece20" and then "one%2Bpiece20".
	 */
	private String criteriaEncode(String searchCriteria) {
		searchCriteria = searchCriteria.replaceAll(" ", "+")
				.replaceAll("/", "").replaceAll("\\.", "")
				.replaceAll("\\\\", "");
		// UTF-8 is a charset every Java platform must support, so the catch is not reached in
		// practice.
		try {
			searchCriteria = URLEncoder.encode(searchCriteria,
					"utf-8"); 
		} catch (UnsupportedEncodingException e) {
		}
		return searchCriteria;
	}

	/**
	 * Groups items by getViews() in first-seen order, whether or not equal values are adjacent.
	 * Views [A, B, A, C] give sections A (two items), B and C.
	 */
	private void initData() {
		this.sectionTitles = new ArrayList<String>();
		this.sectionItems = new HashMap<String, List<JsonTO>>();
		this.sectionOffsets = new ArrayList<Integer>();
		this.positionBySection = new HashMap<String, Integer>();

		int index = 0;
		int len = items.size();
		for (index = 0; index < len; index++) {
			JsonTO item = items.get(index);
			String views = item.getViews();
			if (this.sectionTitles.contains(views)) {
				List<JsonTO> itemScoures = sectionItems.get(views);
				itemScoures.add(item);
			} else {
				this.sectionTitles.add(views);
				List<JsonTO> values = new ArrayList<JsonTO>();
				values.add(item);
				this.sectionItems.put(views, values);
			}
		}

		// Running total of section sizes; for the example above the offsets are 0, 2 and 3.
		int offset = 0;
		for (index = 0; index < this.sectionTitles.size(); index++) {
			this.positionBySection.put(this.sectionTitles.get(index), offset);
			this.sectionOffsets.add(offset);
			List<JsonTO> values = sectionItems
					.get(this.sectionTitles.get(index));
			offset = offset + values.size();
		}
	}

	@Override
	public void notifyDataSetChanged(JsonTO data, int request) {
		try {

			this.activity.loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Set before the reply is checked, so even an empty reply switches later prompts to
			// the plain no-result text.
			SharedPrefs.putDefaultPreference(this.activity, PrefKeys.KEY_SEARCH_OTHER_MANGA, true);

			// Results are replaced only when the reply has children; an empty reply leaves the
			// previous sections in the list.
			if (data.getChild() != null && data.getChild().size() > 0) {
				items = data.getChild();

				// detail's child list is refilled in place, or created, so detail mirrors the new
				// items. A copy is used because items is now the reply's own list.
				if (detail != null) {
					if (detail.getChild() != null) {
						detail.getChild().clear();
						detail.getChild().addAll(items);
					} else {
						List<JsonTO> list = new ArrayList<JsonTO>();
						list.addAll(items);
						detail.setChild(list);
					}
				} else {
					detail = data;
				}

				initListView();
			} else {
				// Show not search result found
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(getString(R.string.noSearchResultFound));
			}
		} catch (Exception e) { 
			// failures while showing the results are ignored
		}

	}

	@Override
	public void onRequestFailed(String errorMessage) {
		// A failed other-sources search shows the activity's failure text, as the isFailed
		// branch of initParams does, instead of leaving the list and prompt hidden.
		this.activity.loadingView.setVisibility(View.GONE);
		this.activity.defaultTextLayout.setVisibility(View.VISIBLE);
		this.activity.defaultTextView.setVisibility(View.VISIBLE);
	}

	class MangaResultHolder {
		public ImageView cover = null;
		public TextView topText = null;
		public TextView middleText = null;
		public TextView bottomText = null;
		public View divider = null;
	}

	class MangaResultAdapter extends SectionedBaseAdapter {

		@Override
		public Object getSectionItem(int section, int position) {
			return null;
		}

		@Override
		public long getSectionItemId(int section, int position) {
			return items.size();
		}

		@Override
		public int getSectionCount() {
			return sectionTitles.size();
		}

		@Override
		public int getCountForSection(int section) {
			// Number of rows under a section is the size of that title's list built by initData.
			Object key = sectionTitles.get(section);
			return sectionItems.get(key).size();
		}

		@Override
		public View getItemView(int section, int position, View convertView,
				ViewGroup parent) {
			// A new holder is filled on every call instead of being kept in the view's tag, so
			// each bind repeats the view lookups.
			MangaResultHolder holder = new MangaResultHolder();

			LinearLayout layout;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (LinearLayout) inflater.inflate(
						R.layout.search_result_lv_item, null);
			} else {
				layout = (LinearLayout) convertView;
			}

			holder.cover = (ImageView) layout
					.findViewById(R.id.searchResultItemIV);
			holder.topText = (TextView) layout
					.findViewById(R.id.searchResultItemTop);
			holder.middleText = (TextView) layout
					.findViewById(R.id.searchResultItemMiddle);
			holder.bottomText = (TextView) layout
					.findViewById(R.id.searchResultItemBottom);
			holder.divider = layout.findViewById(R.id.searchResultItemDivider);

			// The last row of each section hides its divider. In a section of three items,
			// positions 0 and 1 show it and position 2 hides it. Both states are set because
			// recycled rows keep the previous visibility.
			if (position == getCountForSection(section) - 1) {
				holder.divider.setVisibility(View.INVISIBLE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}

			if (items.size() > 0) {
				JsonTO item = sectionItems.get(sectionTitles.get(section)).get(
						position);
				ImageLoaderHelper.getInstance().display(item.getImageUrl(),
						holder.cover, R.drawable.ic_img_loading_book,
						R.drawable.ic_no_image);

				holder.topText.setText(item.getTitle());
				holder.middleText.setText(item.getAuthor());
				if (item.getChild() != null && item.getChild().size() > 0
						&& item.getChild().get(0) != null) {
					holder.bottomText.setText(getString(R.string.latest_chapter)
							+ item.getChild().get(0).getPosition());
				} else {
					holder.bottomText
							.setText(getString(R.string.latest_chapter));
				}
			}

			return layout;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView,
				ViewGroup parent) {
			LinearLayout layout;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (LinearLayout) inflater.inflate(
						R.layout.search_result_header_item, null);
			} else {
				layout = (LinearLayout) convertView;
			}

			TextView title = (TextView) layout
					.findViewById(R.id.search_result_title);
			TextView noResultTitle = (TextView) layout
					.findViewById(R.id.no_search_result_title);

			// Read on every header bind, so headers drawn after a reply from other sources drop
			// the prompt.
			boolean hasSearchOther = (Boolean) SharedPrefs.getDefaultPreference(
					activity, PrefKeys.KEY_SEARCH_OTHER_MANGA, false);

			if (hasSearchOther) {
				noResultTitle.setVisibility(View.GONE);
			} else {
				// Every section header shows the search_result_not_satisfied prompt, with the link
				// span placed as for the empty text in initListView.
				noResultTitle.setVisibility(View.VISIBLE);

				String stringResult = getResources().getString(
						R.string.search_result_not_satisfied);
				SpannableString searchOptionString = new SpannableString(
						stringResult); 

				if (stringResult
						.contains(getString(R.string.search_other_sources))) {
					int startSearchOption = stringResult
							.indexOf(getString(R.string.search_other_sources));
					int endSearchOption = stringResult.length() - 1;

					ClickableSpan clickSearchOtherSource = new ClickableSpan() {

						@Override
						public void onClick(View widget) {
							searchOtherSources();
						}
					};

					searchOptionString.setSpan(clickSearchOtherSource,
							startSearchOption, endSearchOption,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					searchOptionString.setSpan(
							new ForegroundColorSpan(
									activity.getResources().getColor(
											R.color.blue)), startSearchOption,
											endSearchOption,
											Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					noResultTitle.setText(searchOptionString);
					noResultTitle
					.setMovementMethod(new LinkMovementMethod());
				}
			}

			// Items with a null or empty views value form a section whose title line is hidden;
			// other sections show search_on followed by the value.
			String viewTitle = sectionTitles.get(section);
			if (viewTitle != null && !"".equals(viewTitle)) {
				title.setVisibility(View.VISIBLE);
				title.setText(getString(R.string.search_on) + viewTitle);
			} else {
				title.setVisibility(View.GONE);
			}

			return layout;
		}

	}
}
