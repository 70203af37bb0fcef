/*
 * Keeps a target count and a shown count. setDanmuCounts animates shownCount toward the target and
 * redraws at each step. onDraw lays the icons out left to right as squares as tall as the content
 * height, then prints shownCount after them. A new count starts from the previous target, because
 * the running count is ended first.
 */
package com.evrivex.manga.intlnew.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * Bullet-comment (danmu) counter of the reader: a row of icons in numbered slots followed by the
 * number of comments. A new count is counted up to from the one shown before; stopAnimation()
 * ends that at once and shows the final number.
 */
public class PathView extends View {

    /**
     * Length of one count-up, in milliseconds.
     */
    private static final long COUNT_DURATION = 600;

    private final SparseArray<Drawable> icons = new SparseArray<Drawable>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int danmuCount;
    private int shownCount;
    private ValueAnimator animator;

    public PathView(Context context) {
        this(context, null);
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        // 14 sp converted with the font scale, so the number follows the user's text size setting.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Puts the drawable resource into the icon slot; slots are drawn in index order.
     */
    public void setIcon(int index, int resId) {
        icons.put(index, getResources().getDrawable(resId));
        invalidate();
    }

    public void setDanmuCounts(int count) {
        // Must run before danmuCount is replaced: it sets shownCount to the old target, which then
        // becomes the animation's start value.
        stopAnimation();
        danmuCount = count;
        animator = ValueAnimator.ofInt(shownCount, count);
        animator.setDuration(COUNT_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownCount = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        shownCount = danmuCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = getHeight() - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft();
        // SparseArray values come in ascending key order, and slot keys need not be contiguous:
        // slots 0 and 5 are drawn side by side.
        for (int i = 0; i < icons.size(); i++) {
            Drawable icon = icons.valueAt(i);
            icon.setBounds(left, getPaddingTop(), left + size, getPaddingTop() + size);
            icon.draw(canvas);
            left += size;
        }
        // Subtracting the mean of ascent and descent centres the digits vertically. The text
        // starts a quarter of an icon past the last icon.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(shownCount), left + size / 4f, baseline, textPaint);
    }
}
