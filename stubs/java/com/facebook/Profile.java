// Stand-in for the Facebook SDK's Profile (obfuscated members).
package com.facebook;

public class Profile {
    /** Fetches the profile of the current token; there is none without Facebook sign-in. */
    public static void b() {
    }
}
