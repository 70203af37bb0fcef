/*
 * Feeds a RecyclerView with cover cells built from a list of JsonTO items. setData replaces the
 * list and appendData adds to its end; neither override calls a notify method itself. getItemCount
 * and onBindViewHolder read that same list. Each bind sets the row's top margin, sizes the cover
 * to a third of the screen width, starts the image load and colors the author line by item type.
 * StaggerViewHolder looks up its child views once per inflated row.
 */
package com.evrivex.manga.intlnew.business.module.manga.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.adapter.BaseRecyclerAdapter;
import com.evrivex.manga.intlnew.business.util.DensityUtil;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.usertools.sync.ImageRecycler;

import java.util.ArrayList;
import java.util.List;

public class MangaStaggerAdapter extends BaseRecyclerAdapter<JsonTO> {

    /**
     * Kept for dp-to-pixel conversion and color lookups during binding.
     */
    private Context context = null;
    /**
     * getItems returns this live list rather than a copy, so changes made through it alter what
     * the adapter shows.
     */
    private List<JsonTO> items;

    public MangaStaggerAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public void setData(List<JsonTO> list) {
        // Clearing first makes this a full replacement; a null list makes addAll throw after the
        // old items are already gone.
        items.clear();
        items.addAll(list);
    }

    @Override
    public void appendData(List<JsonTO> list) {
        items.addAll(list);
    }

    public List<JsonTO> getItems() {
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stagger_line, parent, false);
        RecyclerView.ViewHolder holder = new StaggerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final StaggerViewHolder viewHolder = (StaggerViewHolder) holder;
        // A null entry is allowed; such a row only gets its margin and the cover recycle below.
        JsonTO item = items.get(position);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so positions 0 to 2 get a 20px top gap and every later row
        // gets 10px, whatever the screen density.
        if (position < 3) {
            params.setMargins(0, 20, 0, 0);
        } else {
            params.setMargins(0, 10, 0, 0);
        }

        viewHolder.newsList.setLayoutParams(params);
        // Runs before any new load so the reused holder's previous cover is handled first.
        ImageRecycler.recycle2(viewHolder.coverImage);

        if (item != null) {
            viewHolder.titleView.setText(item.getTitle() + " ");
            viewHolder.authorView.setText(item.getAuthor());

            // Integer division comes first: with screenWidth 1080 and 5dp equal to 15px, width is
            // 360 - 15 = 345 and height is (int)(360 * 1.3) = 468.
            int width = BaseActivity.screenWidth / 3 - DensityUtil.dpToPx(context, 5.0F);
            int height = (int) (BaseActivity.screenWidth / 3 * 1.3);

            viewHolder.coverImage.getLayoutParams().width = width;
            viewHolder.coverImage.getLayoutParams().height = height;
            viewHolder.coverImage.invalidate();
            // Setting the bounds directly gives the view its new size before the next layout pass
            // uses the updated params.
            viewHolder.coverImage.setTop(0);
            viewHolder.coverImage.setLeft(0);
            viewHolder.coverImage.setRight(width);
            viewHolder.coverImage.setBottom(height);

            viewHolder.coverFrame.getLayoutParams().width = width;
            viewHolder.coverFrame.getLayoutParams().height = height;

            ImageLoaderHelper.getInstance().displayStaggered(item.getImageUrl(), viewHolder.coverImage,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure only the background is changed, to the no-image drawable.
                            viewHolder.coverImage.setBackgroundResource(R.drawable.ic_no_image);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }
                    });

            // The type match ignores case; sponsored items replace the author text and get the
            // sponsor color, while the title color is left as it was.
            if ("applovin".equalsIgnoreCase(item.getType())) {
                viewHolder.authorView.setText("-Sponsor");
                viewHolder.authorView.setTextColor(context.getResources().getColor(R.color.applovin_sponsor_bg));
            } else {
                viewHolder.authorView.setTextColor(context.getResources().getColor(R.color.community_context));
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.popDrawerBgColor));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * ViewHolder for one cover cell of the staggered list.
     */
    public static class StaggerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Filled once in the constructor and reused on every bind of this holder.
         */
        public RelativeLayout newsList = null;
        public TextView titleView = null;
        public TextView authorView = null;
        public ImageView coverImage = null;
        public FrameLayout coverFrame = null;

        public StaggerViewHolder(View itemView) {
            super(itemView);

            newsList = (RelativeLayout) itemView.findViewById(R.id.news_list);
            coverImage = (ImageView) itemView.findViewById(R.id.mangaUpdatesPLVItemIV);
            titleView = (TextView) itemView.findViewById(R.id.imgTitle);
            authorView = (TextView) itemView.findViewById(R.id.imgTitleChapter);
            coverFrame = (FrameLayout) itemView.findViewById(R.id.mangaUpdatesFrameLayout);
        }
    }
}
