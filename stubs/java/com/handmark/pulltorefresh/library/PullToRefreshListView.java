// Stand-in for Android-PullToRefresh's PullToRefreshListView (with this app's setSelection): a
// ListView with a loading row as its first header (so item positions start at 1) and a loading
// row as its footer.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private View headerLoading;
    private View footerLoading;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView a(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        list.setId(android.R.id.list);
        // A bare ProgressBar is used here, while the library's loading rows are LoadingLayouts
        // with a label and an image.
        headerLoading = new ProgressBar(context);
        footerLoading = new ProgressBar(context);
        list.addHeaderView(wrap(context, headerLoading), null, false);
        list.addFooterView(wrap(context, footerLoading), null, false);
        return list;
    }

    /** The loading indicator sits in a frame, so the list row keeps existing while it is hidden. */
    private static View wrap(Context context, View loading) {
        FrameLayout frame = new FrameLayout(context);
        loading.setVisibility(View.GONE);
        frame.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        return frame;
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected boolean d() {
        ListView list = getRefreshableView();
        return list.getFirstVisiblePosition() == 0
                && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    @Override
    protected boolean e() {
        ListView list = getRefreshableView();
        int count = list.getChildCount();
        return list.getLastVisiblePosition() >= list.getCount() - 1
                && (count == 0 || list.getChildAt(count - 1).getBottom()
                        <= list.getHeight() - list.getPaddingBottom());
    }

    @Override
    protected void onRefreshStateChanged(boolean refreshing, boolean fromStart) {
        headerLoading.setVisibility(refreshing && fromStart ? View.VISIBLE : View.GONE);
        footerLoading.setVisibility(refreshing && !fromStart ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** Selects a row of the inner list; position 0 is the header row. */
    public void setSelection(int position) {
        getRefreshableView().setSelection(position);
    }
}
