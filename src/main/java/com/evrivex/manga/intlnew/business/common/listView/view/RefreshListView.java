/*
 * Adds to XListView only a way to fill the refresh header's time line. The RefreshListener type
 * lets callers name the listener after this class while passing it to setXListViewListener.
 */
package com.evrivex.manga.intlnew.business.common.listView.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evrivex.manga.intlnew.business.common.pla.view.XListView;

/**
 * One-column pull-to-refresh / load-more list whose refresh header also shows when the list was
 * last refreshed.
 */
public class RefreshListView extends XListView {

    /** Receives the refresh and load-more requests. */
    public interface RefreshListener extends XListView.IXListViewListener {
    }

    public RefreshListView(Context context) {
        super(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshTime(String time) {
        // A null or empty time hides the line instead of leaving a blank one under the hint.
        refreshTimeView.setText(time);
        refreshTimeView.setVisibility(time == null || time.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
