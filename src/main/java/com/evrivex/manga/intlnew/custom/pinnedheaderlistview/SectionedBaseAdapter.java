/*
 * Flattens sections into list positions: section i takes one header row followed by
 * getCountForSection(i) item rows. Every list call maps a position by walking the sections from
 * the start, so each lookup costs one pass over them. Header rows are then sent to
 * getSectionHeaderView and item rows to getItemView.
 */
package com.evrivex.manga.intlnew.custom.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a list made of sections: each section is one header row followed by its items.
 * Subclasses give the sections and their items; list positions are mapped here. An item is given
 * by getItem(section, position) or, in adapters that name it so, getSectionItem(section,
 * position); the same holds for the ids.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    /**
     * Two view types keep convertView apart: a header row is only given a recycled header view,
     * and an item row a recycled item view.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public Object getItem(int section, int position) {
        return getSectionItem(section, position);
    }

    public long getItemId(int section, int position) {
        return getSectionItemId(section, position);
    }

    public Object getSectionItem(int section, int position) {
        return null;
    }

    public long getSectionItemId(int section, int position) {
        return position;
    }

    /**
     * Number of items in the section (its header not counted).
     */
    public int getCategorySize(int section) {
        return getCountForSection(section);
    }

    @Override
    public int getCount() {
        // Example: sections of 2 and 3 items give (1 + 2) + (1 + 3) = 7 rows; no sections give 0.
        int count = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            count += 1 + getCountForSection(i);
        }
        return count;
    }

    /**
     * Section that holds the list position (a header row belongs to its own section).
     */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + 1 + getCountForSection(i);
            // end is one past the section's last row, so the header at start and all its items
            // match here.
            if (position < end) {
                return i;
            }
            start = end;
        }
        // Positions past the end fall back to the last section, or to 0 when there are no
        // sections.
        return Math.max(0, getSectionCount() - 1);
    }

    /**
     * Index of the item inside its section, or -1 for a header row.
     */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + 1 + getCountForSection(i);
            if (position < end) {
                // This takes off the header row. With sections of 2 and 3 items, position 3 gives
                // 3 - 3 - 1 = -1 (the header of section 1) and position 5 gives 1.
                return position - start - 1;
            }
            start = end;
        }
        // Out-of-range positions also give -1, so isSectionHeader treats them as headers.
        return -1;
    }

    public boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public Object getItem(int position) {
        // Headers have no item, so they get null here and id -1 below.
        if (isSectionHeader(position)) {
            return null;
        }
        return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isSectionHeader(position)) {
            return -1;
        }
        return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }
}
