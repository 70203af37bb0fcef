// Stand-in for lite-http 1.x HttpException: the failure handed to the failure callbacks.
package com.litesuits.http.exception;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
