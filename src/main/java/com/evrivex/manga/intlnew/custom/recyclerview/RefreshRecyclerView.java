/*
 * Holds a RecyclerView it creates itself and watches its scrolling for the end of the list.
 * setMode switches pull-down refresh through setEnabled. Load-more is guarded by the loadingMore
 * flag, which is set when onLoadMore is called and cleared only by loadMoreComplete(). Callers
 * must therefore call loadMoreComplete() after each page, whether it loaded or failed, or no
 * further page is asked for.
 */
package com.evrivex.manga.intlnew.custom.recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evrivex.manga.intlnew.custom.recyclerview.listener.OnBothRefreshListener;
import com.evrivex.manga.intlnew.custom.recyclerview.manager.RecyclerMode;

/**
 * A RecyclerView inside a SwipeRefreshLayout. Pulling down refreshes through the
 * SwipeRefreshLayout listener; scrolling to the last item asks the OnBothRefreshListener for
 * more, once, until loadMoreComplete() is called. RecyclerMode decides which of the two is on;
 * RefreshRecyclerAdapterManager.into() sets it up.
 */
public class RefreshRecyclerView extends SwipeRefreshLayout {

    private RecyclerView recyclerView;
    /**
     * BOTH until setMode is called; into() always calls it, with NONE unless the manager was given
     * a mode.
     */
    private RecyclerMode mode = RecyclerMode.BOTH;
    private OnBothRefreshListener onBothRefreshListener;
    private boolean loadingMore;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setVerticalScrollBarEnabled(true);
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Only downward scrolls run the check, so a list that fits on screen without
                // scrolling never asks for more.
                if (dy > 0) {
                    checkLoadMore();
                }
            }
        });
    }

    public void setMode(RecyclerMode mode) {
        this.mode = mode;
        // Disabling the SwipeRefreshLayout turns off pull-down for BOTTOM and NONE.
        setEnabled(mode == RecyclerMode.BOTH || mode == RecyclerMode.TOP);
    }

    public void setOnBothRefreshListener(OnBothRefreshListener listener) {
        this.onBothRefreshListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setItemViewCacheSize(int size) {
        recyclerView.setItemViewCacheSize(size);
    }

    /**
     * Adds a scroll listener to the inner list (the name the list screens call).
     */
    public void a(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    /**
     * Ends a load-more round, so reaching the last item asks for the next page again.
     */
    public void loadMoreComplete() {
        loadingMore = false;
    }

    private void checkLoadMore() {
        if (loadingMore || onBothRefreshListener == null || isRefreshing()
                || !(mode == RecyclerMode.BOTH || mode == RecyclerMode.BOTTOM)) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (layoutManager == null || adapter == null || layoutManager.getChildCount() == 0) {
            return;
        }
        // Only the last child's adapter position is compared. Example: with 20 items it triggers
        // once position 19 is shown. With the wrapping adapter from into(), the count includes
        // header and footer views, so it triggers when the last footer shows.
        View lastChild = layoutManager.getChildAt(layoutManager.getChildCount() - 1);
        if (layoutManager.getPosition(lastChild) >= adapter.getItemCount() - 1) {
            loadingMore = true;
            onBothRefreshListener.onLoadMore();
        }
    }
}
