/*
 * Builds the paged emoji picker views inside a host layout. build takes pages from the shared
 * EmojiManager, loading them only when none exist yet, then makes one seven-column GridView per
 * page, placed between two blank views, and adds one dot per view to the container. Dot indexes
 * match view indexes, so a pager position can go straight to selectIndicator. Cell clicks go to
 * the callback together with the list of all page adapters.
 */
package com.evrivex.manga.intlnew.business.module.community.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.adapter.EmojiAdapter;
import com.evrivex.manga.intlnew.business.module.community.to.EmojiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji表情面板
 *
 */
public class EmojiPanel {
	private List<List<EmojiItem>> emojiGroups;
	/**
	 * Same order as emojiGroups, so adapter i backs the view at index i + 1.
	 */
	private List<EmojiAdapter> adapters;
	
	/**
	 * A blank view at index 0 and at the end, with the grids between them; empty until build has
	 * run.
	 */
	private ArrayList<View> pages;
	private ArrayList<ImageView> indicators;

	private Context context;
	private ModuleEventHandler callback;
	private LinearLayout container;

	public EmojiPanel(Context context,
					  LinearLayout container,
					  ModuleEventHandler callback) {
		this.context = context;
		this.container = container;
		this.callback = callback;
	}

	/**
	 * Returns the dots after they have already been added to container; each further call adds
	 * another full set of dots.
	 */
	public ArrayList<ImageView> build() {
		emojiGroups = EmojiManager.getInstance().getPages();
		if(emojiGroups.size() == 0) {
			emojiGroups = EmojiManager.getInstance().loadPages(this.context);
		}

		addPages();
		addIndicators();
		return indicators;
	}

	public ArrayList<View> getPages() {
		return pages;
	}

	/**
	 * 添加页
	 */
	private void addPages() {
		pages = new ArrayList<View>();

		// Leading blank view; with the trailing one, the real pages sit at indexes 1 to n.
		View dummy = new View(context);
		dummy.setBackgroundColor(0x00000000);
		pages.add(dummy);

		adapters = new ArrayList<EmojiAdapter>();
		for(int i=0; i < emojiGroups.size(); i++) {
			GridView gridview = new GridView(context);
			EmojiAdapter adapter = new EmojiAdapter(context, emojiGroups.get(i));
			gridview.setAdapter(adapter);
			adapters.add(adapter);
			gridview.setOnItemClickListener(itemClickListener);

			// Seven columns lay out a 21-item page as three rows, with the delete key in the last
			// cell.
			gridview.setNumColumns(7);
			gridview.setBackgroundColor(Color.TRANSPARENT);
			gridview.setHorizontalSpacing(1);
			gridview.setVerticalSpacing(1);
			gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridview.setCacheColorHint(0);
			gridview.setPadding(5, 0, 5, 0);
			gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridview.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			gridview.setGravity(Gravity.CENTER);

			pages.add(gridview);
		}

		dummy = new View(context);//最后面再添加一个空白页
		dummy.setBackgroundColor(Color.TRANSPARENT);
		pages.add(dummy);
	}

	/**
	 * 添加指示点
	 */
	private void addIndicators(){
		indicators = new ArrayList<ImageView>();

		// One dot per view, blanks included, so dot indexes line up with page indexes.
		for(int i=0; i < pages.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.d1);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			container.addView(imageView, layoutParams);
			// Dots for the two blank views are hidden; dot 1, the first grid, starts out selected.
			if (i == 0 || i == pages.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.d2);
			}
			indicators.add(imageView);
		}
	}

	/**
	 * Starts at 1 because dot 0 is hidden; marks only the dot at position and resets all the
	 * others. build must run first, since indicators is set there.
	 */
	public void selectIndicator(int position) {
		for(int i =1; i < indicators.size(); i++){
			if(position == i){
				indicators.get(i).setBackgroundResource(R.drawable.d2);
			}else{
				indicators.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// position is the cell index inside the clicked grid, 0 to 20 on a full page; which
			// grid was clicked is not passed, only the list of every adapter.
			callback.handleEvent(1004, adapters, position);
		}

	};
	
	
	
}
