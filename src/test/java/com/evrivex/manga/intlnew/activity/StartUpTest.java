package com.evrivex.manga.intlnew.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /** J1 and J2: the splash screen sets up the source and opens the home screen, filled from the server. */
    @Test
    public void splashOpensHomeFilledFromServer() {
        open(SplashActivity.class);
        Intent[] next = new Intent[1];
        assertTrue(waitUntil(() -> (next[0] = nextStarted()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("mangapark", BaseApplication.getInstance().getSiteName());

        MainActivity home = open(MainActivity.class, next[0]);
        assertTrue(waitUntil(() -> shows(home, "Starfall Academy")));
    }
}
