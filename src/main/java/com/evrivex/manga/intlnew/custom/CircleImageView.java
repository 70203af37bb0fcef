/*
 * Draws its image clipped to a circle: on each draw the drawable's bitmap is copied into a new
 * transparent bitmap through a circular mask, and the result is drawn at the view's top-left at
 * its own pixel size. The single Paint field is shared by onDraw and the masking step.
 */
package com.evrivex.manga.intlnew.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    private Paint paint = new Paint();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }

        int cornerRadius = 14;

        // Requires a BitmapDrawable; any other drawable type makes this cast throw.
        Bitmap originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap extractedBitamp = createCircleBitmap(originalBitmap, cornerRadius);

        int w = extractedBitamp.getWidth();
        int h = extractedBitamp.getHeight();
        // Source and destination are the same rect, so the bitmap is drawn unscaled at its pixel
        // size, independent of the view bounds.
        Rect dst = new Rect(0, 0, w, h);

        // The mask step left an SRC_IN xfermode and a color on the shared paint; resetting drops
        // them so the final draw is a plain copy.
        paint.reset();
        canvas.drawBitmap(extractedBitamp, dst, dst, paint);
    }

    private Bitmap createCircleBitmap(Bitmap origin, int cornerRadius)
    {
    	int rad = origin.getWidth();
        // Create a new bitmap
        Bitmap circle = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(circle);
        Rect bound = new Rect(0, 0, origin.getWidth(), origin.getHeight());

        // Paint for create a bitmap have circle color
        paint.setAntiAlias(true);
        // Clears to fully transparent so pixels outside the circle stay see-through.
        c.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);


        // Draw a circle on new bitmap
        c.drawCircle(rad/2, rad/2, rad/2, paint);

        // Draw mask on new bitmap, region outside mask will be erased.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Paint original bitmap onto new bitmap
        c.drawBitmap(origin, bound, bound, paint);

        return circle;
    }
}
