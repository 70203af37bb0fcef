/*
 * Feeds a ListView with user rows from a follow list. Each row shows the avatar, name,
 * emoji-rendered introduction and a follow button whose look depends on the cached login session
 * and the user's status, where "1" means followed. Clicking the button with no session sends event
 * 1201. For a followed user it opens a confirmation dialog, limited to one per second, that
 * unfollows through UserRelationManager; for an unfollowed user it follows at once while a
 * progress bar shows. Results are applied on the main looper to the user's status and the row's
 * button, and avatar and name clicks report the row position to the listener.
 */
package com.evrivex.manga.intlnew.business.module.userhome.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.PhotoChooseDialog;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;
import com.evrivex.manga.intlnew.usertools.social.StringCallback;
import com.evrivex.manga.intlnew.usertools.social.UserRelationManager;

import java.util.List;

public class FollowAdapter extends BaseAdapter {
	
	class FollowViewHolder {
		private RoundImageView avatar;
		private TextView nameView;
		private Button followButton;
		private TextView introView;
		private ProgressBar progressBar;
	}
	
	private Context context;
	/**
	 * Time when the last unfollow dialog opened, used to ignore repeat clicks within 1000 ms.
	 */
	private long lastClickTime = 0;
	/**
	 * Receives event codes 1201, 1202 and 1203; click handlers call it without a null check, so it
	 * must be set before rows can be clicked.
	 */
	private ModuleEventHandler listener;
	private List<UserJsonTO> users;
	/**
	 * Used together with listOwner: an unfollowed user is dropped from the list only when listType
	 * is following and listOwner is me.
	 */
	private String listType;
	private String listOwner;
	
	public FollowAdapter(Context context) {
		this.context = context;
	}

	public void setListType(String listType) {
		this.listType = listType;
	}

	public void setListOwner(String listOwner) {
		this.listOwner = listOwner;
	}

	public void setListener(ModuleEventHandler listener) {
		this.listener = listener;
	}
	
	/**
	 * Keeps the caller's list rather than a copy; later adds, removals and clears act on that same
	 * list.
	 */
	public void setUsers(List<UserJsonTO> users) {
		this.users = users;
	}
	
	public List<UserJsonTO> getUsers() {
		return this.users;
	}
	
	public void addUsers(List<UserJsonTO> users) {
		this.users.addAll(users);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Empties the previously held list object, which may be the caller's list from setUsers,
	 * before switching to the new reference; the old list must be non-null.
	 */
	public void replaceUsers(List<UserJsonTO> users) {
		this.users.clear();
		this.users = users;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return this.users == null ? 0 : this.users.size();
	}

	@Override
	public Object getItem(int position) {
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FollowViewHolder holder;
		//判断是否为空
		if (convertView == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Passing parent with attachToRoot false lets the row use the parent's layout params
			// without being added to it here.
			convertView = inflater.inflate(R.layout.follow_item, parent,false);
			//初始化viewholder
			holder = new FollowViewHolder();
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.iv_follow_userphoto);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_follow_username);	
			holder.followButton = (Button) convertView.findViewById(R.id.btn_follow_add);
			holder.introView=(TextView) convertView.findViewById(R.id.tv_follow_indr);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.followLoadingProgressBar);
			convertView.setTag(holder);
		}else{
			//通过tag找到缓存的布局
			holder = (FollowViewHolder) convertView.getTag();
		}
		if (this.users.size() > 0) {
			UserJsonTO user = this.users.get(position);
			//显示图片，设置用户昵称
			ImageLoaderHelper.getInstance().displayWithFallback(user.getImageUrl(), holder.avatar, R.drawable.avatar);
			holder.nameView.setText(user.getUserName());
			
			SpannableString spanInfo2 = EmojiManager.getInstance().toSpannable(this.context, user.getIntroduction());
			holder.introView.setText(spanInfo2);
			
			LoginParam param = UserApi.getCachedUserSession(this.context);
			// With no cached session, every row shows the follow style regardless of the user's
			// status.
			if (param == null) {
				holder.followButton.setBackgroundResource(R.drawable.shape_follow_org_tra);
				holder.followButton.setText(R.string.follow);
				holder.followButton.setTextColor(this.context.getResources().getColor(R.color.topAndBottomBarBg));
			} else {
				//判断关注状态
				if ("1".equals(user.getStatus())) {
					holder.followButton.setBackgroundResource(R.drawable.shape_follow_org);
					holder.followButton.setText(R.string.followingUp);
					holder.followButton.setTextColor(this.context.getResources().getColor(R.color.white));
				} else {
					holder.followButton.setBackgroundResource(R.drawable.shape_follow_org_tra);
					holder.followButton.setText(R.string.follow);
					holder.followButton.setTextColor(this.context.getResources().getColor(R.color.topAndBottomBarBg));
				}
				
				//用户本人不显示关注按钮
				if (param.getEmail().equals(user.getEmail())) {
					// The signed-in user's own row hides the button, matched by email.
					holder.followButton.setVisibility(View.GONE);
				} else {
					holder.followButton.setVisibility(View.VISIBLE);
				}
			}
		}
		// Listeners are set on every bind, so a recycled view's handlers capture the current
		// position and holder rather than those of the row it showed before.
		final FollowViewHolder finalHolder = holder;
		holder.followButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The session is read again at click time. After whichever branch runs, event 1203
				// is sent on every click, including ignored repeat clicks and the not-signed-in
				// case.
				LoginParam param = UserApi.getCachedUserSession(FollowAdapter.this.context);
				if (param == null) {
					// 未登录
					listener.handleEvent(1201);;
				} else {
					// The user is fetched by the captured position at click time, so it reflects
					// the list as it is then.
					final UserJsonTO clickedUser = users.get(position);
					//判断关注状态,已关注
					if ("1".equals(clickedUser.getStatus())) {
						//用户连续点击问题
						if (System.currentTimeMillis() - lastClickTime > 1000) {
							// A click counts only if more than 1000 ms have passed since the last
							// dialog: with lastClickTime at 10000, a click at 10800 is ignored and
							// a click at 11200 opens the dialog.
							PhotoChooseDialog dialog = new PhotoChooseDialog(context, "1", new ModuleEventHandler() {
								
								@Override
								public void handleEvent(int eventCode, Object... args) {
									// Only code 1001, the dialog's confirmation, triggers the
									// unfollow; other codes do nothing.
									switch(eventCode) {
									// 确认后取消关注
									case 1001:
										UserRelationManager.getInstance().removeFollowing(context, clickedUser.getEmail(), new StringCallback() {
											@Override
											public void onResult(final String result) {
												// The result is posted to the main looper so that
												// list and view changes run on the UI thread.
												Handler handler = new Handler(context.getMainLooper());
												handler.post(new Runnable() {
													@Override
													public void run() {
														// A result of 1 means success: the status becomes 0,
														// and the button switches to the follow style
														// directly as well as through a redraw.
														if ("1".equals(result)) {
															clickedUser.setStatus("0");
															notifyDataSetChanged();
															// 显示，未关注
															finalHolder.followButton.setBackgroundResource(R.drawable.shape_follow_org_tra);
															finalHolder.followButton.setText(R.string.follow);
															finalHolder.followButton.setTextColor(context.getResources().getColor(R.color.topAndBottomBarBg));
															// On the signed-in user's own following list, the
															// unfollowed user is removed and the list is
															// redrawn.
															if ("following".equals(listType) && "me".equals(listOwner)) {
																users.remove(clickedUser);
																notifyDataSetChanged();
															}
														} else {
															// 显示错误消息
															ToastUtils.showLongToastRes(context, R.string.network_unavailabe);
														}
													}
												});
											}
										});
										break;
									}
								}
							});
							dialog.show();
							lastClickTime = System.currentTimeMillis();
						}						
					} else {
						// The progress bar replaces the button while the follow request is
						// pending; the callback restores the button on success and on failure.
						finalHolder.progressBar.setVisibility(View.VISIBLE);
						finalHolder.followButton.setVisibility(View.GONE);
						UserRelationManager.getInstance().addFollowing(FollowAdapter.this.context, clickedUser.getEmail(), new StringCallback() {
							// 未关注					
							@Override
							public void onResult(final String result) {
								Handler handler = new Handler(FollowAdapter.this.context.getMainLooper());
								handler.post(new Runnable() {
									@Override
									public void run() {
										finalHolder.progressBar.setVisibility(View.GONE);
										finalHolder.followButton.setVisibility(View.VISIBLE);
										if ("1".equals(result)) {
											// Status 1 marks the user as followed, so later binds
											// and clicks take the unfollow path.
											clickedUser.setStatus("1");
											notifyDataSetChanged();
											// 显示，已关注
											finalHolder.followButton.setBackgroundResource(R.drawable.shape_follow_org);
											finalHolder.followButton.setText(R.string.followingUp);
											finalHolder.followButton.setTextColor(context.getResources().getColor(R.color.white));
										} else {
											// 显示错误消息
											ToastUtils.showLongToastRes(context, R.string.network_unavailabe);
										}
									}
								});
							}
						});
					}
				}
				// 通知关注按钮被点击
				listener.handleEvent(1203);
			}
		});
		// Avatar and name clicks both send event 1202 with the row position, which the listener
		// can pass to getItem.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击头像，传递位置
				listener.handleEvent(1202, position);
			}
		});
		holder.nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击昵称，传递位置
				listener.handleEvent(1202, position);
			}
		});
		return convertView;
	}
}
