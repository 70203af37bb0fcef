package com.evrivex.manga.intlnew.business.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The list is kept by reference: setItems does not copy, so later changes to the caller's list
 * appear in the adapter.
 */
public class BaseListAdapter<T> extends BaseAdapter {

	private List<T> items = new ArrayList<T>();
	private Context context;
	private LayoutInflater inflater;

	public BaseListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public Context getContext() {
		return context;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	/**
	 * A null list is allowed; getCount then reports 0.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void clearItems() {
		if (items != null) {
			// Clears the list in place, which also empties the list the caller passed to setItems.
			items.clear();
		}
		notifyDataSetChanged();
	}

	public void addItems(List<T> addedItems) {
		if (items == null) {
			// With no list yet, the added list itself becomes the backing list. addedItems must
			// not be null on the addAll path.
			setItems(addedItems);
		} else {
			items.addAll(addedItems);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when there is no list; an out-of-range position still throws.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createItemView(position, convertView, parent);
	}

	/**
	 * This method returns child's view according to your required layouts. you
	 * can use ViewHolder to improve the performance of your custom layout's
	 * display. Just like this:
	 *
	 * <pre>
	 * <code>
	 * 	View rowView = convertView;
	 * 	ViewHolder holder;
	 *
	 * 	if (null == rowView) {
	 * 		rowView = getInflater().inflate(R.layout.layout_xx, parent, false);
	 *
	 * 		holder = new ViewHolder();
	 * 		holder.nameView = (TextView) rowView.findViewById(R.id.nameView);
	 * 		...
	 * 		rowView.setTag(holder);
	 *  } else {
	 * 	    holder = (ViewHolder) rowView.getTag();
	 *  }
	 * 	//...
	 * </code>
	 * </pre>
	 */
	protected View createItemView(int position, View convertView, ViewGroup parent) {
		// Subclasses must override this; returning null from getView is not a valid row view.
		return null;
	}

}
