/*
 * Guards drawing against a recycled bitmap: onDraw returns early and leaves the view blank when
 * the current bitmap has been recycled.
 */
package com.evrivex.manga.intlnew.business.module.community.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for community pictures. The picture adapters recycle bitmaps of rows that went away;
 * this view skips drawing a bitmap that has been recycled instead of failing.
 */
public class CustomImageView extends ImageView {

    /**
     * Both constructors only forward to ImageView; layout inflation uses the two-argument one.
     */
    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // Drawing a recycled bitmap throws, so this check must run before super.onDraw. A null
            // bitmap or a drawable that is not a bitmap still draws normally.
            if (bitmapDrawable.getBitmap() != null && bitmapDrawable.getBitmap().isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);
    }
}
