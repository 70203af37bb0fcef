// Stand-in for the Facebook SDK's GraphResponse (obfuscated members).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;

    public GraphResponse(JSONObject json) {
        this.json = json;
    }

    /** The JSON answer, or null when the request failed. */
    public JSONObject b() {
        return json;
    }
}
