/*
 * A LinearLayoutManager whose only addition, l(), jumps the list back to its first item with that
 * item's top at the list's top edge.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * The app's linear layout manager for refreshable lists. After a pull-down refresh replaces the
 * data, l() drops the scroll position so the new first page is shown from its top.
 */
public class MyLayoutManager extends LinearLayoutManager {

    public MyLayoutManager(Context context) {
        super(context);
    }

    /**
     * Resets the list to its first item with no offset.
     */
    public void l() {
        scrollToPositionWithOffset(0, 0);
    }
}
