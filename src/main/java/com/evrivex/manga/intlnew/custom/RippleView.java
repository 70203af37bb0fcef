/*
 * Each touch-down on an enabled layout restarts a ValueAnimator. It grows rippleRadius from 0 to
 * the distance of the farthest corner while fading the paint's alpha toward 0. dispatchDraw paints
 * the circle over the children while the animator runs.
 */
package com.evrivex.manga.intlnew.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that answers a touch with a ripple: a circle in the ripple colour grows from the
 * touch point over the whole view and fades out.
 */
public class RippleView extends RelativeLayout {

    private static final long RIPPLE_DURATION = 400;
    /**
     * Translucent black. setRippleColor(null) returns to it.
     */
    private static final int DEFAULT_RIPPLE_COLOR = 0x33000000;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rippleColor = DEFAULT_RIPPLE_COLOR;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;
    private ValueAnimator animator;

    public RippleView(Context context) {
        super(context);
        // Clears the ViewGroup default that lets the framework skip this layout's own drawing.
        setWillNotDraw(false);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setRippleColor(Integer rippleColor) {
        this.rippleColor = rippleColor == null ? DEFAULT_RIPPLE_COLOR : rippleColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
            startRipple(event.getX(), event.getY());
        }
        // The ripple doesn't consume the event, so whether later events arrive is left to
        // RelativeLayout, for example to the view being clickable.
        return super.onTouchEvent(event);
    }

    private void startRipple(float x, float y) {
        rippleX = x;
        rippleY = y;
        if (animator != null) {
            animator.cancel();
        }
        // Distance to the farthest corner: a touch at (10, 10) in a 200x100 view gives hypot(190,
        // 90) ≈ 210, so the circle covers the whole view when it ends.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        animator = ValueAnimator.ofFloat(0f, maxRadius);
        animator.setDuration(RIPPLE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (Float) animation.getAnimatedValue();
                // setColor restores the colour's own alpha each frame before scaling, so the fade
                // doesn't compound: alpha 51 becomes 25 halfway through.
                ripplePaint.setColor(rippleColor);
                int alpha = (int) (ripplePaint.getAlpha() * (1f - animation.getAnimatedFraction()));
                ripplePaint.setAlpha(alpha);
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (animator != null && animator.isRunning()) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
