/*
 * Adapts the pull-to-refresh base view to wrap a horizontally paging ViewPager. The a override
 * returns a HackyViewPager made by createViewPager, which gives the pager a fixed resource id. The
 * d and e overrides report whether the pager shows its first page or its last page, and both
 * return false while no adapter is set.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.HackyViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.evrivex.manga.intlnew.R;

public class PullToRefreshViewPager extends PullToRefreshBase {
    
    public PullToRefreshViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshViewPager(Context context) {
        super(context);
    }
    
    @Override
	protected View a(Context context, AttributeSet attrs) {	
		return createViewPager(context, attrs);
	}
    
	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.HORIZONTAL;
	}

	protected HackyViewPager createViewPager(Context context, AttributeSet attrs){
		HackyViewPager view = new HackyViewPager(context,attrs);
		// The fixed id lets code find the wrapped pager with findViewById(R.id.viewpager).
		view.setId(R.id.viewpager);
		return view;
	}
	
	/**
	 * True when an adapter is set and the first page is shown.
	 */
    @Override
    protected boolean d() {
        PagerAdapter adapter = ((ViewPager) getRefreshableView())
                .getAdapter();
        if (null != adapter) {
            return ((ViewPager) getRefreshableView()).getCurrentItem() == 0;
        } else {
            return false;
        }
    }

    @Override
    protected boolean e() {
        PagerAdapter adapter = ((ViewPager) getRefreshableView())
                .getAdapter();
        if (null != adapter) {
            // With an adapter of 5 pages this is true only at item 4, while d is true only at item
            // 0.
            return ((ViewPager) getRefreshableView()).getCurrentItem() == adapter
                    .getCount() - 1;
        } else {
            return false;
        }
    }

    
}
