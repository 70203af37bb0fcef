// Stand-in for lite-http 1.x HttpClientException: a failure on the client side (bad URL, parsing).
package com.litesuits.http.exception;

public class HttpClientException extends HttpException {
    public HttpClientException(Throwable cause) {
        super(cause);
    }
}
