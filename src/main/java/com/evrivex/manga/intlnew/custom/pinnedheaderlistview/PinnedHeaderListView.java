/*
 * Shows a sectioned list and turns ListView taps into section-relative callbacks. The adapter is
 * kept only when it is a SectionedBaseAdapter. The click wrapper and dispatchDraw both subtract
 * the ListView header views from a position and ask that adapter for the section and the index
 * inside it. With pinning on, dispatchDraw paints a header view over the children after they have
 * been drawn.
 */
package com.evrivex.manga.intlnew.custom.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for a SectionedBaseAdapter. Taps are reported as section and position inside the
 * section; with setScroll(true) the header of the section at the top stays pinned while its items
 * scroll under it, and is pushed up by the next section's header.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Receives taps on the list. A tap on an item calls onItemClick(parent, view, section,
     * position, id), which by default passes it on to onSectionItemClick; a tap on a section
     * header calls onSectionClick, which by default passes it on to onHeaderClick. Every tap
     * first calls onItemClick(parent, view, listPosition, id) with the raw list position.
     */
    public abstract static class OnItemClickListener {

        /**
         * position is the raw ListView position, with list header and footer views included.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
            onSectionItemClick(parent, view, section, position, id);
        }

        public void onSectionItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
        }

        public void onSectionClick(AdapterView<?> parent, View view, int section, long id) {
            onHeaderClick(parent, view, section, id);
        }

        public void onHeaderClick(AdapterView<?> parent, View view, int section, long id) {
        }
    }

    /**
     * Null when the adapter is not a SectionedBaseAdapter; then taps get only the raw callback and
     * nothing is pinned.
     */
    private SectionedBaseAdapter sectionedAdapter;
    private boolean pinHeader;
    /**
     * Reused between draws and handed back to the adapter as convertView.
     */
    private View pinnedHeader;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the pinned section header on or off.
     */
    public void setScroll(boolean pinHeader) {
        this.pinHeader = pinHeader;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        sectionedAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        // Forgets the previous adapter's view so it isn't passed to the new adapter as
        // convertView.
        pinnedHeader = null;
        super.setAdapter(adapter);
    }

    /**
     * An overload, not an override, of the AdapterView setter; listener must not be null, because
     * every tap calls it. Example: sections of 2 and 3 items place header 1 at adapter position 3,
     * so position 5 reports section 1, position 1.
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                // Taps on ListView header or footer views fall outside 0..getCount()-1 and end
                // after the raw callback.
                int adapterPosition = position - getHeaderViewsCount();
                if (sectionedAdapter == null || adapterPosition < 0 || adapterPosition >= sectionedAdapter.getCount()) {
                    return;
                }
                int section = sectionedAdapter.getSectionForPosition(adapterPosition);
                if (sectionedAdapter.isSectionHeader(adapterPosition)) {
                    listener.onSectionClick(parent, view, section, id);
                } else {
                    listener.onItemClick(parent, view, section,
                            sectionedAdapter.getPositionInSectionForPosition(adapterPosition), id);
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!pinHeader || sectionedAdapter == null || getChildCount() == 0) {
            return;
        }
        // While a ListView header view is at the top, first is negative and nothing is pinned.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (first < 0 || first >= sectionedAdapter.getCount()) {
            return;
        }
        int section = sectionedAdapter.getSectionForPosition(first);
        pinnedHeader = sectionedAdapter.getSectionHeaderView(section, pinnedHeader, this);
        // The header takes exactly the list's width inside the padding, and its own natural
        // height.
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pinnedHeader.measure(widthSpec, heightSpec);
        int height = pinnedHeader.getMeasuredHeight();
        pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), height);

        // The next section's header pushes the pinned one up as it reaches it.
        int offset = 0;
        // Child i shows position first + i. Child 0 is in the pinned section, so the search starts
        // at 1 and ends at the first child whose top is below the pinned header. Example: height
        // 48 and the next header's top at 30 give offset -18, which draws the pinned header 18
        // pixels higher.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position >= sectionedAdapter.getCount()) {
                break;
            }
            View child = getChildAt(i);
            if (child.getTop() >= height) {
                break;
            }
            if (sectionedAdapter.isSectionHeader(position)) {
                offset = child.getTop() - height;
                break;
            }
        }
        int saveCount = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedHeader.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
