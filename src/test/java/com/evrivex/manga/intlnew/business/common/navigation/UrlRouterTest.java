/*
 * Checks UrlRouter through real clicks on home banners and adverts, and through direct handleUrl
 * calls on a table of links. Each link must start exactly the screen it names, read back with
 * nextStarted. Chapter and unknown links must start nothing.
 */
package com.evrivex.manga.intlnew.business.common.navigation;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evrivex.manga.intlnew.R;

import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivity;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityDetailActivity;
import com.evrivex.manga.intlnew.business.module.fanwork.activity.FanworkDetailActivity;
import com.evrivex.manga.intlnew.business.module.fiction.activity.FictionActivity;
import com.evrivex.manga.intlnew.business.module.gamegift.activity.GameGiftActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivity;
import com.evrivex.manga.intlnew.business.module.original.OriginalActivity;
import com.evrivex.manga.intlnew.business.module.special.activity.SpecialActivity;
import com.evrivex.manga.intlnew.business.module.special.activity.SpecialListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {

    /** A home banner or advert naming a book opens that book's page; an adurl advert goes to the browser. */
    @Test
    public void homeAdvertsOpenTheirBookOrTheBrowser() {
        MainActivity home = open(MainActivity.class);
        // The adverts load with the home data, so the test waits until one of them shows.
        assertTrue(waitUntil(() -> shows(home, "Visit our site")));
        View screen = home.getWindow().getDecorView();

        // Which pager page holds the book banner is not fixed, so every page is clicked.
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.view_page_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
        }
        boolean bannerOpened = false;
        // Drains every intent the banner clicks started, looking for the book forward among them.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            // The banner's link is carried as an extra under the forward-URL key, not as intent
            // data.
            bannerOpened |= "http://b.comic-service.example/mangaapi/android/common/book/manga/103".equals(next.getStringExtra(AppConfig.bigEyeForwardUrlKey));
        }
        assertTrue(bannerOpened);

        // An adurl advert gives a view intent with the advert's address, which goes to the
        // browser.
        find(screen, "Visit our site").performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.comics-app.example", browser.getDataString());

        find(screen, "Read Iron Lantern").performClick();
        Intent book = nextStarted();
        assertEquals(DetailActivity.class.getName(), book.getComponent().getClassName());
        // The book intent is opened as well, to check the page loads the named book.
        DetailActivity detail = open(DetailActivity.class, book);
        assertTrue(waitUntil(() -> shows(detail, "Iron Lantern")));
    }

    /** Each link path opens the screen it names; chapter links and unknown links open nothing. */
    @Test
    public void eachPathOpensItsScreen() {
        // A bare activity is enough as the context that handleUrl starts screens from.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        String api = "http://b.comic-service.example/mangaapi/android/";
        // Each row is a link and the screen class it must open; the part after "|" in the last
        // link is the group key.
        Object[][] links = {
            {api + "manga/hotManga/mangapark", MangaActivity.class},
            {api + "fiction/allFiction", FictionActivity.class},
            {api + "original/allOriginal/1", OriginalActivity.class},
            {api + "fanwork/allFanwork/1", CommunityActivity.class},
            {api + "special/allContents/1", SpecialActivity.class},
            {api + "special/allEvents", SpecialListActivity.class},
            {api + "fanwork/fanwork/2", FanworkDetailActivity.class},
            {"http://c.comic-service.example/mangaapi/android/gift", GameGiftActivity.class},
            {"http://b.comic-service.example/getCommunityDetail/4", CommunityDetailActivity.class},
            {"http://b.comic-service.example/getCommunityList|originalf", CommunityActivity.class},
        };
        for (Object[] link : links) {
            UrlRouter.handleUrl((String) link[0], from);
            Intent next = nextStarted();
            // The link is the assertion message, so a failure names the row that failed.
            assertEquals((String) link[0], ((Class<?>) link[1]).getName(), next.getComponent().getClassName());
        }
        // The loop already consumed this link's intent, so it is routed again to read its groupKey
        // extra.
        UrlRouter.handleUrl("http://b.comic-service.example/getCommunityList|originalf", from);
        assertEquals("originalf", nextStarted().getStringExtra("groupKey"));

        UrlRouter.handleUrl(api + "common/chapter/manga/101001", from);
        UrlRouter.handleUrl("http://b.comic-service.example/unknown", from);
        // Neither link started a screen, so the queue is empty after both.
        assertNull(nextStarted());
    }
}
