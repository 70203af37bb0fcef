// Stand-in for lite-http 1.x Response (obfuscated members): the outcome of one request.
package com.litesuits.http.response;

import android.graphics.Bitmap;

import com.litesuits.http.data.HttpStatus;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;

public class Response {
    public HttpStatus status;
    public NameValuePair[] headers = new NameValuePair[0];
    /** The body as text, when the request has no parser. */
    public String body;
    /** The body decoded by the request's BitmapParser. */
    public Bitmap bitmap;
    /** Set when the request failed (network, client or HTTP status error). */
    public HttpException exception;

    /** The decoded bitmap, or null. */
    public Bitmap a() {
        return bitmap;
    }

    /** True for a 2xx answer without any exception. */
    public boolean k() {
        return exception == null && status != null && status.code / 100 == 2;
    }
}
