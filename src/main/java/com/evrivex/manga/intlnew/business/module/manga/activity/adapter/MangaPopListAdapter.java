/*
 * Backs the popular-manga list, where a null entry in the data marks a row that shows a list
 * advert instead of a book. addItemsWithAd appends a batch, may add that null marker at its end,
 * and sets adPending; createItemView reuses row views through ViewHolder and passes them to
 * bindItem. bindItem fills book rows with cover, title, author and a right-hand label, or, for the
 * marker, hides the book views and loads the advert into the row's WebView. The fields adPending,
 * advert and adImage carry the chosen advert and image from one advert bind to the next.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.adapter.BaseListAdapter;
import com.evrivex.manga.intlnew.business.base.to.AdvertInfo;
import com.evrivex.manga.intlnew.business.base.to.ImageInfo;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;

import java.util.List;

public class MangaPopListAdapter extends BaseListAdapter<JsonTO> {

    private Context context;
    /**
     * Set by each addItemsWithAd and cleared by the next advert-row bind; while set, that bind
     * reuses the cached advert and image instead of choosing new ones.
     */
    private boolean adPending = false;
    /**
     * Image from the last random pick; the first advert bind after a new batch consumes and clears
     * it, so that bind shows the same image as the previous advert row.
     */
    private ImageInfo adImage;
    private AdvertInfo advert;

    public MangaPopListAdapter(Context context) {
        super(context);
        this.context = context;
    }

    public void addItemsWithAd(List<JsonTO> dataList, int visibleItemCount) {
        adPending = true;
        super.addItems(insertAdSlot(dataList, visibleItemCount));
    }



    // a null entry marks the slot where the list advert is shown
    private List<JsonTO> insertAdSlot(List<JsonTO> dataList, int visibleItemCount) {
        // The slot is added only for a non-empty batch, an even visibleItemCount and an available
        // list advert: a count of 10 appends a trailing null, 9 appends nothing. The null goes
        // into the caller's list itself.
        if (dataList != null && !dataList.isEmpty() && visibleItemCount % 2 == 0) {
            if (AdvertManager.getListAdvert(getContext()) != null) {
                dataList.add(null);
            }
        }
        return dataList;
    }

    public void release() {
    }

    /**
     * Every row layout holds both the book views and the advert WebView; bindItem toggles
     * visibility to show one set.
     */
    private static class ViewHolder {
        ImageView cover;
        TextView topText;
        TextView middleText;
        TextView rightText;
        WebView adWebView;
    }

    @Override
    protected View createItemView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.manga_pop_lv_item, parent, false);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.mangaPopListItemIV);
            holder.topText = (TextView) convertView.findViewById(R.id.mangaPopItemTop);
            holder.middleText = (TextView) convertView.findViewById(R.id.mangaPopItemMiddle);
            holder.rightText = (TextView) convertView.findViewById(R.id.mangaPopItemRight);
            holder.adWebView = (WebView) convertView.findViewById(R.id.cartoonAdvertWebView);
            holder.adWebView.setVerticalScrollBarEnabled(false);
            holder.adWebView.setHorizontalScrollBarEnabled(false);
            holder.adWebView.setBackgroundColor(0x00000000);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindItem(position, holder);

        return convertView;
    }

    private void bindItem(final int position, final ViewHolder holder) {

        JsonTO item = (JsonTO) getItem(position);
        // Rows are recycled between book and advert entries, so each branch resets the visibility
        // of every view it uses.
        if (null != item) {
            holder.adWebView.setVisibility(View.GONE);
            holder.cover.setVisibility(View.VISIBLE);
            holder.topText.setVisibility(View.VISIBLE);
            holder.middleText.setVisibility(View.VISIBLE);
            holder.rightText.setVisibility(View.VISIBLE);
            ImageLoaderHelper.getInstance().display(item.getImageUrl(), holder.cover, R.drawable.ic_img_loading_book,
                    R.drawable.ic_no_image);
            holder.topText.setText(item.getTitle());
            holder.middleText.setText(item.getAuthor());
            // Only the first child is read; an empty child list is treated like a missing one.
            if (item.getChild() != null && !item.getChild().isEmpty() && item.getChild().get(0) != null) {
                // A first child whose position is null or empty shows "..."; when there is no
                // usable first child the label shows "0".
                if (item.getChild().get(0).getPosition() == null || item.getChild().get(0).getPosition().isEmpty()) {
                    holder.rightText.setText("...");
                } else {
                    holder.rightText.setText(item.getChild().get(0).getPosition());
                }
            } else {
                holder.rightText.setText("0");
            }

            // Runs after the label is set, so an "applovin" item replaces the chapter label with
            // "Sponsor" and its own background. Sizes are read in pixels from dimension resources
            // and applied with COMPLEX_UNIT_PX so they are not scaled again.
            if ("applovin".equals(item.getType())) {
                holder.rightText.setText("Sponsor");
                holder.rightText.setBackgroundColor(context.getResources().getColor(R.color.applovin_sponsor_bg));
                holder.rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(R.dimen.font_12));
            } else {
                holder.rightText.setBackgroundColor(context.getResources().getColor(R.color.manga_top_text_selected));
                holder.rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(R.dimen.font_16));
            }
        } else {
            try {
                holder.cover.setVisibility(View.GONE);
                holder.topText.setVisibility(View.GONE);
                holder.middleText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);

                holder.adWebView.setVisibility(View.GONE);

                AdvertInfo advert;

                // Reuses the cached advert only right after addItemsWithAd; otherwise it fetches
                // the current list advert and caches it for the next batch.
                if (adPending && this.advert!=null){
                    advert = this.advert;
                }else{
                    this.advert = advert = AdvertManager.getListAdvert(getContext());
                }

                if (advert != null && advert.getType().equalsIgnoreCase("list")) {
                    ImageInfo imageInfo;
                    // Example: a batch was just added (adPending true) and adImage is cached from
                    // the last advert row, so this bind shows that image and clears both; later
                    // advert binds each pick a random image and cache it again.
                    if (adPending && adImage !=null){
                        imageInfo = adImage;
                        adPending = false;
                        adImage = null;
                    }else {
                        imageInfo = AdvertManager.pickRandomImage(advert.getAdvertImageUrlList());
                        adImage = imageInfo;
                        adPending = false;
                    }
                    if (imageInfo != null) {
                        int adHeight = ImageLoaderHelper.calculateHeight(getContext(), imageInfo.getWidth() - 30,imageInfo.getHeigth());
                        ViewGroup.LayoutParams wvParams = holder.adWebView.getLayoutParams();
                        wvParams.height = adHeight;
                        holder.adWebView.setLayoutParams(wvParams);
                        // Each bind installs a new client tied to this holder; returning true from
                        // shouldOverrideUrlLoading stops the WebView from navigating and opens the
                        // link in an outside app through ACTION_VIEW.
                        holder.adWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                getContext().startActivity(intent);

                                return true;
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);
                                // The placeholder drawable sits behind the WebView while the page
                                // loads and is removed in onPageFinished.
                                holder.adWebView.setBackgroundResource(R.drawable.bg_ad_list);
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                holder.adWebView.setBackgroundResource(0);
                            }
                        });
                        WebViewUtils.loadAdvertList(getContext(), holder.adWebView, imageInfo.getImageUrl(), advert.getAdvertUrl());
                        holder.adWebView.setTag(imageInfo);
                    }
                    // The WebView is shown for any list-type advert, even when no image was
                    // picked.
                    holder.adWebView.setVisibility(View.VISIBLE);
                }
            } catch (Throwable t) {
                // Any failure is only logged; one thrown before the WebView is made visible leaves
                // the row with every view hidden.
                Logger.debug(t.getMessage(), t);
            }
        }
    }

}
