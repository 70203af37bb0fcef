/*
 * Checks splash routing when the installed version name reads as newer than the released one. In
 * that case the splash starts OriginalActivity instead of the usual home. That screen lists
 * original works and hides the home, manga and community menu items. The publish answer cached in
 * BookInfoStore.publishPass is reset after each test, so the routing is decided again.
 */
package com.evrivex.manga.intlnew.business.module.original;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.SplashActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OriginalActivityTest {

    /** A version still in review (newer than the released one) starts on the original works home, with the manga items hidden. */
    @Test
    public void versionInReviewStartsOnOriginalWorks() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the version name the package manager reports for the app, the value the splash
        // compares.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        open(SplashActivity.class);
        Intent[] next = new Intent[1];
        // The splash starts its next screen later, so the test polls nextStarted and keeps the
        // first intent that is not null.
        assertTrue(waitUntil(() -> (next[0] = nextStarted()) != null));
        assertEquals(OriginalActivity.class.getName(), next[0].getComponent().getClassName());

        OriginalActivity home = open(OriginalActivity.class, next[0]);
        assertTrue(waitUntil(() -> shows(home, "Paper Lanterns of Ashfall")));
        assertTrue(shows(home, "Rooftop Radio"));
        // GONE rather than INVISIBLE: the hidden items take no room in the menu.
        for (int item : new int[] {R.id.popUpMenuGeneralHome, R.id.popUpMenuGeneralManga, R.id.popUpMenuGeneralCommunity}) {
            assertEquals(View.GONE, home.findViewById(item).getVisibility());
        }
    }

    /** The publish answer is kept for the process; later tests start as a new process would. */
    @After
    public void forgetPublishAnswer() {
        BookInfoStore.publishPass = null;
    }
}
