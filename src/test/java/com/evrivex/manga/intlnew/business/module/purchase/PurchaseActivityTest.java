/*
 * Follows the drawer's purchase item from MainActivity to PurchaseActivity. With billing reported
 * unavailable, the screen must show that message, the user must stay unverified, and no further
 * activity may start.
 */
package com.evrivex.manga.intlnew.business.module.purchase;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /** The drawer's purchase item opens the purchase screen; billing answers unavailable and nothing is bought. */
    @Test
    public void drawerPurchaseShowsBillingUnavailable() {
        MainActivity home = open(MainActivity.class);
        // The click only starts an intent, so the intent is read with nextStarted and checked
        // before the screen is built from it.
        home.findViewById(R.id.popUpMangaTubePurchase).performClick();
        Intent next = nextStarted();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        PurchaseActivity purchase = open(PurchaseActivity.class, next);
        assertTrue(waitUntil(() -> shows(purchase, "Billing unavailable")));
        // The purchase screen serves as the context for the verification check.
        assertFalse(UserApi.isVerified(purchase));
        // nextStarted returns null when nothing more was started, so opening the purchase screen
        // must not lead on to another screen.
        assertEquals(null, nextStarted());
    }
}
