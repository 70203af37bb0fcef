/*
 * Robolectric test of the language screen opened from Settings. Tapping a language must start the
 * splash screen with FLAG_ACTIVITY_CLEAR_TOP and switch the application's locale. Newly opened
 * Settings and language screens must then show that choice. Tapping the language already in use
 * must start nothing.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.SplashActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    /** The language chosen from Settings is kept and applied, and the app restarts from the splash screen. */
    @Test
    public void chosenLanguageRestartsTheApp() {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.settingLanguageShow).performClick();
        LanguageActivity screen = open(LanguageActivity.class, nextStarted());
        // The entry is found by its shown text and tapped through MangaActivityTest's helper.
        MangaActivityTest.tapGridItem(find(screen.getWindow().getDecorView(), "Español"));
        Intent next = nextStarted();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested with a bit mask, since other flags may be set alongside it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The locale is read from the application's own resources, so the change must reach beyond
        // the screen that made it.
        assertEquals("es", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());

        // New screens are opened instead of checking the old ones, so the choice must come from
        // what was kept, not from views already in memory.
        assertTrue(shows(open(SettingActivity.class), "Español"));
        LanguageActivity again = open(LanguageActivity.class);
        assertTrue(((CompoundButton) find(again.getWindow().getDecorView(), "Español")).isChecked());
        MangaActivityTest.tapGridItem(find(again.getWindow().getDecorView(), "Español"));
        // nextStarted returning null means the second tap started no activity.
        assertNull("the language in use again: no restart", nextStarted());
    }
}
