// Stand-in for lite-http 1.x NameValuePair: one response header.
package com.litesuits.http.data;

public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
