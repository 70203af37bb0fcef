// Stand-in for lite-http 1.x Json (obfuscated members): a shared Gson that maps JSON text to objects.
package com.litesuits.http.data;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class Json {
    private static final Json INSTANCE = new Json();
    private final Gson gson = new Gson();

    /** The shared instance. */
    public static Json a() {
        return INSTANCE;
    }

    /** JSON text to an object of the given class or type. */
    public <T> T a(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
