/*
 * Feeds a ListView with community post rows. Each row shows the avatar, name, date, an optional
 * title, the emoji-rendered body, capped like and reply counts and the name of the post's group.
 * Group names come from a map loaded once at construction and are resolved for each row through
 * CommunityHandler. The adapter keeps the list reference handed to setCommunities and appends into
 * it, and rows are reused through a view holder stored in each row's tag.
 */
package com.evrivex.manga.intlnew.business.module.userhome.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.util.List;
import java.util.Map;

public class CommunityAdapter extends BaseAdapter {
	
	class CommunityViewHolder {
		private TextView name = null;
		private TextView time = null;
		private TextView title = null;
		private TextView content = null;
		private TextView likeCount = null;
		private ImageView likeIcon = null;
		private TextView replyCount = null;
		private RoundImageView avatar = null;
		private TextView group =  null;
	}
	
	private Context context;
	private List<CommunityJsonTO> communities;
	/**
	 * Loaded once in the constructor and passed to resolveGroupTitle for every row.
	 */
	private Map<String, String> groupMap;
	
	public CommunityAdapter(Context context) {
		this.context = context;
		this.groupMap = CommunityHandler.getInstance().getGroupTitles(this.context);
	}
	
	public void setCommunities(List<CommunityJsonTO> communities) {
		// Keeps the caller's list, not a copy; it must be set to a non-null list before
		// addCommunities is called, since that method appends to it directly.
		this.communities = communities;
	}
	
	public List<CommunityJsonTO> getCommunities() {
		return this.communities;
	}
	
	public void addCommunities(List<CommunityJsonTO> communities) {
		// Appends into the list given to setCommunities, so the caller's list grows too, then
		// triggers a redraw.
		this.communities.addAll(communities);
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		// A list that was never set yields zero rows, so getView is not asked for rows before
		// setCommunities is called.
		return this.communities == null ? 0 : this.communities.size();
	}

	@Override
	public Object getItem(int position) {
		return this.communities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommunityViewHolder holder;
		// Inflates a row and fills its holder only when no recycled view is offered; recycled rows
		// reuse the holder from their tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.user_home_community_item, null);
			holder = new CommunityViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_user_home_community_item_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_user_home_community_item_time);
			holder.title = (TextView) convertView.findViewById(R.id.tv_user_home_community_item_title);
			holder.content = (TextView) convertView.findViewById(R.id.tv_user_home_community_item_context);
			holder.likeCount = (TextView) convertView.findViewById(R.id.tv_user_home_community_item_praiseNormal);
			holder.likeIcon = (ImageView) convertView.findViewById(R.id.iv_user_home_community_item_praiseNormal);
			holder.replyCount = (TextView) convertView.findViewById(R.id.tv_user_home_community_item_comment);
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.riv_user_home_community_item_profile);
			holder.group = (TextView) convertView.findViewById(R.id.community_groupBy);
			convertView.setTag(holder);
		} else {
			holder = (CommunityViewHolder) convertView.getTag();
		}
		//判断List是否为空
		if (this.communities.size() > 0) {
			CommunityJsonTO community = this.communities.get(position);
			ImageLoaderHelper.getInstance().displayWithFallback(community.getUserPhotoUrl(), holder.avatar, R.drawable.avatar);
			holder.name.setText(community.getUserName());
			holder.time.setText(community.getCreatedDt());
			//判断社区帖子标题是否为空
			if (!TextUtils.isEmpty(community.getTitle())) {
				// The title is shown only when it is non-empty, with a trailing space added before
				// emoji conversion; the GONE branch hides it again when a recycled row showed a
				// title before.
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(EmojiManager.getInstance().toSpannable(this.context, community.getTitle() + " "));
			} else {
				holder.title.setVisibility(View.GONE);
			}
			holder.content.setText(EmojiManager.getInstance().toSpannable(this.context, community.getContent()));
			// Counts above 99999 are shown as 99999, so 150000 likes appear as 99999 while 99999
			// itself is shown unchanged.
			int likeCount = Integer.valueOf(community.getLikeCount());
			int replyCount = Integer.valueOf(community.getReplayCount());
			holder.likeCount.setText(likeCount > 99999 ? "99999" : likeCount + "");
			holder.replyCount.setText(replyCount > 99999 ? "99999" : replyCount + "");
			holder.likeIcon.setImageResource(R.drawable.praisenormol);
			
			// 显示帖子所属分组
			String groupTitle = CommunityHandler.getInstance().resolveGroupTitle(this.groupMap, community.getGroup());
			// The group label is looked up in the cached map using the post's group value.
			holder.group.setText(groupTitle);
		}
		
		return convertView;
	}

}
