/*
 * Asks for the next page; RefreshRecyclerView calls onLoadMore only once until its
 * loadMoreComplete() is called.
 */
package com.evrivex.manga.intlnew.custom.recyclerview.listener;

/**
 * Called by RefreshRecyclerView when the list is scrolled to its last item in a mode that allows
 * pulling up (RecyclerMode.BOTH or BOTTOM). Pull-down refresh goes through the
 * SwipeRefreshLayout listener of the view itself.
 */
public interface OnBothRefreshListener {
    void onLoadMore();
}
