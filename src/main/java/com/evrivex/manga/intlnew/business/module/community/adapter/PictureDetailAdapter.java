/*
 * Shows one album's images in a grid and lets the user toggle each one, keeping a running count
 * and two path lists. Each tap flips ImageItem.isSelected, updates the row's mark, adjusts
 * selectedCount, tells the SelectionListener and records the path in selectedPaths or
 * unselectedPaths. Selecting works only while maxSelectable plus selectedCount is below 8; past
 * that, a tap on an unselected image sends message 0 to the supplied handler instead. Both path
 * lists are returned live, not copied.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.to.ImageItem;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class PictureDetailAdapter extends BaseAdapter {
	private Activity activity;
	private List<ImageItem> items;
	/**
	 * Gets each path as it becomes selected; deselecting does not remove it here.
	 */
	private List<String> selectedPaths = new ArrayList<>();
	/**
	 * Gets each path as it is deselected, and loses matching entries when that path is selected
	 * again.
	 */
	private List<String> unselectedPaths = new ArrayList<>();
	private int selectedCount = 0;
	private Handler handler;
	/**
	 * Counted together with selectedCount against a total of 8, e.g. maxSelectable 5 allows 3 new
	 * selections; left unset it is 0, allowing 8.
	 */
	private int maxSelectable;
	private SelectionListener selectionListener = null;

	public interface SelectionListener {
		void onSelectedCountChanged(int selectedCount);
	}

	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}

	public PictureDetailAdapter(Activity activity, List<ImageItem> items,
								Handler handler) {
		super();
		this.activity = activity;
		this.items = items;
		this.handler = handler;

	}

	public List<String> getSelectedPaths() {
		return selectedPaths;
	}

	public List<String> getUnselectedPaths() {
		return unselectedPaths;
	}

	public void setMaxSelectable(int maxSelectable) {
		this.maxSelectable = maxSelectable;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DetailViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new DetailViewHolder();
			convertView = View.inflate(activity,
					R.layout.bbs_pictruedetail_item, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.isselected);
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.item_image_grid_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DetailViewHolder) convertView.getTag();
		}
		// The click listener captures this same ImageItem, so toggling writes straight into the
		// caller's list element.
		final ImageItem item = items.get(position);
		viewHolder.image.setTag(item.imagePath);

		String imgPath = "file:///" + item.imagePath;
		ImageLoaderHelper.getInstance().display(imgPath, viewHolder.image, R.drawable.ic_img_loading_bigeye,R.drawable.ic_img_loading_bigeye);
		if (item.isSelected) {
			viewHolder.selectedIcon
					.setImageResource(R.drawable.icon_data_select);
			viewHolder.nameText
					.setBackgroundResource(R.drawable.button_shape_noborder_orange);
		} else {
			viewHolder.selectedIcon.setImageResource(-1);
			viewHolder.nameText.setBackgroundColor(0);
		}
		viewHolder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String variablePath = items.get(position).imagePath;
				// Below the limit a tap flips the image either way.
				if (maxSelectable + selectedCount < 8) {
					item.isSelected = !item.isSelected;
					if (item.isSelected) {
						viewHolder.selectedIcon
								.setImageResource(R.drawable.icon_data_select);
						viewHolder.nameText
								.setBackgroundResource(R.drawable.button_shape_noborder_orange);

						// 如果是没有选中的状态就点击选中以后，将图片加入到被选中的队列里面去，并且在没有选中的队列里面把这一项给去掉
						selectedCount++;
						if (selectionListener != null) {
							selectionListener.onSelectedCountChanged(selectedCount);
						}


						// Removes stored unselected paths that the tapped path contains, so a
						// reselected image does not stay in both lists.
						for (int i = 0; i < unselectedPaths.size(); i++) {
							if (variablePath.contains(unselectedPaths.get(i))) {
								unselectedPaths.remove(i);
							}
						}
						selectedPaths.add(variablePath);
					} else if (!item.isSelected) {
						viewHolder.selectedIcon.setImageResource(-1);
						viewHolder.nameText.setBackgroundColor(0);

						selectedCount--;
						if (selectionListener != null) {
							selectionListener.onSelectedCountChanged(selectedCount);
						}

						unselectedPaths.add(variablePath);
					}

				} else if(maxSelectable + selectedCount >= 8 ){
					if(item.isSelected) {
						item.isSelected = !item.isSelected;
						viewHolder.selectedIcon.setImageResource(-1);
						viewHolder.nameText.setBackgroundColor(0);

						selectedCount--;
						if (selectionListener != null) {
							selectionListener.onSelectedCountChanged(selectedCount);
						}

						unselectedPaths.add(variablePath);
					}else{
						// An unselected image tapped at the limit changes nothing here; the
						// handler gets what=0 so the caller can react.
						Message.obtain(handler, 0).sendToTarget();
					}
				}
			}
		});
		return convertView;
	}

	class DetailViewHolder {
		private ImageView image;
		private ImageView selectedIcon;
		private TextView nameText;
	}

}
