/*
 * Reaches the novels list through UrlRouter, as a home banner link would, then follows the newest
 * novel to its page and its first chapter. Along the way it checks that a text chapter opens the
 * text reader rather than the picture reader. A second test removes the active network before
 * opening the list and checks only which of the prompt, list and loading views are visible. The
 * class runs with native graphics mode.
 */
package com.evrivex.manga.intlnew.business.module.fiction.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.common.navigation.UrlRouter;
import com.evrivex.manga.intlnew.business.module.manga.activity.CartoonTextActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FictionActivityTest {

    /** The home banner's link opens the novels, each row with its keyword; the newest opens its page and its chapter opens as text. */
    @Test
    public void homeBannerOpensNovelsAndANovelsChapterReadsAsText() {
        MainActivity home = open(MainActivity.class);
        assertTrue(waitUntil(() -> shows(home, "Winter events")));
        // Handing the link to UrlRouter with the home screen as context starts the novels screen
        // the way a tapped banner does; nextStarted picks it up.
        UrlRouter.handleUrl("http://b.comic-service.example/mangaapi/android/fiction/allFiction", home);
        FictionActivity novels = open(FictionActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(novels, "The Paper Kingdom")));
        assertTrue(shows(novels, "The last message from a deep-space probe"));
        assertTrue(shows(novels, "Related: Deep space"));
        // Either of the two headlines is accepted.
        assertTrue(shows(novels, "Signal Lost: a new mystery") || shows(novels, "Moon Noodle Shop is complete"));

        // the banner header above the rows opens nothing
        ((ListView) novels.findViewById(R.id.fictionContentLV)).performItemClick(null, 0, 0);
        ((ListView) novels.findViewById(R.id.fictionContentLV)).performItemClick(null, 1, 1);
        // Position 1, the first row after the header, opens Signal Lost.
        DetailActivity novel = open(DetailActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(novel, "Signal Lost")));
        // The chapters tab must be shown before its list's first row is clicked.
        novel.findViewById(R.id.detailTopMenuChapters).performClick();
        ((ListView) novel.findViewById(R.id.detailChaptersContent)).performItemClick(null, 0, 0);
        Intent chapter = nextStarted();
        // The started component is checked before opening, which is what shows that a novel's
        // chapter goes to the text reader.
        assertEquals(CartoonTextActivity.class.getName(), chapter.getComponent().getClassName());
        CartoonTextActivity reader = open(CartoonTextActivity.class, chapter);
        TextView page = (TextView) reader.findViewById(R.id.currentPageInfo);
        // The page info for a text chapter carries no page count, unlike the picture reader's
        // "1/7".
        assertTrue(waitUntil(() -> page.getText().toString().equals("chapter Ch.1")));
    }

    /** Without a network the screen shows the network prompt in place of the list and the loading sign. */
    @Test
    public void offlineShowsNetworkPrompt() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline before the screen is created, so the
        // prompt is expected at once, with no wait.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FictionActivity novels = open(FictionActivity.class);
        assertTrue(novels.findViewById(R.id.default_network_prompt_view).isShown());
        assertEquals(View.GONE, novels.findViewById(R.id.fictionContentLV).getVisibility());
        assertEquals(View.GONE, novels.loadingView.getVisibility());
    }
}
