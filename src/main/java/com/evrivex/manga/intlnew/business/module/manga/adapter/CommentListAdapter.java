/*
 * Binds a list of comments to rows showing the commenter's avatar, name and comment text. Emoji
 * codes in the text are turned into spans by EmojiManager. Views are recycled through a ViewHolder
 * kept in each row's tag.
 */
package com.evrivex.manga.intlnew.business.module.manga.adapter;

import android.content.Context;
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

import java.util.List;

public class CommentListAdapter extends BaseAdapter {

    /**
     * Held by reference; getCount reads its size on every call, so the owner's changes appear once
     * the list is refreshed.
     */
    private List<CommentJsonTO> comments;

    private Context context;

    public CommentListAdapter(Context context, List<CommentJsonTO> comments) {
        this.comments = comments;
        this.context = context;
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
        // The id is simply the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // Only a new row is inflated and searched with findViewById. A recycled row reuses the
        // holder stored in its tag, and every field is reset below, so no old data remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.manga_detail_summary_fragment_comment_item, null);
            holder = new ViewHolder();
            holder.profileImage = (RoundImageView)convertView.findViewById(R.id.summary_comment_profile_image);
            holder.userName = (TextView)convertView.findViewById(R.id.summary_comment_user);
            holder.content = (TextView)convertView.findViewById(R.id.summary_comment_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final CommentJsonTO comment = this.comments.get(position);
        
        //头像
        ImageLoaderHelper.getInstance().displayWithFallback(comment.getUserImageUrl(), holder.profileImage, R.drawable.avatar);
        holder.userName.setText(comment.getUserName());
        
        // Add emoji process for tag 'content' textview 
        CharSequence emojiDetails = EmojiManager.getInstance().toSpannable(context, comment.getCommentDetail());
        holder.content.setText(emojiDetails);
        
        return convertView;

    }

    /**
     * Caches the three child views of one row so rebinding skips the view lookups.
     */
    class ViewHolder {
        RoundImageView profileImage;
        TextView userName;
        TextView content;
    }

}
