/*
 * Drives the About screens through Robolectric as a user would. The home drawer opens About, and
 * its list rows and contact button start further screens; each started intent is taken with
 * nextStarted and then opened. Pages shown in web views are checked by reading back the bundled
 * asset file that each view last loaded, through pageOf.
 */
package com.evrivex.manga.intlnew.business.module.aboutus.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.module.email.activity.SendEmailActivity;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /** The drawer opens About with the version; its rows open the version notes and the disclaimer. */
    @Test
    public void drawerOpensAboutWithVersionNotesAndDisclaimer() throws Exception {
        MainActivity home = open(MainActivity.class);
        // Waits for home content so that the drawer item tapped next belongs to a fully built
        // screen.
        assertTrue(waitUntil(() -> shows(home, "Winter events")));
        home.findViewById(R.id.popUpMangaTubeAboutUs).performClick();
        AboutUsActivity about = open(AboutUsActivity.class, nextStarted());
        assertTrue(shows(about, "V1.0"));
        ListView rows = (ListView) about.findViewById(R.id.about_list);
        assertEquals(3, rows.getCount());

        // performItemClick gets a null view, so the list's click handling must not rely on the row
        // view; each tap is followed by taking the intent it started.
        rows.performItemClick(null, 1, 1);
        VesionDeclare notes = open(VesionDeclare.class, nextStarted());
        assertTrue(shows(notes, "This version brings faster page loading"));
        rows.performItemClick(null, 2, 2);
        assertTrue(pageOf(open(DisclaimerActivity.class, nextStarted())).contains("Disclaimer"));

        about.findViewById(R.id.contact_evrivex).performClick();
        // The contact button starts an outside view intent rather than an app screen, so only its
        // action and data can be checked.
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.comics-app.example", site.getDataString());
    }

    /** The submission guide and the e-mail page show their bundled pages. */
    @Test
    public void submissionGuideAndEmailPagesShowBundledPages() throws Exception {
        assertTrue(pageOf(open(PostActivity.class)).contains("Post Your Work"));
        assertTrue(pageOf(open(SendEmailActivity.class)).contains("Post Your Work"));
    }

    /** The text of the bundled page the screen's web view loaded. */
    private static String pageOf(Activity screen) throws Exception {
        // Robolectric's shadow records the last URL the view loaded; it must be an asset URL, and
        // otherwise the assert fails with the URL as its message.
        String url = shadowOf((WebView) screen.findViewById(R.id.webviewContent)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream in = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The "\A" delimiter makes the whole stream a single token, so next returns the full
            // text; an empty asset throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
