// Stand-in for the Facebook SDK's LoginResult (obfuscated members).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** The token of the login. */
    public AccessToken a() {
        return accessToken;
    }
}
