// Stand-in for lite-http 1.x Request (obfuscated members): URL, method, headers and body parser.
package com.litesuits.http.request;

import com.litesuits.http.parser.BitmapParser;
import com.litesuits.http.request.param.HttpMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private final String url;
    private final BitmapParser parser;
    private HttpMethod method = HttpMethod.Get;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    /** A GET whose body is read as text. */
    public Request(String url) {
        this(url, null);
    }

    /** A GET whose body is decoded by the parser. */
    public Request(String url, BitmapParser parser) {
        this.url = url;
        this.parser = parser;
    }

    /** Sets the method. */
    public Request a(HttpMethod method) {
        this.method = method;
        return this;
    }

    /** Sets a request header (a second value for the same name replaces the first). */
    public Request a(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public BitmapParser getParser() {
        return parser;
    }
}
