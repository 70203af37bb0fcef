// Stand-in for lite-http 1.x HttpNetException: a network (I/O) failure.
package com.litesuits.http.exception;

public class HttpNetException extends HttpException {
    public HttpNetException(Throwable cause) {
        super(cause);
    }
}
