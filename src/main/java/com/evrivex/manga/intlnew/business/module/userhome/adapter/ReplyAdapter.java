/*
 * Feeds a ListView with comment reply rows. Each row shows the replier's avatar, name and reply
 * date, the replied-to comment as a quoted excerpt, and the reply text with an optional colored
 * at-name in front. It uses the same row layout and holder pattern as CommunityReplyAdapter but
 * reads CommentJsonTO fields. The internal list is appended to by addReplies and replaced by
 * setReplies.
 */
package com.evrivex.manga.intlnew.business.module.userhome.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;

import java.util.ArrayList;
import java.util.List;

//---------------------------------------评论的回复------------------------------------------//
public class ReplyAdapter extends BaseAdapter {
	
	/**
	 * Holds the row's child views, looked up once at inflation, including the quote marks around
	 * the excerpt.
	 */
	class ReplyViewHolder {
		private RoundImageView avatar = null;
		private TextView name = null;
		private TextView time = null;
		private TextView title = null;
		private TextView content = null;
		private TextView leftQuote = null;
		private TextView rightQuote = null;
	}
	
	private Context context;
	/**
	 * Owned by the adapter and never null; callers' lists are copied into it.
	 */
	private List<CommentJsonTO> replies = new ArrayList<CommentJsonTO>();
	
	public ReplyAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Appends after the existing replies and redraws, leaving earlier rows in place.
	 */
	public void addReplies(List<CommentJsonTO> replies) {
		this.replies.addAll(replies);
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ReplyViewHolder holder;
		// Only a fresh row is inflated and wired to a new holder; recycled rows read theirs from
		// the tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.user_home_reply_item, null);
			holder = new ReplyViewHolder();
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.riv_user_home_reply_user_profile_image);
			holder.name = (TextView) convertView.findViewById(R.id.tv_user_home_reply_user_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_user_home_reply_user_time);
			holder.title = (TextView) convertView.findViewById(R.id.tv_user_home_reply_user_title);
			holder.content = (TextView) convertView.findViewById(R.id.tv_user_home_reply_user_content);
			holder.leftQuote = (TextView) convertView.findViewById(R.id.tv_user_home_reply_user_title_left_quotation);
			holder.rightQuote = (TextView) convertView.findViewById(R.id.tv_user_home_reply_user_title_right_quotation);
			convertView.setTag(holder);
		} else {
			holder = (ReplyViewHolder) convertView.getTag();
		}
		if (this.replies.size() > 0) {
			CommentJsonTO reply = this.replies.get(position);
			ImageLoaderHelper.getInstance().displayWithFallback(reply.getUserImageUrl(), holder.avatar, R.drawable.avatar);
			holder.name.setText(reply.getUserName());
			// Reply rows show the reply date, not the comment's creation date.
			holder.time.setText(reply.getReplyDateStr());
			holder.leftQuote.setText("\"");
			holder.rightQuote.setText("\"");
			// The excerpt is the text of the comment being replied to.
			holder.title.setText(EmojiManager.getInstance().toSpannable(this.context, reply.getCommentDetail()));
			String rContent = reply.getReplyDetail();
			String rEitName = reply.getReplyAit();
			SpannableStringBuilder sb = new SpannableStringBuilder();
			if (!TextUtils.isEmpty(rEitName)) {
				// The at-name is colored with color_at over its whole length and followed by one
				// space, so the name @xy and the reply ok render as @xy ok.
				SpannableString aitSpan = new SpannableString(rEitName);
				ForegroundColorSpan blueforegroundColorSpan = new ForegroundColorSpan(this.context.getResources().getColor(R.color.color_at));
				aitSpan.setSpan(blueforegroundColorSpan, 0, rEitName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.append(aitSpan).append(" ");
			}
			sb.append(EmojiManager.getInstance().toSpannable(this.context, rContent));
			holder.content.setText(sb);
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
		return this.replies.size();
	}

	@Override
	public Object getItem(int position) {
		return this.replies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * setter
	 * @param replies
	 */
	public void setReplies(List<CommentJsonTO> replies) {
		// Replaces the contents in place and does not notify; the caller must call
		// notifyDataSetChanged.
		this.replies.clear();
		this.replies.addAll(replies);
	}
	
	/**
	 * getter
	 * @return replies
	 */
	public List<CommentJsonTO> getReplies() {
		// Hands out the internal list itself, so edits made through it change the rows.
		return this.replies;
	}
}
