/*
 * Binds fanwork entries to list rows, showing each entry's title and a thumbnail whose URL is
 * pulled from the entry's summary HTML. Rows are recycled through a ViewHolder kept in the view's
 * tag. The items list belongs to the caller, so changes the caller makes to it appear after
 * notifyDataSetChanged.
 */
package com.evrivex.manga.intlnew.business.module.fanwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FanworkAdapter extends BaseAdapter {

	static class ViewHolder {
		TextView title = null;
		ImageView image = null;
	}

	private LayoutInflater inflater;
	private List<JsonTO> items;

	public FanworkAdapter(Context context, List<JsonTO> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fanwork_content_lv_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.fanworkContentTitle);
			holder.image = (ImageView) convertView.findViewById(R.id.fanworkContentImg);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (items.size() > 0) {
			JsonTO tempItem = items.get(position);
			holder.title.setText(tempItem.getTitle());
			// A recycled row keeps the previous item's picture unless it is cleared here.
			holder.image.setImageDrawable(null);
			// Only the segment after the first <br> is searched, so a summary without <br> gets no
			// thumbnail.
			String[] strings = tempItem.getSummary().split("<br>");
			List<String> imgList = new ArrayList<String>();
			String img1 = strings.length > 1 ? strings[1] : "";
			String regex = "<img.*?src=\"(.*?)\".*?>";
			Pattern p = Pattern.compile(regex, Pattern.DOTALL);
			Matcher m = p.matcher(img1);
			while (m.find()) {
				imgList.add(m.group());
			}
			if (!imgList.isEmpty()) {
				// Takes the URL between src=" and either the last " alt= or the next quote; for
				// <img src="a.jpg" alt="x">, start is 5 and end is 15, so the substring from 10 to
				// 15 gives a.jpg.
				int start = imgList.get(0).indexOf("src=\"");
				int end = imgList.get(0).lastIndexOf("\" alt=");
				if (end < 0) {
					end = imgList.get(0).indexOf("\"", start + 5);
				}
				// The loading and failure drawables are shown while the thumbnail loads and if it
				// fails.
				ImageLoaderHelper.getInstance().display(imgList.get(0).substring(start + 5, end), holder.image,
						R.drawable.ic_img_loading_fanwork, R.drawable.ic_img_loading_fanwork_failed);
			}
		}
		return convertView;
	}

}
