// Stand-in for the Facebook SDK's FacebookSdk (obfuscated members): keeps the application context.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    /** Initializes the SDK with the application context. */
    public static void a(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The application context given to a(Context). */
    public static Context f() {
        // Returns null before a(Context) is called, where the SDK throws instead.
        return applicationContext;
    }
}
