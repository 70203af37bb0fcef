// Stand-in for lite-http 1.x HttpResponseHandler (obfuscated members): raw-response callbacks on
// the main thread.
package com.litesuits.http.response.handler;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.data.HttpStatus;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;

public abstract class HttpResponseHandler {
    /** Success: a 2xx answer. */
    protected abstract void a(Response res, HttpStatus status, NameValuePair[] headers);

    /** Failure: network, client or HTTP status error. */
    protected abstract void a(Response res, HttpException e);

    /** Delivers the outcome on the main thread. */
    public void handle(final Response res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (res.exception == null) {
                    a(res, res.status, res.headers);
                } else {
                    a(res, res.exception);
                }
            }
        });
    }
}
