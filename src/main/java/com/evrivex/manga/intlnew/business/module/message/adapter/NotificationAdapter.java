/*
 * ListView adapter that draws each notification row: avatar, time, quoted main content, and for
 * the "CU" and "CUR" types a bold user-name line and the reply text. Text that may contain emoji
 * is turned into spans by EmojiManager on a new thread and set back on the UI thread. Because
 * ListView reuses row views, each ViewHolder records the position it is bound to, and the async
 * result is set only if that position still matches when it is ready. The activity fills the
 * adapter through setNotifications for the first page and addNotifications for later ones.
 */
package com.evrivex.manga.intlnew.business.module.message.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.util.DensityUtil;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.NotificationJsonTO;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    /**
     * Starts as an empty list; setNotifications replaces it with the caller's own list object.
     */
    private List<NotificationJsonTO> notifications;
    private Activity activity;

    public NotificationAdapter(Activity context) {
        this.activity = context;
        notifications = new ArrayList<>();
    }

    /**
     * Keeps the caller's list object without copying it and does not refresh the view, so the
     * caller must call notifyDataSetChanged.
     */
    public void setNotifications(List<NotificationJsonTO> notifications) {
        this.notifications = notifications;
    }

    public List<NotificationJsonTO> getNotifications() {
        return notifications;
    }

    /**
     * Appends into whatever list is held, which must be modifiable, then refreshes the view.
     */
    public void addNotifications(List<NotificationJsonTO> notification) {
        notifications.addAll(notification);
        notifyDataSetChanged();
    }

    /**
     * Returns the position as the view type. getViewTypeCount is not overridden, so there is one
     * type and ListView can reuse a row for any position; the position checks below keep async
     * text on the right row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return notifications == null ? 0 : notifications.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds or null check; position must be within 0 to getCount() - 1.
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row view is inflated only when there is none to reuse; the ViewHolder saves its
        // child views in the tag so reused rows skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item,
                            parent, false);
            holder = new ViewHolder();
            holder.avatarImage = (RoundImageView) convertView
                            .findViewById(R.id.riv_message_item_profile);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_message_item_name);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_message_item_time);
            holder.originalContentText = (TextView) convertView
                            .findViewById(R.id.tv_message_item_original_content);
            holder.replyContentText = (TextView) convertView
                            .findViewById(R.id.tv_message_item_reply_content);
            holder.leftQuotationText = (TextView) convertView
                            .findViewById(R.id.tv_message_item_original_content_left_quotation);
            holder.rightQuotationText = (TextView) convertView
                            .findViewById(R.id.tv_message_item_original_content_right_quotation);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Records which row this view now shows; the async tasks below compare against it.
        holder.position = position;

        // Row views are only requested for positions below getCount, so this holds whenever a row
        // is drawn.
        if (notifications.size() > 0) {
            final NotificationJsonTO notification = notifications.get(position);

            // Shows the default avatar drawable when the photo URL cannot be loaded.
            ImageLoaderHelper.getInstance().displayWithFallback(notification.getUserPhotoUrl(),
                            holder.avatarImage, R.drawable.avatar);
            holder.timeText.setText(notification.getCreatedDt());

            // Quotation marks are set and old content cleared on every bind, so a reused view does
            // not show the previous row's text while the new text is converted.
            holder.leftQuotationText.setText("\"");
            holder.rightQuotationText.setText("\"");
            holder.originalContentText.setText("");
            // The background tasks reach this row's views through a final copy of the holder.
            final ViewHolder boundHolder = holder;
            // Converts the main content off the UI thread. The check here skips posting when the
            // row was rebound meanwhile; the second check on the UI thread covers a rebind between
            // posting and running.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final SpannableString originalSpanString = EmojiManager
                                        .getInstance()
                                        .toSpannable(activity, notification.getMainContent());
                        // skip if the recycled view was rebound to another row meanwhile
                        if (position == boundHolder.position) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (position == boundHolder.position) {
                                            boundHolder.originalContentText
                                                            .setText(originalSpanString);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();

            // Only "CU" and "CUR" types fill nameText and replyContentText. They are cleared first
            // so a reused row of another type does not keep its previous values in those views.
            holder.nameText.setText("");
            holder.replyContentText.setText("");
            // "CU" shows the plain reply; "CUR" prefixes it with an @ mention of the current user.
            if ("CU".equals(notification.getMainType())) {
                String middleText = activity.getResources().getString(
                                R.string.notifications_cu);

                // Builds "name middleText" in the name line. For a 3-character user name and
                // 10-character middleText, the name is bold on 0 to 3, 17dp on 0 to 3, and 15dp
                // covers the space and middleText on 3 to 14, the whole 14-character text.
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                final SpannableString ss = new SpannableString(notification.getUserName());
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.getUserName().length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(ss);
                stringBuilder.append(" ");
                stringBuilder.setSpan(
                                new AbsoluteSizeSpan(DensityUtil.dipToPx(activity, 17.0F)), 0, notification
                                                .getUserName().length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(middleText);
                stringBuilder.setSpan(
                                new AbsoluteSizeSpan(DensityUtil.dipToPx(activity, 15.0F)),
                                notification.getUserName().length(), notification.getUserName()
                                                .length() + 1 + middleText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameText.setText(stringBuilder);

                // Converts the reply off the UI thread, with the same two position checks as the
                // main content.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final SpannableString replySpanString = EmojiManager.getInstance()
                                            .toSpannable(activity, notification.getReplyContent());
                            if (position == boundHolder.position) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (position == boundHolder.position) {
                                                boundHolder.replyContentText
                                                                .setText(replySpanString);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();

            } else if ("CUR".equals(notification.getMainType())) {
                // Same name line as "CU", with a different middle string resource.
                String middleText = activity.getResources().getString(
                                R.string.notifications_cur);

                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                final SpannableString ss = new SpannableString(notification.getUserName());
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, notification.getUserName().length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(ss);
                stringBuilder.append(" ");
                stringBuilder.setSpan(
                                new AbsoluteSizeSpan(DensityUtil.dipToPx(activity, 17.0F)), 0, notification
                                                .getUserName().length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(middleText);
                stringBuilder.setSpan(
                                new AbsoluteSizeSpan(DensityUtil.dipToPx(activity, 15.0F)),
                                notification.getUserName().length(), notification.getUserName()
                                                .length() + 1 + middleText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameText.setText(stringBuilder);

                final String replyContent = notification.getReplyContent();

                // The mention uses the signed-in user's name in the color_at color followed by a
                // space, and is built on the UI thread before the reply is converted.
                String atName = "@" + UserApi.getCurrentUser(activity).getUserName();
                final SpannableStringBuilder replyBuilder = new SpannableStringBuilder();
                SpannableString atSpan = new SpannableString(atName);
                atSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(
                                R.color.color_at)), 0, atName.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                replyBuilder.append(atSpan);
                replyBuilder.append(" ");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final SpannableString replySpanString = EmojiManager.getInstance()
                                            .toSpannable(activity, replyContent);
                            if (position == boundHolder.position) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (position == boundHolder.position) {
                                                // A new replyBuilder is made on each bind, so
                                                // appending the reply here does not stack text from
                                                // earlier binds.
                                                replyBuilder.append(replySpanString);
                                                boundHolder.replyContentText.setText(replyBuilder);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();
            }
        }

        return convertView;
    }

    /**
     * Per-row view cache kept in the row view's tag.
     */
    class ViewHolder {
        private RoundImageView avatarImage = null;
        private TextView nameText = null;
        private TextView timeText = null;
        private TextView originalContentText = null;
        private TextView replyContentText = null;
        private TextView leftQuotationText = null;
        private TextView rightQuotationText = null;
        /**
         * Position of the row this view was last bound to; a background task whose position no
         * longer matches does not set its text.
         */
        private int position;
    }

}
