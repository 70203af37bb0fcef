/*
 * Keeps header and footer views in two lists and lays positions out as headers, then the content
 * adapter's items, then footers. getItemViewType encodes which header or footer a row is as a
 * negative view type, and onCreateViewHolder decodes it back into a list index. Content rows are
 * passed through with the header count taken off. An observer registered in the constructor
 * repeats the content adapter's notifications at the shifted positions.
 */
package com.evrivex.manga.intlnew.custom.recyclerview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the content adapter of a RefreshRecyclerView and puts header views before and footer
 * views after its items. Changes the content adapter announces are passed on, shifted by the
 * number of headers. Item clicks report the position inside the content adapter.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RefreshRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Clicks on content items; the position counts content items only. */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, int position);
    }

    // Header i uses view type HEADER_TYPE - i, footer i uses FOOTER_TYPE - i; content adapters use
    // types from 0 upwards.
    private static final int HEADER_TYPE = -1000;
    // Example: with 2 headers, 10 items and 1 footer, positions 0 and 1 get types -1000 and -1001,
    // positions 2 to 11 get the content's types, and position 12 gets -2000. The ranges allow up
    // to 1000 headers before they reach the footer types.
    private static final int FOOTER_TYPE = -2000;

    private final RecyclerView.Adapter adapter;
    private final List<View> headerViews = new ArrayList<View>();
    private final List<View> footerViews = new ArrayList<View>();
    private OnItemClickListener onItemClickListener;

    public RefreshRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // The shift uses the header count at the time of the notification; example: an
                // insert at content position 0 with 2 headers is announced at position 2.
                notifyItemRangeChanged(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Moves of several items at once are not reported by RecyclerView itself.
                notifyDataSetChanged();
            }
        });
    }

    // Adding a view announces no change, so headers and footers need to be added before the
    // adapter is put into a view.
    public void addHeaderView(View view) {
        headerViews.add(view);
    }

    public void addFooterView(View view) {
        footerViews.add(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public boolean isHeader(int position) {
        return position < headerViews.size();
    }

    public boolean isFooter(int position) {
        // Reads the content count live, so the footer range moves as content items are added or
        // removed.
        return position >= headerViews.size() + adapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        return headerViews.size() + adapter.getItemCount() + footerViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return HEADER_TYPE - position;
        }
        if (isFooter(position)) {
            return FOOTER_TYPE - (position - headerViews.size() - adapter.getItemCount());
        }
        return adapter.getItemViewType(position - headerViews.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType <= HEADER_TYPE && viewType > FOOTER_TYPE) {
            // HEADER_TYPE - viewType undoes getItemViewType: type -1001 gives header index 1.
            return new FixedViewHolder(headerViews.get(HEADER_TYPE - viewType));
        }
        if (viewType <= FOOTER_TYPE && viewType > FOOTER_TYPE - footerViews.size()) {
            return new FixedViewHolder(footerViews.get(FOOTER_TYPE - viewType));
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header and footer views are shown as they are and need no binding.
        if (isHeader(position) || isFooter(position)) {
            return;
        }
        adapter.onBindViewHolder(holder, position - headerViews.size());
        if (onItemClickListener != null) {
            // A new listener is attached on every bind. It reads the position at click time, so it
            // stays correct after inserts or removals. Example: with 2 headers, a tap on adapter
            // position 5 reports content position 3.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION && onItemClickListener != null) {
                        onItemClickListener.onItemClick(holder, adapterPosition - headerViews.size());
                    }
                }
            });
        }
    }

    /** Holder of a header or footer view; the view spans the list's width. */
    static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
            // One holder per header or footer view: a view can only sit in the list once.
            setIsRecyclable(false);
            // Gives a view that has no layout params a RecyclerView.LayoutParams of full width and
            // natural height.
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
