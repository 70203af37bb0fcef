/*
 * Shows one text row per category key, using the title that CommunityHandler resolves from the key
 * and the translations map given at construction. Callers load keys with setItems and read them
 * back with getItems. Rows are inflated once and then reused through a holder stored in the view's
 * tag.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.util.List;
import java.util.Map;

public class CategoryNameAdapter extends BaseAdapter {
	
	private List<String> items;
	private LayoutInflater inflater;
	private Map<String, String> translations;
	
	public CategoryNameAdapter(Context ctx, Map<String, String> trans) {
		inflater = LayoutInflater.from(ctx);
		translations = trans;
	}
	
	/**
	 * This only swaps the list reference and does not call notifyDataSetChanged, so rows already
	 * on screen change only after that is called.
	 */
	public void setItems(List<String> items) {
		this.items = items;
	}
	
	public List<String> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list does not ask getView for a position while
		// items is null.
		return (items == null ? 0 : items.size());
	}

	@Override
	public Object getItem(int position) {
		// This returns the position itself rather than the key; callers who want the key read it
		// from getItems.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryNameViewHolder holder;
		if (convertView == null) {
			holder = new CategoryNameViewHolder();
			convertView = inflater.inflate(R.layout.community_grouplist, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.grouponeText);
			convertView.setTag(holder);
		} else {
			holder = (CategoryNameViewHolder)convertView.getTag();
		}
		// Each bind resolves the title again from the key and the shared translations map; no
		// title is cached per row.
		holder.text.setText(CommunityHandler.getInstance().resolveGroupTitle(translations, items.get(position)));
		return convertView;
	}
	
	
	public class CategoryNameViewHolder {
		public TextView text;
	}

}
