// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog: there is no ad, so nothing shows.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    public void show() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
    }
}
