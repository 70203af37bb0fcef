/*
 * A GridView that consumes every ACTION_MOVE without dispatching it, so drags neither scroll the
 * grid nor reach its children, while other events pass through normally.
 */
package com.evrivex.manga.intlnew.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GrapeGridview extends GridView {

	public GrapeGridview(Context context) {
		super(context);
	}

	public GrapeGridview(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	public GrapeGridview(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		return ev.getAction()==MotionEvent.ACTION_MOVE?true:super.dispatchTouchEvent(ev);
    }
}
