// Stand-in for lite-http 1.x HttpModelHandler: maps a JSON body with Gson into the model class
// given as the type argument of the (anonymous) subclass, and calls back on the main thread.
// The app overrides the callbacks under the obfuscated names a(...) and, once, the readable names.
package com.litesuits.http.response.handler;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.data.Json;
import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class HttpModelHandler<T> {
    protected void a(T model, Response res) {
        onSuccess(model, res);
    }

    protected void a(HttpException e, Response res) {
        onFailure(e, res);
    }

    protected void onSuccess(T model, Response res) {
    }

    protected void onFailure(HttpException e, Response res) {
    }

    /** Decodes the body (on the calling thread) and delivers the outcome on the main thread. */
    public T handle(final Response res) {
        T model = null;
        HttpException error = res.exception;
        if (error == null) {
            try {
                model = parse(res.body);
            } catch (Exception e) {
                error = new HttpClientException(e);
            }
        }
        final T result = model;
        final HttpException failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    a(result, res);
                } else {
                    a(failure, res);
                }
            }
        });
        return model;
    }

    /** An empty body or the literal null gives a null model. */
    private T parse(String body) {
        if (body == null || body.trim().length() == 0 || "null".equals(body.trim())) {
            return null;
        }
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return Json.a().a(body, type);
    }
}
