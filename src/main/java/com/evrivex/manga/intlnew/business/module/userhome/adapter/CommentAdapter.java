/*
 * Feeds a ListView with comment rows for a user home screen. Each row shows the avatar, name,
 * date, emoji-rendered text and the like and reply counts. Rows are inflated once and then reused
 * through a view holder kept in each row's tag. All data comes from one internal list: addComments
 * appends to it and setComments replaces its contents.
 */
package com.evrivex.manga.intlnew.business.module.userhome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated, not on
	 * every rebind.
	 */
	class CommentViewHolder {
		private TextView name = null;
		private TextView time = null;
		private TextView content = null;
		private TextView likeCount = null;
		private ImageView likeIcon = null;
		private TextView replyCount = null;
		private RoundImageView avatar = null;
	}
	
	private Context context;
	/**
	 * Owned by the adapter and never null; setComments and addComments copy elements into it
	 * rather than keeping the caller's list.
	 */
	private List<CommentJsonTO> comments = new ArrayList<CommentJsonTO>();
	
	public CommentAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Appends after the existing rows and asks the list to redraw, so later pages can be added
	 * without reloading earlier ones.
	 */
	public void addComments(List<CommentJsonTO> comments) {
		this.comments.addAll(comments);
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommentViewHolder holder;
		// A null convertView means no row is free for reuse, so a new one is inflated and its
		// holder is stored as the tag; otherwise the holder from the earlier inflation is read
		// back from the tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.user_home_comments_item, null);
			holder = new CommentViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_user_home_comments_item_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_user_home_comments_item_time);
			holder.content = (TextView) convertView.findViewById(R.id.tv_user_home_comments_item_content);
			holder.likeCount = (TextView) convertView.findViewById(R.id.tv_user_home_comments_item_praiseNormal);
			holder.likeIcon = (ImageView) convertView.findViewById(R.id.iv_user_home_comments_item_praiseNormal);
			holder.replyCount = (TextView) convertView.findViewById(R.id.tv_user_home_comments_item_comment);
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.riv_user_home_comments_item_profile);
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}
		//判断List是否为空
		if (this.comments.size() > 0) {
			CommentJsonTO comment = this.comments.get(position);
			ImageLoaderHelper.getInstance().displayWithFallback(comment.getUserImageUrl(), holder.avatar, R.drawable.avatar);
			holder.name.setText(comment.getUserName());
			holder.time.setText(comment.getCreateCommentDateStr());
			holder.content.setText(EmojiManager.getInstance().toSpannable(this.context, comment.getCommentDetail()));
			// Counts are turned into strings first so their length can be checked: any text longer
			// than four characters, such as 12345, is shown as 9999.
			String likeCount = comment.getLikeCount() + "";
			String replyCount = comment.getReplyCount() + "";
			holder.likeCount.setText(likeCount);
			holder.replyCount.setText(replyCount);
			if (likeCount.length() > 4) {
				holder.likeCount.setText("9999");
			}
			if (replyCount.length() > 4) {
				holder.replyCount.setText("9999");
			}
			holder.likeIcon.setImageResource(R.drawable.praisenormol);
		}
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		return this.comments.size();
	}

	@Override
	public Object getItem(int position) {
		return this.comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * setter
	 * @param comments
	 */
	public void setComments(List<CommentJsonTO> comments) {
		// Replaces the internal list's contents in place but does not call notifyDataSetChanged,
		// so the caller must do that for the rows to redraw.
		this.comments.clear();
		this.comments.addAll(comments);
	}
	
	/**
	 * getter
	 * @return comments
	 */
	public List<CommentJsonTO> getComments() {
		// Returns the internal list itself, so changes made through it change what the adapter
		// shows.
		return this.comments;
	}
}
