// Stand-in for the Facebook SDK's AccessToken (obfuscated members). There is no Facebook sign-in
// here, so the current token stays null unless one is set.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets the current token. */
    public static void a(AccessToken token) {
        // The token is only stored in a field here. The SDK's setter also caches the token and
        // broadcasts the change.
        current = token;
    }

    /** The token string. */
    public String b() {
        return token;
    }

    /** The Facebook user id. */
    public String i() {
        return userId;
    }
}
