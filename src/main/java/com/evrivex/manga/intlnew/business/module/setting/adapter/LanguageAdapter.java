/*
 * List adapter that shows language options as radio buttons. The checked option is the one whose
 * position matches the value stored under KEY_LANGUAGE. Its default of -1 matches no position, so
 * nothing is checked until a value is stored. checkedStates is keyed by position strings and is
 * rewritten for each row in getView.
 */
package com.evrivex.manga.intlnew.business.module.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.PreferenceUtil;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;

import java.util.HashMap;

public class LanguageAdapter extends BaseAdapter {
	private Context context;
	private String[] options;
	/**
	 * Keys are row positions as strings, for example "0" for the first option.
	 */
	private HashMap<String, Boolean> checkedStates = new HashMap<>();
	private LayoutInflater inflater;

	public LanguageAdapter(Context context, String[] options) {
		super();
		this.context = context;
		this.options = options;
		inflater = LayoutInflater.from(context);

		// One false entry per option, so getView never reads a missing key.
		for (int i = 0; i < options.length; i++) {
			checkedStates.put(String.valueOf(i), false);
		}

	}

	@Override
	public int getCount() {
		return options.length;
	}

	@Override
	public Object getItem(int position) {
		return options[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.setting_language_item, null);
		}

		RadioButton rb = (RadioButton) view.findViewById(R.id.languageSortOption);
		rb.setText(options[position].trim());

		// The stored value is read again for every bound row, so a change to it shows up on the
		// next redraw.
		if (position == (int) PreferenceUtil.getValue(context, PrefKeys.KEY_LANGUAGE, -1)) {
			checkedStates.put(String.valueOf(position), true);
			PreferenceUtil.putValue(context, PrefKeys.KEY_LANGUAGE, position);
		} else {
			checkedStates.put(String.valueOf(position), false);
		}

		// Reads back the entry written just above, so it is never null.
		rb.setChecked(getCheckedStates().get(String.valueOf(position)));

		return view;
	}

	public HashMap<String, Boolean> getCheckedStates() {
		return checkedStates;
	}

}
