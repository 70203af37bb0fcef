// Stand-in for lite-http 1.x HttpAsyncExcutor (spelling as upstream, obfuscated members): runs
// requests on a thread pool; the handlers call back on the main thread.
package com.litesuits.http.async;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.litesuits.http.response.handler.HttpResponseHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public class HttpAsyncExcutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "lite-http");
            t.setDaemon(true);
            return t;
        }
    });

    /** Runs the request and hands the body, mapped to the handler's model type, to the handler. */
    public <T> FutureTask<T> a(final LiteHttpClient client, final Request request, final HttpModelHandler<T> handler) {
        FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() {
                return handler.handle(client.a(request));
            }
        });
        POOL.execute(task);
        return task;
    }

    /** Runs the request and hands the raw response to the handler. */
    public FutureTask<Response> a(final LiteHttpClient client, final Request request, final HttpResponseHandler handler) {
        FutureTask<Response> task = new FutureTask<Response>(new Callable<Response>() {
            @Override
            public Response call() {
                Response res = client.a(request);
                handler.handle(res);
                return res;
            }
        });
        POOL.execute(task);
        return task;
    }
}
