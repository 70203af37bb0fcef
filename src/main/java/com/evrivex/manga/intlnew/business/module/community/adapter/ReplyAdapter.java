/*
 * Binds the reply rows of a community post: avatar, name, a time line with a floor number,
 * emoji-rendered text with an optional coloured mention, and a strip of attached images.
 * updateData replaces or extends the backing list and starts building styled text on a background
 * thread; getView reads that text from contentCache. Each getView call also schedules the
 * neighbouring row's text in the direction of scrolling. Taps and long presses go back through the
 * ModuleEventHandler passed to setListener, which must be set before rows can be tapped. setMode
 * and setAtName change how the user and the mention are shown.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.util.DensityUtil;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ItemActionDialog;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;
import com.evrivex.manga.intlnew.business.common.pla.view.XListView;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReplyAdapter extends BaseAdapter {

	private Context context;
	/**
	 * This is read only in the default mode, where the row at position p shows floor floorCount -
	 * p. For example, with floorCount 20, position 0 shows #20 and position 3 shows #17.
	 */
	private int floorCount; // 最后一个的楼层
	private String atName;
	private ModuleEventHandler listener;
	/**
	 * This is set from the parent's context the first time a row is inflated, not in the
	 * constructor.
	 */
	private LayoutInflater inflater = null;
	private int mode; // 1: 显示当前用户信息, 2: 楼层正序, 其他: 楼层倒序
	private List<CommunityJsonTO> items;
	/**
	 * nextFloor compares this with the position being bound to tell which way the list is
	 * scrolling.
	 */
	private int lastPosition = 0; // 用于记录前一次转到的楼层
	// Preload threads write it while the UI thread reads it, so it is a concurrent map.
	private Map<String, SpannableStringBuilder> contentCache = new ConcurrentHashMap<String, SpannableStringBuilder>(); // 预加载楼层

	public void setAtName(String atName) {
		this.atName = atName;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setListener(ModuleEventHandler listener) {
		this.listener = listener;
	}

	/**
	 * items starts empty, so getCount is zero and no rows show until updateData adds some.
	 */
	public ReplyAdapter(Context context, XListView listView) {
		super();
		this.context = context;
		this.items = new ArrayList<CommunityJsonTO>();
	}

	/**
	 * Every call drops the cache, because positions shift when the list is cleared. Preloading
	 * then starts at the first appended position. A null data argument leaves floorCount unchanged;
	 * the list is refreshed either way, as a clear alone changes it too.
	 */
	public void updateData(List<CommunityJsonTO> data, boolean isClear, int floorCount) {
		contentCache.clear();
		contentCache = new ConcurrentHashMap<String, SpannableStringBuilder>();

		if (isClear) {
			items.clear();
		}
		if (null != data) {
			int startPostion = items.size();
			items.addAll(data);
			// Only one row is preloaded here. The other rows are built by getView as it binds
			// them, and by the neighbour preloads it schedules.
			preloadContent(startPostion);
			this.floorCount = floorCount;
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ReplyViewHolder {
		RoundImageView avatar = null;
		TextView name = null;
		TextView time = null;
		TextView content = null;
		LinearLayout images = null;
	}

	/**
	 * Guesses the scroll direction from the position bound before. Binding 4 after 3 returns 5,
	 * and binding 2 after 4 returns 1. Binding 0 after 1 returns -1, which preloadContent ignores.
	 * Equal positions count as downward, so the first bind at 0 returns 1.
	 */
	private int nextFloor(int cur) {
		int next = 0;
		if (lastPosition <= cur) {
			next = cur + 1;
		} else {
			next = cur - 1;
		}
		lastPosition = cur;
		return next;
	}

	private void preloadContent(final int position) {
		// -1 comes from nextFloor at the top and positions past the end come from it at the
		// bottom, so both are dropped here.
		if (position == -1 || position >= items.size()) {
			return;
		}
		final String key = position + "";
		// Rows already cached are skipped; each miss starts its own short-lived thread.
		if (contentCache.get(key) == null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Any exception while building, such as the position no longer existing
						// after a clear, is caught below. The key then stays absent, so getView
						// builds that row itself.
						CommunityJsonTO map = (CommunityJsonTO) items.get(position);
						String content = map.getContent();
						String ait = map.getAitUser();
						SpannableStringBuilder sb = new SpannableStringBuilder();
						// The reply's own mention is coloured with color_at and separated from the
						// body by one space; with no mention, the body stands alone.
						if (!TextUtils.isEmpty(ait)) {
							SpannableString spannableString = new SpannableString(ait);
							spannableString.setSpan(
									new ForegroundColorSpan(context.getResources().getColor(R.color.color_at)), 0,
									ait.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							sb.append(spannableString);
							sb.append(" ");
						}
						sb.append(EmojiManager.getInstance().toSpannable(context, content));
						// The key is the position as a string, the same form getView uses to look
						// it up.
						contentCache.put(key, sb);
					} catch (Exception e) {

					}
				}
			}).start();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ReplyViewHolder holder;
		if (convertView == null) {
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.activity_community_detail_reply_item, null);
			holder = new ReplyViewHolder();
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.riv_community_detail_reply_user_profile_image);
			holder.name = (TextView) convertView.findViewById(R.id.tv_community_detail_reply_user_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_community_detail_reply_user_time);
			holder.content = (TextView) convertView.findViewById(R.id.tv_community_detail_reply_user_content);
			holder.images = (LinearLayout) convertView.findViewById(R.id.ll_community_detail_reply_imglist);
			convertView.setTag(holder); // 绑定ViewHolder对象
		} else {
			holder = (ReplyViewHolder) convertView.getTag(); // 取出ViewHolder对象
		}

		// With an empty list nothing is bound, but the click listeners below are still attached.
		if (items.size() > 0) {
			// The neighbour is scheduled before this row is read, so its text may be ready by the
			// time it scrolls into view.
			preloadContent(nextFloor(position)); // 预加载下一内容
			final CommunityJsonTO item = (CommunityJsonTO) items.get(position);
			// Mode 1 shows the signed-in user from UserApi instead of the reply's author and takes
			// the floor from the item itself. A null or empty floor leaves only the date.
			if (mode == 1) {// 显示当前用户信息
				UserInfoEntity user = UserApi.getCurrentUser(context);
				ImageLoaderHelper.getInstance().displayWithFallback(user.getImageUrl(), holder.avatar,
						R.drawable.avatar);
				holder.name.setText(user.getUserName());
				if (item.getFloor() != null && !"".equals(item.getFloor())) {
					holder.time.setText(item.getCreatedDt() + " | " + "#" + item.getFloor());
				} else {
					holder.time.setText(item.getCreatedDt());
				}
			} else {
				ImageLoaderHelper.getInstance().displayWithFallback(item.getUserPhotoUrl(), holder.avatar,
						R.drawable.avatar);
				holder.name.setText(item.getUserName());
				// In mode 2 floors count up from the top, so position 4 shows #5.
				if (mode == 2) { // 最旧先
					holder.time.setText(item.getCreatedDt() + " | " + "#" + (position + 1));
				} else {
					holder.time.setText(item.getCreatedDt() + " | " + "#" + (floorCount - position));
				}
			}

			// A cache hit holds the body, with the reply's own mention in front if it has one;
			// mode 1 then adds "@atName" ahead of that.
			SpannableStringBuilder sb = contentCache.get(position + "");

			if (sb != null) {
				if (mode == 1) {
					SpannableStringBuilder builder = new SpannableStringBuilder();
					String content = "@" + atName;
					SpannableString spannableString = new SpannableString(content);
					spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_at)),
							0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.append(spannableString);
					builder.append(" ");
					builder.append(sb);
					holder.content.setText(builder);
				} else {
					holder.content.setText(sb);
				}
			} else {
				// On a miss, the text is built on the UI thread and cached below, so the next bind
				// of this row is a hit.
				String content = item.getContent();
				String ait = item.getAitUser();
				SpannableStringBuilder builder = new SpannableStringBuilder();
				SpannableString spanString = EmojiManager.getInstance().toSpannable(context, content);
				if (mode == 1) {
					String aitString = "@" + atName;
					SpannableStringBuilder atBuilder = new SpannableStringBuilder();
					SpannableString span = new SpannableString(aitString);
					span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_at)), 0,
							aitString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					atBuilder.append(span);
					atBuilder.append(" ");
					atBuilder.append(spanString);
					// 缓存中只保存内容, 显示时再加上 @
					builder.append(spanString);
					holder.content.setText(atBuilder);
				} else {
					// Outside mode 1 the reply's own mention is added in front, the same as
					// preloadContent builds it.
					if (!TextUtils.isEmpty(ait)) {
						SpannableString spannableString = new SpannableString(ait);
						spannableString.setSpan(
								new ForegroundColorSpan(context.getResources().getColor(R.color.color_at)), 0,
								ait.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.append(spannableString);
						builder.append(" ");
					}
					builder.append(spanString);
					holder.content.setText(builder);
				}
				contentCache.put(position + "", builder);
			}
			// The strip is hidden and emptied before it is rebuilt, so a reused row does not show
			// the previous reply's images. WebViews are destroyed before removal so that they
			// release their resources.
			holder.images.setVisibility(View.GONE);
			try {
				for (int i = 0; i < holder.images.getChildCount(); i++) {
					View v = holder.images.getChildAt(i);
					if (v instanceof WebView) {
						((WebView) v).destroy();
					}
				}
			} catch (Exception e) {
			}
			holder.images.removeAllViews();
			if (item.getImageUrls() != null && item.getImageUrls().size() > 0) {
				holder.images.setVisibility(View.VISIBLE);
				for (int j = 0; j < item.getImageUrls().size(); j++) {
					final String url = item.getImageUrls().get(j);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// A URL containing ".gif" anywhere, not only as its extension, is shown in a
					// WebView loaded through WebViewUtils; other URLs go to an ImageView.
					if (url.contains(".gif")) {
						final WebView webView = new WebView(context);
						webView.setLayoutParams(params);
						// The id is the image's index within the reply, and it is passed to the
						// listener with the URL list to say which picture was opened.
						webView.setId(j);
						webView.setOnTouchListener(new View.OnTouchListener() {
							private float upX = 0;
							private float downX = 0;

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									downX = event.getX();
								}
								if (event.getAction() == MotionEvent.ACTION_UP) { // action up
									upX = event.getX();
									// A release within 6 pixels horizontally of the press counts
									// as a tap and sends 1006. Returning true below consumes every
									// touch, so the WebView does not handle the gestures itself.
									if (Math.abs(downX - upX) < 6) {
										listener.handleEvent(1006, webView.getId(), item.getImageUrls());
									} else if (Math.abs(downX - upX) > 60) {
									}
								}
								return true;
							}
						});
						holder.images.addView(webView);
						WebViewUtils.loadCartoonPicture(context, webView, url);
					} else {
						final ImageView imageView = new ImageView(context);
						imageView.setLayoutParams(params);
						imageView.setId(j);
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// An ImageView tap sends the same 1006 event with this image's
								// index.
								listener.handleEvent(1006, imageView.getId(), item.getImageUrls());
							}
						});
						holder.images.addView(imageView);
						// Each image is stretched to the screen width minus 65dp.
						final int maxWidth = ImageLoaderHelper.getScreenWidth(context) - DensityUtil.dpToPx(context, 65);

						ImageLoaderHelper.getInstance().display(url, imageView, R.drawable.ic_img_loading_bigeye,
								R.drawable.ic_img_loading_bigeye, new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String imageUri, View view) {

									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
												R.drawable.ic_img_loading_bigeye);
										// On failure, the loading drawable is decoded and set
										// directly as the bitmap.
										if (!bitmap.isRecycled()) {
											imageView.setImageBitmap(bitmap);
										}
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										int picWidth = loadedImage.getWidth();
										int picHeight = loadedImage.getHeight();
										// The height keeps the image's aspect ratio at maxWidth,
										// plus one pixel. With maxWidth 1000, a 500x300 image gets
										// 1000*300/500 + 1 = 601; integer division truncates
										// before the 1 is added.
										int picViewHeight = maxWidth * picHeight / picWidth + 1;
										view.getLayoutParams().width = maxWidth;
										view.getLayoutParams().height = picViewHeight;
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {

									}
								});
					}
				}
			}
		}

		// The listeners are attached again on every bind so that a reused row reports its current
		// position. The avatar and the name send 10002; the time and the content send 10001.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.handleEvent(10002, position);
			}
		});
		holder.name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.handleEvent(10002, position);
			}
		});
		holder.time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.handleEvent(10001, position);
			}
		});
		holder.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.handleEvent(10001, position);
			}
		});
		holder.content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on the text opens ItemActionDialog with this reply's content, reply
				// id and email.
				ItemActionDialog dialog = new ItemActionDialog(context,
						items.get(position).getContent(),
						items.get(position).getReplyId(),
						items.get(position).getEmail(), "CUR");
				dialog.show();
				dialog.setCancelable(true);
				// Returning true consumes the long press, so the click does not also fire on release.
				return true;
			}
		});
		return convertView;
	}

	/**
	 * This returns the backing list itself. Changing it directly skips the cache reset and the
	 * refresh that updateData performs.
	 */
	public List<CommunityJsonTO> getItems() {
		return items;
	}

}
