/*
 * Robolectric tests of the manga source screen. The screen lists the sources it receives under
 * language headings and shows the current one checked. Tapping another source starts the home
 * screen, switches the application's site name, and keeps that source's language code in shared
 * preferences. A kept source that the received list lacks is replaced once the screen loads.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivityTest;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MangaSourceActivityTest {

    /** The sources listed from the server by language; the choice is kept and goes home, and later lists come from it. */
    @Test
    public void chosenSourceIsKeptAndUsed() {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.settingMangaSourceShow).performClick();
        MangaSourceActivity screen = open(MangaSourceActivity.class, nextStarted());
        // "Manga Espanol" is awaited as the sign that the list has loaded. The other texts are
        // then checked without waiting.
        assertTrue(waitUntil(() -> shows(screen, "Manga Espanol")));
        assertTrue(shows(screen, "English") && shows(screen, "Spanish") && shows(screen, "3 +"));
        // No source has been chosen yet in this test, so MangaPark is the one shown checked.
        assertTrue(((CompoundButton) find(screen.getWindow().getDecorView(), "MangaPark")).isChecked());

        MangaActivityTest.tapGridItem(find(screen.getWindow().getDecorView(), "Comic Vault"));
        // Choosing a source sends the user to the home screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("comicvault", BaseApplication.getInstance().getSiteName());
        // The language code is read back from the KEY_CHECKED_SOURCE preferences.
        assertEquals("en", SharedPrefs.getPreference(screen, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_CHECKED_SOURCE_LANGUAGE_CODE, ""));

        MangaActivity manga = open(MangaActivity.class);
        // A manga list opened afterwards must take its books from the chosen source.
        assertTrue(waitUntil(() -> shows(manga, "Harbor Knights")));
        assertTrue(shows(open(SettingActivity.class), "Comic Vault"));
        MangaSourceActivity reopened = open(MangaSourceActivity.class);
        // Reopening the screen must show the kept choice checked rather than the one checked
        // before.
        assertTrue(((CompoundButton) find(reopened.getWindow().getDecorView(), "Comic Vault")).isChecked());
    }

    /** A kept source the server no longer lists is replaced by the open ("Y") one. */
    @Test
    public void unlistedSourceFallsBackToAnOpenOne() {
        // A source name that is not among those the screen receives is stored before the screen
        // opens.
        SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, "closedsite");
        MangaSourceActivity screen = open(MangaSourceActivity.class);
        assertTrue(waitUntil(() -> shows(screen, "Manga Espanol")));
        // Once the list has loaded, the site name is mangapark, the open source the screen falls
        // back to.
        assertEquals("mangapark", BaseApplication.getInstance().getSiteName());
    }
}
