/*
 * Sectioned list adapter for manga sources grouped by language. Each entry in languages is a
 * section, and its rows come from the list mapped to that language in sourcesByLanguage. A row is
 * checked when its keyword matches, ignoring case, the keyword stored under KEY_SOURCE in the
 * KEY_CHECKED_SOURCE preference file. checkedStates is keyed by the string form of each JsonTO
 * item.
 */
package com.evrivex.manga.intlnew.business.module.setting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.PreferenceUtil;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.custom.pinnedheaderlistview.SectionedBaseAdapter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MangaSourceAdapter extends SectionedBaseAdapter {
	/**
	 * Keys come from String.valueOf on each source item, so they depend on that item's string
	 * form.
	 */
	private HashMap<String, Boolean> checkedStates = new HashMap<>();
	private List<String> languages;
	private Map<String, List<JsonTO>> sourcesByLanguage;
	private List<JsonTO> sources;
	private String selectedKeyword;
	private Context context;

	public MangaSourceAdapter(Context context, List<JsonTO> sources, List<String> strings,
			List<Integer> sectionToPosition, Map<String, List<JsonTO>> sourcesByLanguage) {
		super();
		this.context = context;
		this.sources = sources;
		this.languages = strings;
		this.sourcesByLanguage = sourcesByLanguage;

		// The loop calls getCountForSection, which reads languages and sourcesByLanguage, so both
		// must be assigned before it runs.
		for (int i = 0; i < strings.size(); i++) {
			for (int j = 0; j < getCountForSection(i); j++) {
				this.checkedStates.put(String.valueOf(this.sourcesByLanguage.get(strings.get(i)).get(j)), false);
			}
		}

	}

	@Override
	public Object getItem(int section, int position) {
		return null;
	}

	@Override
	public long getItemId(int section, int position) {
		return sources.size();
	}

	@Override
	public int getSectionCount() {
		return languages.size();
	}

	/**
	 * Each language in the list must have a non-null list in the map, or this lookup fails.
	 */
	@Override
	public int getCountForSection(int section) {

		return sourcesByLanguage.get(languages.get(section)).size();
	}

	@Override
	public View getItemView(int section, final int position, View convertView, ViewGroup parent) {
		LinearLayout layout = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflater.inflate(R.layout.setting_manga_sources_lv_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}

		RadioButton rButton = (RadioButton) layout.findViewById(R.id.mangaSourcesTitle);
		TextView textView = (TextView) layout.findViewById(R.id.mangaSourcesViews);
		View divider = (View) layout.findViewById(R.id.mangaSourcesDivider);

		// The last row of each section hides its divider; INVISIBLE keeps the row's height
		// unchanged.
		if (position == getCountForSection(section) - 1) {
			divider.setVisibility(View.INVISIBLE);
		} else {
			divider.setVisibility(View.VISIBLE);
		}

		JsonTO item = sourcesByLanguage.get(languages.get(section)).get(position);
		// Falls back to the keyword when the title is null or empty.
		rButton.setText(TextUtils.isEmpty(item.getTitle()) ? item.getKeyword() : item.getTitle());

		Integer viewCount = null;
		try {
			// A null or non-numeric views value leaves the count text empty. For example,
			// "1234567" is shown as "1,234,567 +".
			viewCount = Integer.parseInt(item.getViews());
		} catch (Exception e) {
		}
		textView.setText(viewCount != null ? new DecimalFormat("#,###,###").format(viewCount) + " +" : "");

		// The stored keyword is read again on every row bind, with a default used when none is
		// stored yet.
		selectedKeyword = (String) PreferenceUtil.getFileValue(context, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE,
				"mangapark");

		// A match writes the item's own keyword back, so the stored value takes that item's letter
		// case.
		if (selectedKeyword.equalsIgnoreCase(item.getKeyword())) {
			this.checkedStates.put(String.valueOf(sourcesByLanguage.get(languages.get(section)).get(position)), true);
			PreferenceUtil.putFileValue(context, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, item.getKeyword());
		}

		if (!(this.checkedStates.get(String.valueOf(position)) != null
				&& this.checkedStates.get(String.valueOf(position)))) {
			this.checkedStates.put(String.valueOf(position), false);
		}

		// Unboxes the entry for this item, which the constructor seeded as false.
		rButton.setChecked(getCheckedStates().get(String.valueOf(sourcesByLanguage.get(languages.get(section)).get(position))));
		return layout;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		LinearLayout layout = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflater.inflate(R.layout.setting_manga_sources_header_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		TextView textView = (TextView) layout.findViewById(R.id.manga_sources_language);
		textView.setText(languages.get(section).toString());
		return layout;
	}

	public HashMap<String, Boolean> getCheckedStates() {
		return checkedStates;
	}

}
