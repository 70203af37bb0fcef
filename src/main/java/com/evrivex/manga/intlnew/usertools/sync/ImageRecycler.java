/*
 * Detaches an ImageView's bitmap and recycles it to free its pixel memory.
 */
package com.evrivex.manga.intlnew.usertools.sync;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ImageRecycler {
    public static void recycle2(ImageView view) {
        // The cast throws ClassCastException if the view holds any drawable other than a
        // BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        if (drawable != null && drawable.getBitmap() != null) {
            // The view is cleared and redrawn before recycle(), so it never tries to draw a
            // recycled bitmap.
            view.setImageBitmap(null);
            view.setImageDrawable(null);
            view.invalidate();
            drawable.getBitmap().recycle();
        }
    }
}
