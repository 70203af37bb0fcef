// Stand-in for the lite "android-common" logger of LiteSuits (obfuscated as com.litesuits.a.b.a).
package com.litesuits.a.b;

import android.util.Log;

public class a {
    /** Info-level log line. */
    public static int c(String tag, String msg) {
        return Log.i(tag, msg);
    }
}
