/*
 * Builds a RefreshRecyclerViewAdapter around the content adapter at construction, so header,
 * footer and click settings go straight into it. The mode and the load-more listener are held
 * until into(). into() then sets the grid span lookup, mode, listener, layout manager and adapter
 * on the view in one pass.
 */
package com.evrivex.manga.intlnew.custom.recyclerview.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrivex.manga.intlnew.custom.recyclerview.RefreshRecyclerView;
import com.evrivex.manga.intlnew.custom.recyclerview.adapter.RefreshRecyclerViewAdapter;
import com.evrivex.manga.intlnew.custom.recyclerview.listener.OnBothRefreshListener;

/**
 * Collects the settings of a RefreshRecyclerView (mode, listeners, header and footer views) and
 * applies them all in into(). Each setter returns the manager so calls can be chained.
 */
public class RefreshRecyclerAdapterManager {

    private final RefreshRecyclerViewAdapter adapter;
    private final RecyclerView.LayoutManager layoutManager;
    /**
     * NONE unless setMode is called, and with NONE into() turns off both pull-down refresh and
     * load-more.
     */
    private RecyclerMode mode = RecyclerMode.NONE;
    private OnBothRefreshListener onBothRefreshListener;

    public RefreshRecyclerAdapterManager(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        // Wrapping here registers the wrapper's observer on the content adapter at once.
        this.adapter = new RefreshRecyclerViewAdapter(adapter);
        this.layoutManager = layoutManager;
    }

    public RefreshRecyclerAdapterManager setMode(RecyclerMode mode) {
        this.mode = mode;
        return this;
    }

    public RefreshRecyclerAdapterManager setOnBothRefreshListener(OnBothRefreshListener listener) {
        this.onBothRefreshListener = listener;
        return this;
    }

    public RefreshRecyclerAdapterManager addHeaderView(View view) {
        adapter.addHeaderView(view);
        return this;
    }

    public RefreshRecyclerAdapterManager addFooterView(View view) {
        adapter.addFooterView(view);
        return this;
    }

    public RefreshRecyclerAdapterManager setOnItemClickListener(RefreshRecyclerViewAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
        return this;
    }

    /**
     * Puts the layout manager and the wrapping adapter into the view. In a grid, header and
     * footer rows take the whole row.
     */
    public RefreshRecyclerAdapterManager into(RefreshRecyclerView recyclerView, Context context) {
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // The span count is read once here and handed to HeaderSapnSizeLookUp together with
            // the wrapping adapter.
            gridLayoutManager.setSpanSizeLookup(new HeaderSapnSizeLookUp(adapter, gridLayoutManager.getSpanCount()));
        }
        recyclerView.setMode(mode);
        recyclerView.setOnBothRefreshListener(onBothRefreshListener);
        recyclerView.setLayoutManager(layoutManager);
        // The wrapper, not the content adapter, goes into the view, so list positions include
        // headers and footers.
        recyclerView.setAdapter(adapter);
        return this;
    }
}
