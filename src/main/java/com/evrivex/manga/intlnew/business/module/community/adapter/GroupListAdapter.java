/*
 * Renders a list of groups, each held in a PostInfo whose fields are read by position in the row
 * rather than by name. Content is the picture URL, status a drawable resource id, nickname the
 * title, avatar the value formatted into the posts string, and time the description. Rows are
 * inflated once and reused through a holder in the view's tag, and each bind rewrites all four
 * views.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.to.PostInfo;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.List;

/**
 * 分组列表
 *
 */
public class GroupListAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private Context context;
	
	private List<PostInfo> groups;
	
	public GroupListAdapter(Context context,List<PostInfo> groups){
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.groups=groups;
	}

	@Override
	public int getCount() {
		// The constructor keeps the list by reference, and it must not be null. Changes made to it
		// appear after notifyDataSetChanged.
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		// This returns the position, not the PostInfo; callers map it back through their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if(convertView == null){
			holder=new GroupViewHolder();
			convertView = inflater.inflate(R.layout.group_list_item, null);
			holder.pic = (ImageView) convertView.findViewById(R.id.iv_group_list_item_pic);
			holder.title = (TextView) convertView.findViewById(R.id.tv_group_list_item_title);
			holder.count = (TextView) convertView.findViewById(R.id.tv_group_list_item_count);
			holder.description = (TextView) convertView.findViewById(R.id.tv_group_list_item_description);
			convertView.setTag(holder);
		}else{  
			holder=(GroupViewHolder)convertView.getTag();
		}
		
		PostInfo g = groups.get(position);
		// With no URL, the row falls back to a local drawable. The bitmap is cleared first so that
		// a reused row does not show the previous group's picture over the new background.
		if (TextUtils.isEmpty(g.getContent())) {
			holder.pic.setImageBitmap(null);
			holder.pic.setBackgroundResource(g.getStatus());
		} else {
			// The same loading drawable is passed for both drawable arguments of displayRaw.
			ImageLoaderHelper.getInstance().displayRaw(g.getContent(), holder.pic, R.drawable.ic_img_loading_categories, R.drawable.ic_img_loading_categories);
		}

		holder.title.setText(g.getNickname());
		// The count line is the posts string resource formatted with the value returned by
		// getAvatar.
		holder.count.setText(context.getString(R.string.posts, g.getAvatar()));
		holder.description.setText(g.getTime());
		return convertView;
	}
	
	public class GroupViewHolder {
		public ImageView pic =null;
		public TextView title =null;
		public TextView count =null;
		public TextView description =null;
	}

}
