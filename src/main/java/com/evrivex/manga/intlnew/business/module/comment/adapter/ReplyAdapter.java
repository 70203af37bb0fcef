/*
 * Backs a list of replies to a comment. The adapter keeps its own list of CommentJsonTO items,
 * which updateReplies replaces or extends, and getView binds each item to a recycled row showing
 * avatar, name, time and content with a colored mention prefix. Taps on a row go to the
 * ModuleEventHandler set through setListener, and a long press on the content opens an action
 * dialog; both use the row's position.
 */
package com.evrivex.manga.intlnew.business.module.comment.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ItemActionDialog;
import com.evrivex.manga.intlnew.business.common.pla.view.XListView;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;

import java.util.ArrayList;
import java.util.List;

public class ReplyAdapter extends BaseAdapter{
		private LayoutInflater inflater = null;
		/**
		 * Created once in the constructor and afterwards only cleared or appended to; getReplies
		 * hands out this same list.
		 */
		private List<CommentJsonTO> replies;

		private Context context;
		/**
		 * Every tap handler in getView calls this handler, so it must be set before rows can be
		 * tapped.
		 */
		private ModuleEventHandler listener;

		public void setListener(ModuleEventHandler i) {
			this.listener = i;
		}

		public ReplyAdapter(Context context,
				XListView mListView) {
			this.context = context;
			replies = new ArrayList<CommentJsonTO>();
		}

		/**
		 * With isAll true the current items are dropped first; otherwise new items are appended,
		 * so 5 items plus 3 gives 8. A null list adds nothing and requests no refresh.
		 */
		public void updateReplies(List<CommentJsonTO> replies, boolean isAll) {
			if (isAll) {
				this.replies.clear();
			}

			if (replies != null) {
				this.replies.addAll(replies);
				notifyDataSetChanged();
			}

		}

		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int arg0) {
			return replies.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A fresh row is inflated and its children are looked up once, then kept in a
			// ViewHolder tag so recycled rows skip the lookups.
			if (convertView == null) {

				inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(
						R.layout.activity_comment_detail_reply_item, null);

				holder = new ViewHolder();

				holder.avatar = (RoundImageView) convertView
						.findViewById(R.id.riv_comment_detail_reply_user_profile_image);
				holder.userName = (TextView) convertView
						.findViewById(R.id.tv_comment_detail_reply_user_name);
				holder.replyTime = (TextView) convertView
						.findViewById(R.id.tv_comment_detail_reply_user_time);
				holder.content = (TextView) convertView
						.findViewById(R.id.tv_comment_detail_reply_user_content);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (replies.size() > 0) {
				CommentJsonTO entity = replies.get(position);
				ImageLoaderHelper.getInstance().displayWithFallback(entity.getUserImageUrl(),
						holder.avatar, R.drawable.avatar);
				holder.userName.setText(entity.getUserName());
				holder.replyTime.setText(entity.getReplyDateStr());

				String detail = entity.getReplyDetail();
				String AitUserName = entity.getReplyAit();
				
				// The mention name, if present, comes first in the color_at color and is followed
				// by a space, then comes the detail with emoji converted. Mention "Ann" and detail
				// "hi" give "Ann hi" with only the first three characters colored.
				SpannableStringBuilder contentBuilder = new SpannableStringBuilder();

					if (!TextUtils.isEmpty(AitUserName)) {
						SpannableString atBuilder = new SpannableString(AitUserName);
						// Exclusive on both ends, so text appended after the name does not take
						// its color.
						atBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_at)), 0, AitUserName.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						contentBuilder.append(atBuilder).append(" ");
					}
					contentBuilder.append(EmojiManager.getInstance().toSpannable(context, detail));
				holder.content.setText(contentBuilder);

			}
			
			// Listeners are replaced on every bind so a recycled row reports its current position.
			// Avatar and name send event 10002; time and content send 10001.
			holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// goto_user_detail
					listener.handleEvent(10002, position);
				}
			});
			holder.userName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// goto_user_detail
					listener.handleEvent(10002, position);
				}
			});
			holder.replyTime.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					listener.handleEvent(10001, position);////获取item上的评论并回复那个人
				}
			});
			holder.content.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					listener.handleEvent(10001, position);////获取item上的评论并回复那个人
				}
			});
			// Builds an action dialog from this reply's detail text, its comment detail id as a
			// string, its email and the fixed tag CER.
			holder.content.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					// Returning true consumes the long click, so the normal click
					// handler does not also run after the dialog opens.
					final ItemActionDialog dialog = new ItemActionDialog(ReplyAdapter.this.context, replies.get(position).getReplyDetail(), "" + replies.get(position).getCommentDetailId(), replies.get(position).getEmail(), 
							"CER");
					dialog.show();
					dialog.setCancelable(true);
					return true;
				}
			});

			return convertView;
		}

		/**
		 * Keeps the four child views of a row so binding reuses them.
		 */
		class ViewHolder {
			RoundImageView avatar;
			TextView userName;
			TextView replyTime;
			TextView content;

			ViewHolder() {
				avatar = null;
				userName = null;
				replyTime = null;
				content = null;
			}
		}

		/**
		 * Returns the adapter's own list, so the list view reflects changes made through it only
		 * after notifyDataSetChanged.
		 */
		public List<CommentJsonTO> getReplies() {
			return replies;
		}

}
