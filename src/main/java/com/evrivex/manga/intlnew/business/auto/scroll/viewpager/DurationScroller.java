/*
 * Stretches or shortens each scroll by multiplying the duration a caller passes to startScroll by
 * a settable factor; the default of 1.0 leaves it unchanged.
 */
package com.evrivex.manga.intlnew.business.auto.scroll.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 自定义Scroller用于在ViewPager跳转之间调整循环切换的速度
 */
public class DurationScroller extends Scroller {
    // 默认为1
    private double durationScale = 1.0;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * @param durationScale
     *            duration的放大
     */
    public void setDurationScale(double durationScale) {
        this.durationScale = durationScale;
    }

    /**
     * For example, 250 ms with a scale of 1.5 gives 375 ms; the int cast drops fractions, so 100
     * with 0.333 gives 33.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Scale the received duration
       super.startScroll(startX, startY, dx, dy, (int) (duration *   durationScale));
    }
}
