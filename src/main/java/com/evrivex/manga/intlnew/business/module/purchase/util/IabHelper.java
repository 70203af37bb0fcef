/*
 * Answers every setup request with a fixed billing-unavailable result and turns response codes
 * into readable text. dispose only sets a flag, after which startSetup returns without calling the
 * listener.
 */
package com.evrivex.manga.intlnew.business.module.purchase.util;

import android.content.Context;

/**
 * In-app billing helper. No billing service is connected, so setup always reports billing as
 * unavailable and nothing is ever bought.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Indexed by response code, so entry n must describe code n; codes 0 to 8 are covered.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {
            "0:OK",
            "1:User canceled",
            "2:Service unavailable",
            "3:Billing unavailable",
            "4:Item unavailable",
            "5:Developer error",
            "6:Error",
            "7:Item already owned",
            "8:Item not owned"
    };

    private boolean disposed = false;

    /**
     * The context is not kept.
     */
    public IabHelper(Context context) {
    }

    /** Reports the billing state to the listener: billing is unavailable on this build. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // After dispose, or with no listener, nothing is reported.
        if (disposed || listener == null) {
            return;
        }
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    public void dispose() {
        disposed = true;
    }

    /** Text of a billing response code, e.g. 3 gives "3:Billing unavailable". */
    public static String getResponseDesc(int code) {
        // Codes outside the table give the number followed by ":Unknown", e.g. -1 gives
        // "-1:Unknown" and 9 gives "9:Unknown".
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        return code + ":Unknown";
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
}
