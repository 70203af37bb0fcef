/*
 * Renders gift codes in a pinned-header sectioned list. Sections come from sectionTitles, and each
 * section's rows come from the itemsBySection list stored under that title. Each row shows an
 * image, category, title and a labelled keyword whose keyword part is tinted. Each row's copy
 * button puts that keyword on the system clipboard and shows a toast. Headers always use the
 * time-styled background and icon, and the clipboard manager is fetched on the first copy and then
 * shared by every row.
 */
package com.evrivex.manga.intlnew.business.module.gamegift.fragment.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.custom.pinnedheaderlistview.SectionedBaseAdapter;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CodeListAdapter extends SectionedBaseAdapter {

	/**
	 * Stays null until the first copy click, then holds the service for all later clicks from any
	 * row.
	 */
	private ClipboardManager clipboardManager = null;
	
    /**
     * Stores the given lists and map as references, so the caller must keep sectionTitles and
     * itemsBySection consistent: every title needs a non-null list under the same key.
     */
    public CodeListAdapter(Context context, List<JsonTO>codes, List<String> sectionTitles, List<Integer> sectionIndexes,
                          Map<String, List<JsonTO>> itemsBySection) {
        this.codes = codes;
    	this.context = context;
        this.sectionTitles = sectionTitles;
        this.sectionIndexes = sectionIndexes;
        this.itemsBySection = itemsBySection;
    }

    Context context;
    List<JsonTO> codes;
    List<String> sectionTitles;
    List<Integer> sectionIndexes;
    Map<String, List<JsonTO>> itemsBySection;

    @Override
    public Object getItem(int section, int position) {
        // Returns null for every row, so row data is never obtained through this method;
        // getItemView reads itemsBySection directly.
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        // Every row gets the same id, the size of codes; with 12 codes every row reports 12.
        return this.codes.size();
    }

    @Override
    public int getSectionCount() {
    	// One section per title, in the order of sectionTitles.
    	return sectionTitles.size();
    }

    @Override
    public int getCountForSection(int section) {
    	// Row count is found by title, not by index: with titles ["A","B"] and B mapped to 4
    	// items, section 1 has 4 rows.
    	String title = sectionTitles.get(section);
    	return itemsBySection.get(title).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
    	final LinearLayout layout;
        // A recycled view is cast straight to LinearLayout, so it must be a row previously
        // inflated from this item layout.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflater.inflate(R.layout.gamegift_code_fragment_list_item, null);
        } else {
        	layout = (LinearLayout) convertView;
        }

        ImageView image = (ImageView)layout.findViewById(R.id.gamegift_code_img);
        TextView category = (TextView)layout.findViewById(R.id.gamegift_code_category);
        TextView title = (TextView)layout.findViewById(R.id.gamegift_code_title);
        TextView keyword = (TextView)layout.findViewById(R.id.gamegift_code_keyword);
        TextView copy = (TextView)layout.findViewById(R.id.gamegift_code_copy);

        final String headTitle = sectionTitles.get(section);
        // Looks up the row the same way getCountForSection counts it, so position stays below that
        // list's size.
        final JsonTO code = itemsBySection.get(headTitle).get(position);
        
        //图片
        ImageLoaderHelper.getInstance().display(code.getImageUrl(), image, R.drawable.ic_img_loading_small, R.drawable.ic_img_loading_small);
        category.setText(code.getCategory());
        title.setText(code.getTitle());
        
        // The text is the localized label, one space, then the keyword.
        CharSequence keyText = context.getString(R.string.code) + " " + code.getKeyword();
        // 通过SpannableString的方法改变字出的颜色
		SpannableString codestyle = new SpannableString(keyText);
		// The tint starts at the fixed index 6, so it covers exactly the keyword only when the
		// label is 5 characters long. If the whole text is shorter than 6 characters, setSpan
		// throws IndexOutOfBoundsException. EXCLUSIVE_INCLUSIVE lets text appended at the end take
		// the same colour.
		codestyle.setSpan(
				new ForegroundColorSpan(context.getResources().getColor(R.color.gray_black)), 6, 
				codestyle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
        keyword.setText(codestyle);

        // The listener is replaced on every bind, so a recycled row copies its current code and
        // not the one it showed before.
        copy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( null == clipboardManager ) {
					// The service is taken from the adapter's context, not the clicked view, and
					// is cached for later clicks.
					clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				}
				//Create when the interface needs to copy code
				ClipData clip = ClipData.newPlainText("simple text", code.getKeyword());
				
				// Replaces whatever was on the primary clipboard with just the keyword text.
				clipboardManager.setPrimaryClip(clip);
				ToastUtils.showLongToastRes(context, R.string.prompt_copied);
			}
		});
        return layout;    
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
    	final LinearLayout layout;
        // Header views are recycled the same way as rows and must come from the header layout.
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

        // Every header gets the same time-style background and icon, whatever its title.
        parentLayout.setBackgroundResource(R.drawable.gamegift_head_item_time);
        headImage.setBackgroundResource(R.drawable.gamegift_time);
        
        return layout;
    }

}
