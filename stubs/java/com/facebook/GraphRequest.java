// Stand-in for the Facebook SDK's GraphRequest (obfuscated members). The Graph API is not reachable
// here, so every request completes without a JSON answer.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method, Callback callback) {
        // The token, path, parameters and method are ignored.
        this.callback = callback;
    }

    /** Runs the request; the callback gets a response without JSON. */
    public void h() {
        if (callback != null) {
            callback.onCompleted(new GraphResponse(null));
        }
    }
}
