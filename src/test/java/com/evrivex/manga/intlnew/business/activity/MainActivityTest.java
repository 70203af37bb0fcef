/*
 * Home-screen tests against the test server. They wait for server rows to appear, tap a cover and
 * check the detail intent, take the network away through the shadow ConnectivityManager to show
 * the offline prompt, and press Back twice to finish the screen. Started intents and toasts are
 * read from Robolectric's shadows.
 */
package com.evrivex.manga.intlnew.business.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Banners, the hot, latest and recommended rows and the adverts come from the server; a tapped cover opens its book. */
    @Test
    public void homeShowsServerRowsAndTappedCoverOpensBook() {
        MainActivity home = open(MainActivity.class);
        // Once this row shows, the others are checked without waiting any further.
        assertTrue(waitUntil(() -> shows(home, "Recommended")));
        for (String text : new String[] {"Starfall Academy: chapter 8 is out", "Hot Manga", "Latest Updates", "Winter events", "Visit our site"}) {
            assertTrue(text, shows(home, text));
        }
        ((View) find(home.getWindow().getDecorView(), "Iron Lantern").getParent()).findViewById(R.id.singleImgItemIV).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The book id travels as a long extra; 0 is returned only when it is missing.
        assertEquals(101L, detail.getLongExtra(ExtraKeys.EXTRA_BOOK_ID, 0));
        assertEquals("manga", detail.getStringExtra(ExtraKeys.EXTRA_TYPE));
    }

    /** Offline the network prompt shows; Retry once online loads the home. */
    @Test
    public void offlineShowsNetworkPromptAndRetryLoads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back for the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network means offline to the screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity home = open(MainActivity.class);
        View prompt = home.findViewById(R.id.default_network_prompt_view);
        // The prompt is set during create, so it is checked with no wait.
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertFalse(shows(home, "Hot Manga"));

        shadowOf(cm).setActiveNetworkInfo(online);
        prompt.findViewById(R.id.default_network_prompt_refresh_btn).performClick();
        // Retry starts a new home screen through an intent rather than reloading in place, so that
        // instance is opened.
        MainActivity again = open(MainActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(again, "Hot Manga")));
    }

    /** One Back warns; a second within two seconds closes the app. */
    @Test
    public void backTwiceLeavesTheApp() {
        MainActivity home = open(MainActivity.class);
        // Only a key-down event is sent; it alone triggers the warning.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The toast has a custom view, so its text is read from textToast and not from the toast's
        // own text.
        assertEquals(home.getString(R.string.prompt_exit),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString());
        assertFalse(home.isFinishing());
        // No looper time passes between the two presses, so the second always falls within the two
        // seconds.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }
}
