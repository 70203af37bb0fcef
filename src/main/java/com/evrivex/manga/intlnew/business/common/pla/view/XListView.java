/*
 * Builds its own refresh header and loading footer in init(), then drives them from touch and
 * scroll events. onTouchEvent grows the header with the finger and, on release, either starts a
 * refresh or collapses the header. The scroll listener starts load-more when the list comes to
 * rest at its end. refreshing and loadingMore keep the two rounds apart: load-more never starts
 * during a refresh, and each round lasts until the caller ends it with stopRefresh, stopLoadMore
 * or stopLoading. setAdapter wraps the caller's adapter in ColumnAdapter when more than one column
 * is set.
 */
package com.evrivex.manga.intlnew.business.common.pla.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.pla.internal.PLA_AbsListView;

/**
 * List with pull-down refresh and load-more. Its first row is always the refresh header, which
 * grows while the list is pulled down at its top; releasing it far enough calls onRefresh() until
 * stopRefresh(). With load-more on, scrolling to the end calls onLoadMore() and shows a loading
 * footer until stopLoadMore(). Items can be laid out in several columns.
 */
public class XListView extends PLA_AbsListView {

    /** Receives the refresh and load-more requests. */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    // Pulling moves the header by the finger's distance divided by this.
    private static final float PULL_RESISTANCE = 1.8f;

    private IXListViewListener listener;
    private int columnNumber = 1;

    private LinearLayout headerContent;
    private TextView headerHintView;
    /**
     * Protected so that RefreshListView can fill and show it.
     */
    protected TextView refreshTimeView;
    /**
     * The header height a release must reach to start a refresh, and the height the header holds
     * while refreshing: 60 dp, for example 180 px at density 3, or about 324 px of finger travel
     * at the pull resistance.
     */
    private int refreshHeight;
    private boolean pullRefreshEnable = true;
    private boolean refreshing;
    /**
     * Raw Y of the last touch; -1 means no gesture is being tracked.
     */
    private float lastY = -1;

    private TextView footerView;
    private boolean pullLoadEnable;
    private boolean loadingMore;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        refreshHeight = (int) (60 * density);
        int padding = (int) (8 * density);

        LinearLayout header = new LinearLayout(context);
        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.VERTICAL);
        headerContent.setGravity(Gravity.CENTER);
        headerHintView = new TextView(context);
        refreshTimeView = new TextView(context);
        refreshTimeView.setVisibility(View.GONE);
        headerContent.addView(headerHintView);
        headerContent.addView(refreshTimeView);
        // Height 0 hides the header's content; setHeaderHeight changes only this height.
        header.addView(headerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Added in the constructor, so the refresh header is always the first row, before any
        // addListHeader view and before an adapter is set.
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(padding, padding * 2, padding, padding * 2);
        footerView.setText(R.string.loading);
        // Hidden until startLoadMore.
        footerView.setVisibility(View.GONE);
        footer.addView(footerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not selectable, so item clicks are not reported for the footer.
        addFooterView(footer, null, false);

        // A later setOnScrollListener call on this list replaces this listener, and automatic
        // load-more would then stop.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer rows. With the refresh header, 20 item
                // rows and the footer, the count is 22, so position 22 - 1 - 1 = 20, the last item
                // row, must be visible when scrolling stops.
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - getFooterViewsCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Number of items side by side in one row; takes effect with the next setAdapter().
     */
    public void setColumnNumber(int columnNumber) {
        // Values below 1 become 1, which leaves the adapter unwrapped.
        this.columnNumber = Math.max(1, columnNumber);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With one column the caller's adapter is used as it is.
        if (adapter != null && columnNumber > 1) {
            adapter = new ColumnAdapter(adapter, columnNumber);
        }
        super.setAdapter(adapter);
    }

    /**
     * Adds a view under the refresh header, above the items.
     */
    public void addListHeader(View view) {
        // On older platform versions ListView takes header views only before setAdapter, so call
        // this first.
        addHeaderView(view);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            // Turning refresh off also collapses a header that is showing or refreshing.
            stopRefresh();
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable) {
            stopLoadMore();
        }
    }

    public void stopRefresh() {
        // refreshing is cleared before the height change because setHeaderHeight picks the hint
        // text from it; in this order the hint is emptied.
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        footerView.setVisibility(View.GONE);
    }

    /**
     * Ends both a refresh and a load-more round.
     */
    public void stopLoading() {
        stopRefresh();
        stopLoadMore();
    }

    private void startLoadMore() {
        // No load-more while it is disabled, while one is already running or during a refresh; the
        // scroll listener may call this many times.
        if (!pullLoadEnable || loadingMore || refreshing) {
            return;
        }
        loadingMore = true;
        footerView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerContent.getLayoutParams();
        // Clamped at 0, so pushing up past the top cannot give a negative height.
        params.height = Math.max(0, height);
        headerContent.setLayoutParams(params);
        // The loading text shows only while refreshing; during a pull the hint is empty.
        headerHintView.setText(refreshing ? getContext().getString(R.string.loading) : "");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With refresh off, the list scrolls normally and the header never grows.
        if (!pullRefreshEnable) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no tracked down event starts tracking here, so its first delta is 0.
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Only at the top and outside a refresh, while pulling down or shrinking a partly
                // shown header. Returning true keeps ListView from scrolling on the same move, and
                // setSelection(0) keeps the header row in view.
                if (!refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // For example, a 90-pixel move changes the header height by 90 / 1.8 = 50
                    // pixels.
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RESISTANCE));
                    setSelection(0);
                    return true;
                }
                break;
            // Any other action, such as up or cancel, ends the gesture.
            default:
                lastY = -1;
                if (!refreshing && getHeaderHeight() > 0) {
                    // Released at or beyond refreshHeight, the header snaps to refreshHeight and
                    // stays there until stopRefresh; short of it, the header collapses.
                    if (getHeaderHeight() >= refreshHeight) {
                        refreshing = true;
                        setHeaderHeight(refreshHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Puts columnNumber items of the wrapped adapter side by side in each row.
     */
    private static class ColumnAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private final int columns;

        /**
         * Forwards the wrapped adapter's change and invalidation events, so the list updates when
         * the caller's adapter changes.
         */
        ColumnAdapter(ListAdapter adapter, int columns) {
            this.adapter = adapter;
            this.columns = columns;
            adapter.registerDataSetObserver(new android.database.DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            // Rows are rounded up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and the last
            // row holds item 6 and two blank cells.
            return (adapter.getCount() + columns - 1) / columns;
        }

        @Override
        public Object getItem(int position) {
            // The item of a row is the item of its first cell.
            return adapter.getItem(position * columns);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its cells, and they go back to the wrapped adapter as
            // convertViews.
            LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView
                    : new LinearLayout(parent.getContext());
            for (int i = 0; i < columns; i++) {
                int index = position * columns + i;
                View old = i < row.getChildCount() ? row.getChildAt(i) : null;
                // Positions past the last item get an empty View, so every row still has as many
                // equal cells as there are columns.
                View cell = index < adapter.getCount() ? adapter.getView(index, old, row) : new View(parent.getContext());
                // A cell is swapped in only when the wrapped adapter returned a different view
                // from the one already at that index.
                if (cell != old) {
                    if (old != null) {
                        row.removeViewAt(i);
                    }
                    // Width 0 with weight 1 splits the row evenly among the columns.
                    row.addView(cell, i, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }
            return row;
        }
    }
}
