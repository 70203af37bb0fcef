/*
 * Checks that the drawer's rate item starts a chooser that wraps a view intent for the app's store
 * page. It reads the intent from the queue of started activities and never opens a store.
 */
package com.evrivex.manga.intlnew.activity.rating;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateAppLauncherTest {

    /** The drawer's "Rate & review" offers the app's store page in a chooser. */
    @Test
    public void drawerOffersStorePageInChooser() {
        // open has already laid the screen out, so the drawer item exists and can be clicked
        // directly.
        open(MainActivity.class).findViewById(R.id.popUpMangaTubeRateReview).performClick();
        // The started intent is the chooser itself; the store intent is inside it.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Rate and Review", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The wrapped intent is read from EXTRA_INTENT, where a chooser carries its target.
        Intent store = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evrivex.manga.intlnew", store.getDataString());
    }
}
