/*
 * Fills an Android list or grid with one row per Album, showing its bucket name, its image count
 * and a cover taken from the album's first image. getView inflates bbs_pictruebig_item only when
 * no recycled row is offered, and keeps the found child views in an AlbumViewHolder stored as the
 * row's tag, so reused rows skip the lookups. The adapter keeps the list given to the constructor
 * rather than copying it.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.to.Album;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.List;

/**
 * 相册列表适配器
 */
public class AlbumAdapter extends BaseAdapter {
	private Activity activity;
	private List<Album> albums;

	public AlbumAdapter(Activity activity, List<Album> albums) {
		this.activity = activity;
		this.albums = albums;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view asks for no rows and getView never reads the
		// list.
		return albums == null ? 0 : albums.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new AlbumViewHolder();
			convertView = View.inflate(activity, R.layout.bbs_pictruebig_item,
					null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.isselected);
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.name);
			viewHolder.countText = (TextView) convertView
					.findViewById(R.id.count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AlbumViewHolder) convertView.getTag();
		}
		// position runs from 0 to getCount() - 1, so when a row is asked for, albums is non-null
		// and holds that index.
		Album item = albums.get(position);
		// Adding "" turns the int count into text; passing the bare int to setText would make
		// Android read it as a string resource id.
		viewHolder.countText.setText(item.imageCount + "");
		viewHolder.nameText.setText(item.bucketName);
		// The selection mark is hidden on every album row.
		viewHolder.selectedIcon.setVisibility(View.GONE);

		if (item.images != null && item.images.size() > 0) {
			String path = item.images.get(0).imagePath;
			viewHolder.image.setTag(path);

			String imgPath = "file:///" + path;

			ImageLoaderHelper.getInstance().display(imgPath, viewHolder.image, R.drawable.ic_img_loading_bigeye,R.drawable.ic_img_loading_bigeye);
		} else {
			// Clearing the bitmap stops a recycled row from still showing the cover of the album
			// it showed before.
			viewHolder.image.setImageBitmap(null);
		}
		return convertView;
	}

	class AlbumViewHolder {
		private ImageView image;
		private ImageView selectedIcon;
		private TextView nameText;
		private TextView countText;
	}

}
