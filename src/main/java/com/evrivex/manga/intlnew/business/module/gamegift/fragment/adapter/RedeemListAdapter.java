/*
 * Renders redeemable gift items in a pinned-header sectioned list. Sections follow sectionTitles,
 * and each section's rows come from itemsBySection under that title. Each row shows an image,
 * category, title, author, a labelled view count tinted blue, and a status. The status colour and
 * text are derived from substrings of the item's status. Headers whose title contains "NEW" get
 * the hot styling, and all other headers get the time styling.
 */
package com.evrivex.manga.intlnew.business.module.gamegift.fragment.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.custom.pinnedheaderlistview.SectionedBaseAdapter;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class RedeemListAdapter extends SectionedBaseAdapter {

    /**
     * Keeps references to the given collections; every title in sectionTitles needs a non-null
     * list in itemsBySection.
     */
    public RedeemListAdapter(Context context, List<JsonTO>items, List<String> sectionTitles, List<Integer> sectionIndexes,
                          Map<String, List<JsonTO>> itemsBySection) {
        this.items = items;
    	this.context = context;
        this.sectionTitles = sectionTitles;
        this.sectionIndexes = sectionIndexes;
        this.itemsBySection = itemsBySection;
    }

    Context context;
    List<JsonTO> items;
    List<String> sectionTitles;
    List<Integer> sectionIndexes;
    Map<String, List<JsonTO>> itemsBySection;

    @Override
    public Object getItem(int section, int position) {
        // Returns null for every row; rows are resolved from itemsBySection inside getItemView.
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        // Every row reports the same id, the size of items.
        return this.items.size();
    }

    @Override
    public int getSectionCount() {
    	return sectionTitles.size();
    }

    @Override
    public int getCountForSection(int section) {
    	String title = sectionTitles.get(section);
    	// The row count comes from the map list for the section's title; a title missing from the
    	// map makes this throw NullPointerException.
    	return itemsBySection.get(title).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
    	final LinearLayout layout;
        // A recycled view is cast directly, so it must be a row inflated from the redeem item
        // layout.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflater.inflate(R.layout.gamegift_redeem_fragment_list_item, null);
        } else {
        	layout = (LinearLayout) convertView;
        }
        ImageView image = (ImageView)layout.findViewById(R.id.gamegift_img);
        TextView category = (TextView)layout.findViewById(R.id.gamegift_category);
        TextView title = (TextView)layout.findViewById(R.id.gamegift_title);
        TextView author = (TextView)layout.findViewById(R.id.gamegift_author);
        TextView views = (TextView)layout.findViewById(R.id.gamegift_views);
        TextView status = (TextView)layout.findViewById(R.id.gamegift_status);
        final String headTitle = sectionTitles.get(section);
        // Resolves the row by section title and then position, matching getCountForSection.
        final JsonTO item = itemsBySection.get(headTitle).get(position);

        //图片
        ImageLoaderHelper.getInstance().display(item.getImageUrl(), image, R.drawable.ic_img_loading_small, R.drawable.ic_img_loading_small);
        category.setText(item.getCategory());
        // A trailing space is appended to the title.
        title.setText(item.getTitle()+" ");
        author.setText(item.getAuthor());
        // The text is the localized label, one space, then the view count.
        CharSequence charSequence = context.getString(R.string.reamin)+" "+item.getViews();
		// 通过SpannableString的方法改变字出的颜色
		SpannableString codestyle = new SpannableString(charSequence);
		// Blue starts at the fixed index 7, which matches the count only when the label is 6
		// characters long. A text shorter than 7 characters makes setSpan throw.
		codestyle.setSpan(
				new ForegroundColorSpan(context.getResources().getColor(R.color.blue)), 7, 
				codestyle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        views.setText(codestyle);
        
        // Colour depends only on whether the status contains "GET": "GET" is blue, while "OVER" or
        // anything else is light gray. A null status throws here.
        if(!item.getStatus().contains("GET")){
        	status.setTextColor(context.getResources().getColor(R.color.gray_light));
        }else{
        	status.setTextColor(context.getResources().getColor(R.color.blue));
        }

        // Text is checked separately from colour. A status containing "OVER" shows the expired
        // string, and any other status shows itself plus " >", so "GET" becomes "GET >".
        if ( item.getStatus().contains("OVER") ) {
        	status.setText(context.getString(R.string.expired_));
        } else {
        	status.setText(item.getStatus() +" >");
        }
        
        return layout;    
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
    	final LinearLayout layout;
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflater.inflate(R.layout.gamegift_fragment_header_item, null);
        } else {
            layout = (LinearLayout) convertView;
        }
        LinearLayout parentLayout = (LinearLayout)layout.findViewById(R.id.gamegift_fragment_head_item_parent);
        TextView headTitle = (TextView)layout.findViewById(R.id.gamegift_fragment_head_item_txt);
        ImageView headImage = (ImageView)layout.findViewById(R.id.gamegift_fragment_head_item_img);

        String head = sectionTitles.get(section).toString();
        headTitle.setText(head);

        // The substring match is case-sensitive and anywhere in the title, so "NEW ARRIVALS" and
        // "RENEW" both get the hot style, while "new" does not.
        if(head.contains("NEW")){
        	parentLayout.setBackgroundResource(R.drawable.gamegift_head_item_hot);
            headImage.setBackgroundResource(R.drawable.gamegift_hot);
        }else{
        	parentLayout.setBackgroundResource(R.drawable.gamegift_head_item_time);
            headImage.setBackgroundResource(R.drawable.gamegift_time);
        }
        return layout;
    }

}
