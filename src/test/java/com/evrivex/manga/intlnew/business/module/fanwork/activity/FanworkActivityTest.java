/*
 * Walks the two routes into a fan work, About's announcement list and a home advert, opening each
 * screen from the intent the previous one started. The detail page's HTML is read from the shadow
 * WebView's last loadDataWithBaseURL call, and its pictures come from the list adapter, so both
 * the text shown and the image URLs taken from the work are checked.
 */
package com.evrivex.manga.intlnew.business.module.fanwork.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.module.aboutus.activity.AboutUsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FanworkActivityTest {

    /** About's announcement row lists the fan works, newest first; one opens with its text and pictures. */
    @Test
    public void announcementListOpensAFanWorkWithItsPictures() {
        MainActivity home = open(MainActivity.class);
        // Waiting for the home content makes sure the screen has loaded before its About button is
        // clicked.
        assertTrue(waitUntil(() -> shows(home, "Winter events")));
        home.findViewById(R.id.popUpMangaTubeAboutUs).performClick();
        AboutUsActivity about = open(AboutUsActivity.class, nextStarted());
        ((ListView) about.findViewById(R.id.about_list)).performItemClick(null, 0, 0);
        FanworkActivity works = open(FanworkActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(works, "Fan art: Tea for Two Cats")));
        assertTrue(shows(works, "Fan art: Starfall Academy"));

        ((PullToRefreshListView) works.findViewById(R.id.fanworkLV)).getRefreshableView().performItemClick(null, 1, 1);
        FanworkDetailActivity work = open(FanworkDetailActivity.class, nextStarted());
        String page = page(work);
        assertTrue(page.contains("Fan art: Tea for Two Cats") && page.contains("Two cats, one teapot."));
        // The image tag in the page and the first entry of the picture list must carry the same
        // URL.
        assertTrue(page.contains("<img src=\"http://img.comics.example/files/cover2.png\""));
        ListView pictures = (ListView) work.findViewById(R.id.fanworkDetailImgList);
        assertEquals("http://img.comics.example/files/cover2.png", pictures.getAdapter().getItem(0));
        // a refresh loads the work again and still lists its picture once
        work.getActionTitleTX().setText("");
        work.findViewById(R.id.showRefreshIcon).performClick();
        assertTrue(waitUntil(() -> work.getActionTitleTX().getText().toString().equals("Fan art: Tea for Two Cats")));
        // A single entry after the refresh shows that the reload replaced the picture list instead
        // of adding to it.
        assertEquals(1, pictures.getAdapter().getCount());
    }

    /** A home advert's link opens the fan work it names. */
    @Test
    public void homeAdvertOpensTheFanWorkItLinks() {
        MainActivity home = open(MainActivity.class);
        assertTrue(waitUntil(() -> shows(home, "Fan works of the week")));
        find(home.getWindow().getDecorView(), "Fan works of the week").performClick();
        FanworkDetailActivity work = open(FanworkDetailActivity.class, nextStarted());
        assertTrue(page(work).contains("This week's favourite fan art"));
    }

    /**
     * Waits until the WebView has been given data, then returns the HTML from its last
     * loadDataWithBaseURL call.
     */
    private static String page(FanworkDetailActivity work) {
        WebView web = (WebView) work.findViewById(R.id.fanworkDetailContent);
        assertTrue(waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
