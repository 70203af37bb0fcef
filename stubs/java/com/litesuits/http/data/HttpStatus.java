// Stand-in for lite-http 1.x HttpStatus: the status line of a response.
package com.litesuits.http.data;

public class HttpStatus {
    public final int code;
    public final String reason;

    public HttpStatus(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
