/*
 * Abstract base that adds nothing to ListView's behaviour; it gives the list classes a shared
 * parent and a LayoutParams type for header views built in code.
 */
package com.evrivex.manga.intlnew.business.common.pla.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Base of the multi-column list views. Rows are laid out by ListView; header views built in code
 * take this class's LayoutParams.
 */
public abstract class PLA_AbsListView extends ListView {

    public PLA_AbsListView(Context context) {
        super(context);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Layout parameters of a list row or header.
     */
    public static class LayoutParams extends AbsListView.LayoutParams {
        /**
         * These are AbsListView.LayoutParams, the type ListView uses for its children.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
