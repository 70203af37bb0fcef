/*
 * Binds a list of community posts to recycled rows of an Android list view, using a ViewHolder
 * stored in each row's tag so that child views are looked up only once. getView fills each row
 * from one CommunityJsonTO. Rows whose created-date text is "Sponsored" get a reduced layout with
 * all clicks disabled. Other rows get counters, a group label, up to three image thumbnails or a
 * video thumbnail. Every tap is forwarded to the ModuleEventHandler as a numeric code plus the row
 * position; avatar and name taps instead open the user home screen.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivity;
import com.evrivex.manga.intlnew.business.module.community.util.CustomImageView;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeActivity;
import com.evrivex.manga.intlnew.business.util.DensityUtil;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ItemActionDialog;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.util.List;
import java.util.Map;

public class CommunityAdapter extends BaseAdapter {
    /**
     * The items field holds the caller's list itself, not a copy. The mutators below edit that
     * list in place or swap it out, then ask the view to redraw.
     */
    private Context context;
    private List<CommunityJsonTO> items;
    /**
     * Both spacings are pixel values converted from 20 and 16 dp in the constructor. They are
     * subtracted from the screen width when attached images are sized.
     */
    private int largeSpacing;
    private int smallSpacing;
    /**
     * When viewMode is 1, the group panel is hidden on every non-sponsored row; any other value
     * shows it. A change takes effect the next time a row is bound.
     */
    public int viewMode;
    private Map<String, String> groupNames;
    private CommunityActivity activity;

    /**
     * Compared with each item's email to hide the menu arrow on posts by this user. While it is
     * null, no row is hidden by this test.
     */
    private String currentEmail;
    public void setCurrentEmail(String currentEmail) {
        this.currentEmail = currentEmail;
    }
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }


    /**
     * Receives every forwarded tap. The handlers call it without a null check, so it must be set
     * before the user can tap a row.
     */
    private ModuleEventHandler listener;
    public void setListener(ModuleEventHandler listener) {
        this.listener = listener;
    }


    public CommunityAdapter(Context context) {
        this.context = context;
        // Taken once from the static instance at construction. The avatar and name handlers
        // consult it on every tap.
        this.activity = CommunityActivity.getInstance();
        // The group-title map is loaded once here and passed to resolveGroupTitle on every bind,
        // so group titles that change later are not picked up by this adapter.
        this.groupNames = CommunityHandler.getInstance().getGroupTitles(context);
        largeSpacing = DensityUtil.dipToPx(context, 20.0F);
        smallSpacing = DensityUtil.dipToPx(context, 16.0F);
    }

    /**
     * Stores the reference without notifying the view. It must run before addItems, replaceItems
     * or removeItem, because those dereference items directly.
     */
    public void setItems(List<CommunityJsonTO> items) {
        this.items = items;
    }

    public List<CommunityJsonTO> getItems() {
        return items;
    }

    /**
     * Appends to the list currently held, which is also the caller's list, then triggers a full
     * rebind.
     */
    public void addItems(List<CommunityJsonTO> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * The list currently held is emptied before the new one is swapped in. Any other code still
     * holding the old list object sees it cleared.
     */
    public void replaceItems(List<CommunityJsonTO> items) {
        this.items.clear();
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Removing an index shifts every later item down by one. The click handlers read items by
     * position at tap time, so the rebind triggered here is what lines handlers up with the new
     * indices again.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        this.notifyDataSetChanged();
    }

    /**
     * Each position reports itself as its own view type.
     */
    public int getItemViewType(int position) {
        return position;
    }

    public int getCount() {
        // A null list counts as zero rows, so getView is not asked for rows before setItems
        // supplies a list.
        return items == null ? 0 : items.size();
    }

    /**
     * The position must be within the list's range, or List.get throws IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The id is only the position, so ids shift whenever items are removed or inserted before
        // a row.
        return position;
    }

    /**
     * 初始化itemView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses or inflates the row, then resets views that a previous item may have changed.
        // Sponsored rows return early with clicks disabled. Other rows are filled in, get images
        // or a video thumbnail, and finally have every click handler rebound for this position.
        ViewHolder holder;
        // Inflation and the findViewById lookups happen only for new rows. Recycled rows get their
        // cached holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.user_home_community_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.tv_user_home_community_item_name);
            holder.timeView = (TextView) convertView
                    .findViewById(R.id.tv_user_home_community_item_time);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.tv_user_home_community_item_title);
            holder.contentView = (TextView) convertView
                    .findViewById(R.id.tv_user_home_community_item_context);
            holder.praiseIcon = (ImageView) convertView
                    .findViewById(R.id.iv_user_home_community_item_praiseNormal);
            holder.praiseCountView = (TextView) convertView
                    .findViewById(R.id.tv_user_home_community_item_praiseNormal);
            holder.commentCountView = (TextView) convertView
                    .findViewById(R.id.tv_user_home_community_item_comment);
            holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.ll_user_home_community_item_praise);
            holder.imagesLayout = (LinearLayout) convertView.findViewById(R.id.ll_user_home_community_imgs);
            holder.avatarView = (RoundImageView) convertView.findViewById(R.id.riv_user_home_community_item_profile);
            holder.videoFrame = (FrameLayout) convertView.findViewById(R.id.community_item_frame_video_pictrue);
            holder.videoThumbnail = (ImageView) convertView.findViewById(R.id.community_item_video_pictrue);
            holder.videoTimeView = (TextView) convertView.findViewById(R.id.community_item_video_time);
            holder.groupView = (TextView) convertView.findViewById(R.id.community_groupBy);
            holder.groupPanel = (LinearLayout) convertView.findViewById(R.id.community_group_vis);

            holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_user_home_community_item_comment);
            holder.otherLayout = (LinearLayout) convertView.findViewById(R.id.ll_user_home_community_item_other);
            holder.divider = (View) convertView.findViewById(R.id.v_user_home_community_item_divider);
            holder.menuIcon = (ImageView) convertView.findViewById(R.id.iv_user_home_community_show_dialogIM);
            // The -2 values are WRAP_CONTENT. The arrow is pinned to the top right with a 10 px
            // right margin, and this is set only at inflation because recycled rows keep it.
            holder.menuIcon.setImageResource(R.drawable.ic_expand_small_holo_light);
            RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(-2, -2);
            iParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            iParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            iParams.setMargins(0, 0, 10, 0);
            holder.menuIcon.setLayoutParams(iParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled row may still hold the previous item's thumbnails, so the image strip is
        // emptied here and rebuilt further down.
        holder.imagesLayout.setVisibility(View.GONE);
        holder.imagesLayout.removeAllViews();
        if (items.size() > 0) {
            // These resets matter because the recycled row may last have shown a sponsored item,
            // which hides the divider, group panel and other parts.
            holder.divider.setVisibility(View.VISIBLE);
            holder.videoFrame.setVisibility(View.GONE);
            holder.imagesLayout.setVisibility(View.GONE);
            holder.groupPanel.setVisibility(View.VISIBLE);
            CommunityJsonTO item = (CommunityJsonTO) items.get(position);
            String s = item.getCreatedDt();
            // A created-date value equal to "Sponsored", ignoring case, selects the reduced
            // layout. It shows avatar, name, that label, plain content and the video thumbnail,
            // with no title, counters, group, divider or menu.
            if ("Sponsored".equalsIgnoreCase(s)) {
                ImageLoaderHelper.getInstance().displayWithFallback(item.getUserPhotoUrl(), holder.avatarView, R.drawable.avatar);
                holder.nameView.setText(item.getUserName());
                holder.timeView.setText(s);
                holder.contentView.setText(item.getContent());
                holder.groupPanel.setVisibility(View.GONE);
                holder.otherLayout.setVisibility(View.GONE);
                holder.videoFrame.setVisibility(View.VISIBLE);
                ImageLoaderHelper.getInstance().display(item.getYoutubeThumbnailUrl(), holder.videoThumbnail,
                        R.drawable.ic_img_loading_bigeye, R.drawable.ic_img_loading_bigeye);
                holder.videoTimeView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
                holder.menuIcon.setVisibility(View.GONE);
                // The handlers bound for an earlier item would otherwise stay on this recycled
                // row. The early return also skips the binding code at the end of the method.
                disableItemClicks(holder);
                return convertView;
            } else {
                // Re-shown because a recycled row may come from a sponsored item that hid them.
                holder.otherLayout.setVisibility(View.VISIBLE);
                holder.menuIcon.setVisibility(View.VISIBLE);
                // The menu arrow is hidden on the current user's own posts and on posts from
                // either of two fixed addresses; it stays visible for all other posts.
                if (item.getEmail() != null && (currentEmail != null && currentEmail.equals(item.getEmail()))) {
                    holder.menuIcon.setVisibility(View.GONE);
                } else if (item.getEmail() != null) {
                    if ("admin@studio.example".equals(item.getEmail()) || "support@studio.example".equals(item.getEmail())) {
                        holder.menuIcon.setVisibility(View.GONE);
                    }
                }
            }
            // Re-shown because the sponsored layout hides the video time. Its text is set only in
            // the video branch below.
            holder.videoTimeView.setVisibility(View.VISIBLE);
            ImageLoaderHelper.getInstance().displayWithFallback(item.getUserPhotoUrl(), holder.avatarView, R.drawable.avatar);
            holder.nameView.setText(item.getUserName());
            holder.timeView.setText(s);
            // The title is shown only when it is non-null and non-empty; otherwise its view is
            // hidden. It goes through EmojiManager so emoji codes render.
            if (item.getTitle() != null && item.getTitle().equals("") == false) {
                holder.titleView.setVisibility(View.VISIBLE);
                SpannableString message = EmojiManager.getInstance().toSpannable(this.context, item.getTitle());
                holder.titleView.setText(message);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
            // Any exception from the emoji conversion of the content leaves the content blank
            // instead of breaking the row.
            try {
                SpannableString message = EmojiManager.getInstance().toSpannable(this.context, item.getContent());
                holder.contentView.setText(message);
            } catch (Exception e) {
                holder.contentView.setText("");
            }
            int likeCount = Integer.valueOf(item.getLikeCount());
            int replayCount = Integer.valueOf(item.getReplayCount());
            // Counts above 99999 are capped for display, so a like count of 123456 shows as
            // "99999", while 42 shows as "42".
            holder.praiseCountView.setText(likeCount > 99999 ? "99999" : likeCount + "");
            holder.commentCountView.setText(replayCount > 99999 ? "99999" : replayCount + "");
            String ret = "";
            // A non-empty group key is resolved through the cached title map. A null or empty key
            // falls back to the string resource, matching the "mangadis" key the group tap sends
            // below.
            if (item.getGroup() != null && !item.getGroup().equals("")) {
                ret = CommunityHandler.getInstance().resolveGroupTitle(groupNames, item.getGroup());
            } else {
                ret = context.getResources().getString(R.string.group_manga_discussion_title);
            }
            holder.groupView.setText(ret);

            if(viewMode==1){
                holder.groupPanel.setVisibility(View.GONE);
            }else{
                holder.groupPanel.setVisibility(View.VISIBLE);
            }

            // An item whose getParseok() is 1 gets the filled praise drawable; any other value
            // gets the normal one.
            if (item.getParseok() == 1) {
                holder.praiseIcon.setImageResource(R.drawable.praise);
            } else {
                holder.praiseIcon.setImageResource(R.drawable.praisenormol);
            }

            // At most three images are shown. A lone image goes full width into linear. Otherwise
            // the first two each go into their own column, linearMg, and the third is stacked
            // below the second. Images past the third are not shown.
            if (item.getImageUrls() != null) {
                holder.imagesLayout.setVisibility(View.VISIBLE);
                final int count = item.getImageUrls().size();
                for (int i = 0; i < count && i < 3; i++) {

                    // the third image is added together with the second one
                    if (i == 2) {
                        continue;
                    }
                    String path = item.getImageUrls().get(i);
                    LinearLayout linear = new LinearLayout(context);
                    linear.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout linearMg = null;
                    CustomImageView imageView = new CustomImageView(context);
                    LinearLayout.LayoutParams params1 = null;
                    LinearLayout.LayoutParams params = null;
                    // A single image is screenWidth wide and two thirds of (screenWidth -
                    // smallSpacing) tall. With screenWidth 1080 and smallSpacing 48, that is
                    // 1032/3 = 344, times 2 = 688 px.
                    if (i == 0 && count == 1) {
                        params = new LinearLayout.LayoutParams(BaseActivity.screenWidth, (BaseActivity.screenWidth - smallSpacing) / 3 * 2);
                        params1 = new LinearLayout.LayoutParams(-1, -2);
                    } else {
                        linearMg = new LinearLayout(context);
                        linearMg.setOrientation(LinearLayout.VERTICAL);
                        // The first of several images is a large square-ish tile. With screenWidth
                        // 1080 and largeSpacing 60, (1020/3)*2 = 680 gives a width of 675 and a
                        // height of 685, plus a 5 px right margin.
                        if (i == 0 && count > 1) {
                            params1 = new LinearLayout.LayoutParams((BaseActivity.screenWidth - largeSpacing) / 3 * 2 - 5, -2);
                            params = new LinearLayout.LayoutParams((BaseActivity.screenWidth - largeSpacing) / 3 * 2 - 5,
                                    (BaseActivity.screenWidth - largeSpacing) / 3 * 2 + 5);

                            params.setMargins(0, 0, 5, 0);
                            params1.setMargins(0, 0, 5, 0);
                        } else {
                            // The second image is half height: 680/2 = 340 px with the same
                            // numbers. Its width is (1032/3)*2/2 = 344 px, while its gif wrapper
                            // instead fills the column width.
                            params1 = new LinearLayout.LayoutParams(-1, (BaseActivity.screenWidth - largeSpacing) / 3 * 2 / 2);
                            params = new LinearLayout.LayoutParams((BaseActivity.screenWidth - smallSpacing) / 3 * 2 / 2,
                                    (BaseActivity.screenWidth - largeSpacing) / 3 * 2 / 2);

                            params.setMargins(0, 0, 0, 0);
                            params1.setMargins(0, 0, 0, 0);
                        }

                    }

                    imageView.setLayoutParams(params);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Code 1 is sent with the row position. Title, content and
                            // comment-area taps send the same code.
                            listener.handleEvent(1, position);
                        }
                    });

                    ImageLoaderHelper.getInstance().display(path, imageView, R.drawable.ic_img_loading_book, R.drawable.ic_no_image);
                    // A path containing ".gif" is wrapped in a RelativeLayout that adds a badge at
                    // the bottom right. The wrapper takes the params1 size while the image keeps
                    // params.
                    if (path.contains(".gif")) {
                        RelativeLayout layout = new RelativeLayout(context);
                        layout.setLayoutParams(params1);
                        layout.addView(imageView);
                        CustomImageView icon = new CustomImageView(context);
                        icon.setImageResource(R.drawable.community_gif);
                        RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(-2, -2);
                        iParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        iParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        layout.addView(icon, iParams);
                        if (i == 0 && count == 1) {
                            linear.addView(layout);
                        } else {
                            linearMg.addView(layout);
                        }
                    } else {
                        if (i == 0 && count == 1) {
                            linear.addView(imageView);
                        } else {
                            linearMg.addView(imageView);
                        }
                    }
                    // When there are three or more images, the third is added under the second in
                    // the same column. It fills the column width, is half the large height (340 px
                    // in the example above) and has a 5 px top margin.
                    if (i == 1 && count > 2) {
                        String path2 = item.getImageUrls().get(2);
                        final CustomImageView imageView2 = new CustomImageView(context);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (BaseActivity.screenWidth - largeSpacing) / 3 * 2 / 2);
                        params2.setMargins(0, 5, 0, 0);
                        imageView2.setLayoutParams(params2);
                        imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView2.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                listener.handleEvent(1, position);
                            }
                        });
                        ImageLoaderHelper.getInstance().display(path2, imageView2, R.drawable.ic_img_loading_book, R.drawable.ic_no_image);
                        if (path2.contains(".gif")) {
                            RelativeLayout linear2 = new RelativeLayout(context);
                            CustomImageView icon = new CustomImageView(context);
                            // The gif wrapper gets its own LayoutParams instance with the same
                            // size and margin, since params2 is already attached to imageView2.
                            params2 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (BaseActivity.screenWidth - largeSpacing) / 3 * 2 / 2);
                            params2.setMargins(0, 5, 0, 0);
                            linear2.setLayoutParams(params2);
                            linear2.addView(imageView2);

                            icon.setImageResource(R.drawable.community_gif);
                            RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(-2, -2);
                            iParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            iParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            linear2.addView(icon, iParams);

                            linearMg.addView(linear2);
                        } else {
                            linearMg.addView(imageView2);
                        }
                    }
                    // linear is added on every pass, so in the multi-image case an empty container
                    // precedes each column.
                    holder.imagesLayout.addView(linear);
                    if (linearMg != null) {
                        holder.imagesLayout.addView(linearMg);
                    }
                }
            } else if (item.getYoutubeUrl() != null && item.getYoutubeThumbnailUrl() != null) {
                holder.videoFrame.setVisibility(View.VISIBLE);
                holder.videoTimeView.setText(item.getYoutubeTime() + "");

                ImageLoaderHelper.getInstance().display(item.getYoutubeThumbnailUrl(), holder.videoThumbnail,
                        R.drawable.ic_img_loading_bigeye, R.drawable.ic_img_loading_bigeye);
            }
        }

        /**
         * 点击头像，查看个人信息
         */
        holder.avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the user home screen only when the activity allows it. The item is read by
                // the captured position at tap time, and its email is passed as the "email" extra.
                if (activity.getIsNeedOpenManga()) {
                    CommunityJsonTO community = (CommunityJsonTO) items.get(position);
                    Intent intent = new Intent(context, UserHomeActivity.class);
                    intent.putExtra("email", community.getEmail());
                    context.startActivity(intent);
                }
            }
        });
        /**
         * 点击名字，查看个人信息
         */
        holder.nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activity.getIsNeedOpenManga()) {
                    CommunityJsonTO community = items.get(position);
                    Intent intent = new Intent(context, UserHomeActivity.class);
                    intent.putExtra("email", community.getEmail());
                    context.startActivity(intent);
                }
            }
        });
        // The praise handler below uses holderCopy to reach this row's praise icon and count
        // views.
        final ViewHolder holderCopy = holder;
        /**
         * 点赞
         */
        holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunityJsonTO community = items.get(position);
                // Without a logged-in user, code 0 is sent. Otherwise, a click status of 0 is set
                // to 1 before code 1002 is sent with the icon and count views to update, so
                // further taps on this item do nothing while the status stays 1.
                if (UserApi.getCurrentUser(context) == null) {
                    listener.handleEvent(0);
                } else {
                    if (community.getClickStatus() == 0) {
                        community.setClickStatus(1);
                        listener.handleEvent(1002, position, holderCopy.praiseIcon, holderCopy.praiseCountView);
                    }
                }
            }
        });

        /**
         * 点击标题查看详情
         */
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.handleEvent(1, position);
            }
        });
        holder.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.handleEvent(1, position);
            }
        });
        /**
         * 标题长按事件
         */
        holder.titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dialog receives the item's title, topic id, email and the fixed tag "CU". It
                // is built fresh on every long press.
                final ItemActionDialog dialog = new ItemActionDialog(context, items.get(position).getTitle(),
                        items.get(position).getTopicId(), items.get(position).getEmail(), "CU");
                dialog.show();
                dialog.setCancelable(true);
                // Returning true consumes the long press, so the click does not also fire on
                // release.
                return true;
            }
        });
        /**
         * 点击内容查看详情
         */
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.handleEvent(1, position);
            }
        });
        /**
         * 内容长按事件
         */
        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Content long press opens the same dialog as a title long press.
                final ItemActionDialog dialog = new ItemActionDialog(context, items.get(position).getTitle(),
                        items.get(position).getTopicId(), items.get(position).getEmail(), "CU");
                dialog.show();
                dialog.setCancelable(true);
                return true;
            }
        });
        /**
         * 点击群名称，查看相信群信息
         */
        holder.groupView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Code 2 is sent with the item's group key, or "mangadis" when the key is null or
                // empty.
                if (items.get(position).getGroup() != null && !items.get(position).getGroup().equals("")) {
                    listener.handleEvent(2, items.get(position).getGroup());
                } else {
                    listener.handleEvent(2, "mangadis");
                }
            }
        });
        /**
         * 点击倒三角
         */
        holder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu arrow sends code 1003 with the position. The arrow is hidden on the
                // user's own posts and the two fixed addresses, so those rows never send it.
                listener.handleEvent(1003, position);
            }
        });
        return convertView;
    }

    /**
     * Replaces every listener that getView binds on a normal row with a no-op. This keeps a
     * recycled row shown as sponsored from firing the previous item's handlers.
     */
    private void disableItemClicks(ViewHolder holder) {
        holder.avatarView.setOnClickListener(noOpClickListener);
        holder.nameView.setOnClickListener(noOpClickListener);
        holder.praiseLayout.setOnClickListener(noOpClickListener);
        holder.titleView.setOnClickListener(noOpClickListener);
        holder.commentLayout.setOnClickListener(noOpClickListener);
        holder.titleView.setOnLongClickListener(noOpLongClickListener);
        holder.contentView.setOnClickListener(noOpClickListener);
        holder.contentView.setOnLongClickListener(noOpLongClickListener);
        holder.groupView.setOnClickListener(noOpClickListener);
        holder.menuIcon.setOnClickListener(noOpClickListener);
    }

    /**
     * One shared no-op instance per adapter, reused by every sponsored row.
     */
    private View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    private View.OnLongClickListener noOpLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    /**
     * Caches the row's child views found at inflation. It is stored as the row's tag and fetched
     * again when the row is recycled.
     */
    class ViewHolder {
        private TextView nameView = null;    // name
        private TextView timeView = null;    // 时间
        private TextView titleView = null;    // 标题
        private TextView contentView = null;    // 内容
        private TextView praiseCountView = null;
        /**
         * praiseIcon and praiseCountView are passed to the listener with code 1002 so the handler
         * can update this row's praise display.
         */
        private ImageView praiseIcon = null;
        private TextView commentCountView = null;
        private RoundImageView avatarView = null;
        private LinearLayout imagesLayout = null;
        private LinearLayout praiseLayout = null;
        /**
         * videoFrame is shown for sponsored rows and for items with a video; every other bind
         * starts with it hidden.
         */
        private FrameLayout videoFrame = null;
        private ImageView videoThumbnail = null;
        private TextView videoTimeView = null;
        private TextView groupView = null;//group 名称
        private LinearLayout groupPanel = null;//group 面板
        private LinearLayout commentLayout = null;//评论
        private LinearLayout otherLayout = null;
        private View divider = null;//分割线
        private ImageView menuIcon = null;//倒三角
    }
}
