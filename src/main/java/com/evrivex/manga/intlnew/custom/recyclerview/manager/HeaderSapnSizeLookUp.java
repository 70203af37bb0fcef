/*
 * Tells a GridLayoutManager how many columns each adapter position spans, asking the adapter
 * whether that position is a header or a footer.
 */
package com.evrivex.manga.intlnew.custom.recyclerview.manager;

import android.support.v7.widget.GridLayoutManager;

import com.evrivex.manga.intlnew.custom.recyclerview.adapter.RefreshRecyclerViewAdapter;

public class HeaderSapnSizeLookUp extends GridLayoutManager.SpanSizeLookup {

    private RefreshRecyclerViewAdapter adapter;
    private int spanCount;
    public HeaderSapnSizeLookUp(RefreshRecyclerViewAdapter adapter, int spanCount) {
        this.adapter = adapter;
        this.spanCount = spanCount;
    }

    @Override public int getSpanSize(int position) {

        // 头部和尾部占满一整行
        boolean isHeaderOrFooter = adapter.isHeader(position) || adapter.isFooter(position);
        // With spanCount 3, a header takes all 3 columns, and each other item takes 1, so three
        // items share a row.
        return isHeaderOrFooter ? spanCount :1;
    }
}
