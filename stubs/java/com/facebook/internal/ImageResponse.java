// Stand-in for the Facebook SDK's ImageResponse (obfuscated members).
package com.facebook.internal;

import android.graphics.Bitmap;

public class ImageResponse {
    private final ImageRequest request;
    private final Exception error;
    private final Bitmap bitmap;

    public ImageResponse(ImageRequest request, Exception error, Bitmap bitmap) {
        this.request = request;
        this.error = error;
        this.bitmap = bitmap;
    }

    /** The request answered. */
    public ImageRequest a() {
        return request;
    }

    /** The error, or null. */
    public Exception b() {
        return error;
    }

    /** The picture, or null. */
    public Bitmap c() {
        return bitmap;
    }
}
