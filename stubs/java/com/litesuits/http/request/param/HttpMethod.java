// Stand-in for lite-http 1.x HttpMethod: the request methods the app uses.
package com.litesuits.http.request.param;

public enum HttpMethod {
    /**
     * The library also has Put, Delete and more.
     */
    Get, Post
}
