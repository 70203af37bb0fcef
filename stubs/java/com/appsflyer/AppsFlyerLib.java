// Stand-in for the AppsFlyer SDK's AppsFlyerLib (old static API, obfuscated): nothing is tracked.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    /** Sets the developer key. */
    public static void b(String devKey) {
    }

    /** Sends the install/launch tracking. */
    public static void a(Context context) {
    }
}
