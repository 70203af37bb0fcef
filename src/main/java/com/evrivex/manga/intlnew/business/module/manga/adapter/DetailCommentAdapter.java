/*
 * Backs the comment list on the detail screen. Comments are appended or replaced by the owner, and
 * each row shows the avatar, name, date, emoji text and like and reply counts. Title strips for
 * hot and new comments are placed using the position stored on each comment. Taps on the avatar or
 * name open the user's home page when DetailActivity allows it. Like taps go to a
 * ModuleEventHandler, which receives event 0 when no user is signed in; reply and content taps
 * send event 1 with the row position. setClickListener must be called before any row is tapped.
 */
package com.evrivex.manga.intlnew.business.module.manga.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeActivity;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

import java.util.ArrayList;
import java.util.List;

public class DetailCommentAdapter extends BaseAdapter {
    private List<CommentJsonTO> comments;

    private Context context;
    /**
     * Captured once from DetailActivity's static instance at construction; its getIsNeedOpenManga
     * flag is read at click time to allow or block opening user home pages.
     */
    private DetailActivity activity;
    /**
     * Receives every like and reply event; it is null until setClickListener is called.
     */
    private ModuleEventHandler clickListener;
    /**
     * Overwritten on each row bind with that row's comment value, so it only holds meaning during
     * the current getView call.
     */
    private int listPosition;

    public DetailCommentAdapter(Context context) {
        super();
        this.context = context;
        this.comments = new ArrayList<CommentJsonTO>();
        this.activity = DetailActivity.getInstance();
    }

    /**
     * A null list is ignored. Otherwise the comments are appended after the existing ones and the
     * list is refreshed immediately.
     */
    public void appendComments(List<CommentJsonTO> mlist) {
        if(null != mlist ) {
            this.comments.addAll(mlist);
            this.notifyDataSetChanged();
        }
    }

    public void setClickListener(ModuleEventHandler listener ) {
        this.clickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row caches all its child views in a holder stored as the view's tag, and recycled
        // rows read it back.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_comment_item, null);
            holder = new ViewHolder();
            holder.userName = (TextView) convertView.findViewById(R.id.detailCommentUserName);
            holder.date = (TextView) convertView.findViewById(R.id.detailCommentDate);
            holder.content = (TextView) convertView.findViewById(R.id.detailCommentContext);
            holder.praiseCountText = (TextView) convertView.findViewById(R.id.detailCommentPraiseNoemaltv);
            holder.replyCountText = (TextView) convertView.findViewById(R.id.detailCommentCommenttv);
            holder.praiseIcon = (ImageView) convertView.findViewById(R.id.detailCommentPraiseNoemaliv);
            holder.replyIcon = (ImageView) convertView.findViewById(R.id.detailCommentCommentiv);
            holder.avatar = (ImageView) convertView.findViewById(R.id.detailCommentImg);
            holder.bigTitleLayout = (LinearLayout) convertView.findViewById(R.id.lin_detailCommentBigTitle);
            holder.replyArea = (LinearLayout) convertView.findViewById(R.id.detailCommentDetail);
            holder.newCommentsTitleLayout = (LinearLayout)convertView.findViewById(R.id.lin_detailCommentBigTitleNewComments);
            holder.praiseArea = (LinearLayout) convertView.findViewById(R.id.detailcomment_paste);
            
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Row data is only bound when comments exist; the listeners below are attached in either
        // case.
        if(comments.size()>0){
            final CommentJsonTO comment = comments.get(position);
            //头像
            ImageLoaderHelper.getInstance().displayWithFallback(comment.getUserImageUrl(), holder.avatar, R.drawable.avatar);
            //用户名
            holder.userName.setText(""+comment.getUserName());
            //用户评论日期
            holder.date.setText(""+comment.getCreateCommentDateStr());
            // 用户评论内容
            SpannableString detailSpan = EmojiManager.getInstance().toSpannable(context, comment.getCommentDetail());
            // Emoji codes in the comment are converted into image spans before display.
            holder.content.setText(detailSpan);
            //用户评论点赞数
            String praisesCount = ""+comment.getLikeCount();
            //用户评论回复数
            String replysCount = ""+comment.getReplyCount();
            // Counts longer than 4 characters are capped on screen: 12345 shows "9999", while 9999
            // shows as is.
            holder.praiseCountText.setText(praisesCount);
            holder.replyCountText.setText(replysCount);
            if(praisesCount.length()>4){
            	holder.praiseCountText.setText("9999");
            }
            if(replysCount.length()>4){
            	holder.replyCountText.setText("9999");
            }
            //点赞
            if(comment.getCommentPraiseOk().equals("1")){
                // A praise flag of "1" shows the liked icon, and any other value shows the normal
                // icon.
                holder.praiseIcon.setImageResource(R.drawable.praise);
            }else{
                holder.praiseIcon.setImageResource(R.drawable.praisenormol);
            }
            // Both title strips are hidden first so a recycled row does not keep strips from its
            // previous position.
            holder.bigTitleLayout.setVisibility(View.GONE);//隐藏热评
            holder.newCommentsTitleLayout.setVisibility(View.GONE);

            // The comment's list position chooses the strips. With 0, only row 0 shows the
            // new-comments strip, and with -1 no strip shows. With any other value n, row 0 shows
            // the hot strip and row n shows the new-comments strip, so n=3 gives hot above row 0
            // and new above row 3.
            this.listPosition = comment.getCommentListPostion();
            if ( listPosition == 0 ) {
            	if ( position == 0 ) {
            		holder.newCommentsTitleLayout.setVisibility(View.VISIBLE);
            	}
            } else if ( listPosition != -1 ){
            	if ( position == 0 ) {
            		holder.bigTitleLayout.setVisibility(View.VISIBLE);
            	}
            	if ( position == listPosition ) {
            		holder.newCommentsTitleLayout.setVisibility(View.VISIBLE);
            	}
            }
        }
        
        //头像点击
        holder.avatar.setOnClickListener(new OnClickListener() {
            // Listeners are recreated on every bind and capture this row's position. The comment
            // is read from the list at click time, and the tap does nothing while the activity's
            // flag is false.
            @Override
            public void onClick(View view) {
                //跳转到用户个人首页
            	if ( activity.getIsNeedOpenManga() == false )
            		return;
                CommentJsonTO comment = comments.get(position);
                Intent intent = new Intent(context, UserHomeActivity.class);
                // The user home screen receives the commenter's email under the "email" key.
                intent.putExtra("email", comment.getEmail());
                context.startActivity(intent);
            }
        });
        //用户名点击
        holder.userName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	// This has the same gate and navigation as the avatar tap.
            	if ( activity.getIsNeedOpenManga() == false )
            		return;
                CommentJsonTO comment = comments.get(position);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtra("email", comment.getEmail());
                context.startActivity(intent);
                //跳转到用户个人首页
            }
        });
        //点赞点击
        final ViewHolder holderRef = holder;
        // Acts only when the praise flag is "0", so an already liked comment ignores taps. With no
        // signed-in user it sends event 0 and stops. Otherwise it passes the icon's view id, the
        // comment, the position and this row's icon and count views, so the handler can update
        // them in place.
        holder.praiseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //点赞
                if(comments.get(position).getCommentPraiseOk().equals("0")){
                	if ( null == UserApi.getCurrentUser(context) ) {
                		clickListener.handleEvent(0);
                		return;
                	}
                	clickListener.handleEvent(R.id.detailCommentPraiseNoemaliv, comments.get(position), position, holderRef.praiseIcon, holderRef.praiseCountText);
                }
            }
        });
        // The count text triggers the same like flow as the icon.
        holder.praiseCountText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //点赞
                if(comments.get(position).getCommentPraiseOk().equals("0")){
                	if ( null == UserApi.getCurrentUser(context) ) {
                		clickListener.handleEvent(0);
                		return;
                	}
                	clickListener.handleEvent(R.id.detailCommentPraiseNoemaliv, comments.get(position), position, holderRef.praiseIcon, holderRef.praiseCountText);
                }
            }
        });
        //点赞的同一块区域
        holder.praiseArea.setOnClickListener(new OnClickListener() {
            // The surrounding like area triggers the same flow, so a tap anywhere in it counts as
            // a like.
            @Override
            public void onClick(View view) {
                //点赞
                if(comments.get(position).getCommentPraiseOk().equals("0")){
                	if ( null == UserApi.getCurrentUser(context) ) {
                		clickListener.handleEvent(0);
                		return;
                	}
                	clickListener.handleEvent(R.id.detailCommentPraiseNoemaliv, comments.get(position), position, holderRef.praiseIcon, holderRef.praiseCountText);
                }
            }
        });
        //显示评论内容块
        holder.content.setOnClickListener(new OnClickListener() {
            // The content, reply count, reply icon and reply area all send event 1 with the row
            // position.
            @Override
            public void onClick(View view) {
                clickListener.handleEvent(1, position);
            }
        });
        holder.replyCountText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.handleEvent(1, position);
            }
        });
        holder.replyIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	clickListener.handleEvent(1, position);
            }
        });
        holder.replyArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	clickListener.handleEvent(1, position);
            }
        });

        return convertView;
    }

    /**
     * Holds every view of a row that getView fills or wires.
     */
    class ViewHolder{
        private TextView userName = null;
        private TextView date = null;
        private TextView content = null;
        private TextView praiseCountText = null;
        private ImageView praiseIcon = null;
        private TextView replyCountText = null;
        private ImageView replyIcon = null;
        private ImageView avatar = null;
        private LinearLayout bigTitleLayout;
        private LinearLayout replyArea = null;
        private LinearLayout praiseArea = null;
        private LinearLayout newCommentsTitleLayout;
    }

    @Override
    public int getCount() {
        return this.comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Clears the list and refills it from list, or leaves it empty when list is null. Unlike
     * appendComments it does not refresh the view, so the caller must call notifyDataSetChanged.
     */
    public void replaceComments(List<CommentJsonTO> list) {
        this.comments.clear();
        if ( null != list ) {
            this.comments.addAll(list);
        }
    }
    
    /**
     * Returns the internal list itself, so changes made through it change what the adapter shows.
     */
    public List<CommentJsonTO> getComments() {
    	return comments;
    }
}
