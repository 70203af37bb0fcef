/*
 * Extends the support DrawerLayout so that touches with more than one pointer still reach its own
 * interception logic after a child has asked it not to intercept.
 * requestDisallowInterceptTouchEvent mirrors each request into a field. dispatchTouchEvent reads
 * that field to lift the request around the normal dispatch and then put it back.
 */
package com.evrivex.manga.intlnew.business.base.activity;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyDrawerLayout extends DrawerLayout {

    private boolean disallowIntercept = false;

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // For multi-touch events, temporarily allow interception while dispatching
        boolean handled = false;
        try {
            if(ev.getPointerCount() > 1 && disallowIntercept) {
                requestDisallowInterceptTouchEvent(false);
                handled = super.dispatchTouchEvent(ev);
                // This goes through the override, so the field is set back to true along with the
                // real request.
                requestDisallowInterceptTouchEvent(true);
            }
            else {
                handled = super.dispatchTouchEvent(ev);
            }
        } catch (Exception e) {
        }
        return handled;
    }
}
