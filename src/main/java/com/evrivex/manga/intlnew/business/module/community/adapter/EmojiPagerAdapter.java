/*
 * Hands a fixed list of prebuilt views to a ViewPager, and each view serves as its own page key.
 * Pages are attached when instantiated and detached when destroyed, and are never rebuilt.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of the emoji panel: each page is a ready-made view (a grid of emoji).
 */
public class EmojiPagerAdapter extends PagerAdapter {

	private ArrayList<View> pages;

	public EmojiPagerAdapter(ArrayList<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same instance is added again when its page comes back, so destroyItem must have
		// removed it from its parent first.
		View page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
