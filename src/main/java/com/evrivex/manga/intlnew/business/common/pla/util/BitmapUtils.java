/*
 * Measures a bitmap's pixel memory for the list caches.
 */
package com.evrivex.manga.intlnew.business.common.pla.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the image caches of the lists.
 */
public class BitmapUtils {

    /**
     * Bytes the bitmap's pixels take: one row's bytes times the number of rows.
     */
    public static int getByteCount(Bitmap bitmap) {
        // For example, a 100×50 bitmap at 4 bytes per pixel has 400 row bytes, and 400 × 50 rows =
        // 20000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
