// Stand-in for the Facebook SDK's AccessTokenTracker (obfuscated members). The token never changes
// here, so the change callback is never called.
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken);

    /** Stops tracking. */
    public void a() {
    }
}
