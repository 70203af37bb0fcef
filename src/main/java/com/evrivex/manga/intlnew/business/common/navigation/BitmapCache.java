/*
 * Keeps one static LRU cache of bitmaps keyed by string, created on the first getCache call.
 */
package com.evrivex.manga.intlnew.business.common.navigation;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.evrivex.manga.intlnew.business.common.pla.util.BitmapUtils;

public class BitmapCache {
    private static LruCache<String, Bitmap> cache;

    public static LruCache<String, Bitmap> getCache() {
        if (cache == null) {
            // The 5 * 1024 limit is in the units sizeOf returns, which is the
            // BitmapUtils.getByteCount value divided by 1024. So a count of 480000 weighs 468, and
            // anything under 1024 weighs 0.
            cache = new LruCache<String, Bitmap>(5 * 1024) {

                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return bitmapSizeKb(key, value);
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    onEntryEvicted(evicted, key, oldValue, newValue);
                }

                protected int bitmapSizeKb(String key, Bitmap value) {
                    return BitmapUtils.getByteCount(value) / 1024;
                }

                // This is an empty hook that entryRemoved forwards to, so removals have no side
                // effect.
                protected void onEntryEvicted(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {

                }
            };
        }

        return cache;
    }
}
