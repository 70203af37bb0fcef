/*
 * Checks SearchResultActivity fed through an "input.criteria" intent. A hit shows a header naming
 * the query and the source, the latest chapter, and a prompt to look further; tapping it opens
 * DetailActivity. A miss shows a prompt whose clickable span searches the other sources. The
 * "searchOther" extra makes the screen start on those other sources. search() builds the intent
 * all three tests use.
 */
package com.evrivex.manga.intlnew.business.module.search.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    /** Results of the current source, under its name, with their latest chapter; a tap opens the book. */
    @Test
    public void resultsOpenTheBook() {
        SearchResultActivity screen = open(SearchResultActivity.class, search("starfall"));
        assertTrue(waitUntil(() -> shows(screen, "Starfall Academy")));
        // Read once the title has appeared; the header, the source line and the chapter text are
        // expected to be drawn with it.
        assertTrue(shows(screen, "Search: starfall") && shows(screen, "Results on MangaPark") && shows(screen, "Latest: Ch.8"));
        assertTrue(shows(screen, "Not satisfied with the results?"));
        // Reuses MangaActivityTest's grid tap on the view that holds the title.
        MangaActivityTest.tapGridItem(find(screen.getWindow().getDecorView(), "Starfall Academy"));
        Intent next = nextStarted();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The book id arrives as a long extra, 103 here; the default of 0 makes a missing extra
        // fail.
        assertEquals(103L, next.getLongExtra("book.id", 0));
    }

    /** No result shows the prompt, whose link searches the other sources. */
    @Test
    public void noResultPromptSearchesOtherSources() {
        SearchResultActivity screen = open(SearchResultActivity.class, search("harbor"));
        assertTrue(waitUntil(() -> shows(screen, "No results found. Try to search other sources.")));
        // find matches views whose text contains the given one, so a leading fragment of the
        // prompt finds the whole TextView.
        TextView prompt = find(screen.getWindow().getDecorView(), "No results found.");
        // The prompt's text is a Spanned holding the link; its first ClickableSpan is called
        // directly, as a tap on the link would do.
        Spanned text = (Spanned) prompt.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(prompt);
        assertTrue(waitUntil(() -> shows(screen, "Harbor Knights")));
        // The header now names the other source.
        assertTrue(shows(screen, "Results on Comic Vault"));
        // The further-search prompt is not offered once the other sources have been searched.
        assertFalse(shows(screen, "Not satisfied with the results?"));
    }

    /** Searching the other sources (as the book page's links ask) with nothing found says so. */
    @Test
    public void otherSourcesWithoutResult() {
        // "searchOther" set to 1 makes the screen start on the other sources.
        SearchResultActivity screen = open(SearchResultActivity.class, search("nothing here").putExtra("searchOther", 1));
        // The plain no-result text, without the "Try to search" link part.
        assertTrue(waitUntil(() -> shows(screen, "No results found.") && !shows(screen, "Try to search")));
    }

    private static Intent search(String criteria) {
        return new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("input.criteria", criteria);
    }
}
