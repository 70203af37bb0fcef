// Stand-in for lite-http 1.x BitmapParser: decodes a response body into a Bitmap.
package com.litesuits.http.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapParser {
    /** The decoded bitmap, or null when the data is no image. */
    public Bitmap parse(InputStream in) {
        return BitmapFactory.decodeStream(in);
    }
}
