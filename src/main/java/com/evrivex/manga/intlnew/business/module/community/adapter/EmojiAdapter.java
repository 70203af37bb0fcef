/*
 * Supplies the cells of an emoji grid from a list of EmojiItem, inflating one image cell per item
 * and reusing cells through a holder kept in the view's tag. Each cell shows the delete icon, a
 * blank, or the emoji's image, depending on the item's resource id and code.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.to.EmojiItem;

import java.util.List;

public class EmojiAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<EmojiItem> emojis;
	/**
	 * This is fixed at construction from the list's size, so items added to or removed from that
	 * list later do not change the cell count.
	 */
	private int count = 0;

	public EmojiAdapter(Context ctx, List<EmojiItem> datas) {
		inflater = LayoutInflater.from(ctx);
		emojis = datas;
		count = datas.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmojiViewHolder holder;
		EmojiItem emoji = emojis.get(position);
		if (convertView == null) {
			holder = new EmojiViewHolder();
			convertView = inflater.inflate(R.layout.bbs_write_emoji, null);
			holder.image = (ImageView) convertView.findViewById(R.id.item_iv_face);
			convertView.setTag(holder);
		} else {
			holder = (EmojiViewHolder) convertView.getTag();
		}

		// The delete icon is recognised by its drawable id and shown with no background and no
		// tag.
		if (emoji.getResId() == R.drawable.face_del_icon) {
			convertView.setBackgroundDrawable(null);
			holder.image.setImageResource(emoji.getResId());
		} else {
			// An item with an empty code becomes a blank filler cell. Clearing the image means a
			// reused cell does not keep the emoji it showed before.
			if (TextUtils.isEmpty(emoji.getCode())) {
				convertView.setBackgroundDrawable(null);
				holder.image.setImageDrawable(null);
			} else {
				// The item is stored on the ImageView's tag, so code handling the view can read
				// back which emoji it shows.
				holder.image.setTag(emoji);
				holder.image.setImageResource(emoji.getResId());
			}
		}
		return convertView;
	}

	private class EmojiViewHolder {
		private ImageView image;
	}

}
