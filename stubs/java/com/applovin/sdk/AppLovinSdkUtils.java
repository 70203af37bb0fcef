// Stand-in for the AppLovin SDK's AppLovinSdkUtils: opens a click URL in the browser.
package com.applovin.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppLovinSdkUtils {
    public static void openUrl(Context context, String url, AppLovinSdk sdk) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(view);
    }
}
