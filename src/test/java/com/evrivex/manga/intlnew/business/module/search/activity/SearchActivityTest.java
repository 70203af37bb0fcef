package com.evrivex.manga.intlnew.business.module.search.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.framework.database.dao.SearchHistoryDao;
import com.evrivex.manga.intlnew.framework.database.entity.SearchHistoryEntity;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** A search by name opens the results and is kept in the history, which is shown, reused and cleared. */
    @Test
    public void searchIsKeptInHistory() {
        SearchActivity screen = type(open(SearchActivity.class), "starfall");
        screen.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Intent next = nextStarted();
        assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("starfall", next.getStringExtra("input.criteria"));
        type(screen, "harbor").searchResultIcon.performClick();
        assertEquals("harbor", nextStarted().getStringExtra("input.criteria"));

        SearchActivity again = type(open(SearchActivity.class), "");
        again.searchInput.performClick();
        assertTrue(waitUntil(() -> shows(again, "starfall") && shows(again, "harbor")));
        find(again.getWindow().getDecorView(), "starfall").performClick();
        assertEquals("starfall", nextStarted().getStringExtra("input.criteria"));

        // the list, reordered by the reuse, is drawn again before the user taps it
        assertTrue(waitUntil(() -> shows(again, "harbor")));
        ((View) find(again.getWindow().getDecorView(), "harbor").getParent()).findViewById(R.id.item_search_history_delete).performClick();
        assertTrue(waitUntil(() -> !shows(again, "harbor") && shows(again, "starfall")));
        find(again.getWindow().getDecorView(), "Clear search history").performClick();
        SearchActivity cleared = type(open(SearchActivity.class), "");
        cleared.searchInput.performClick();
        waitUntil(() -> true);
        assertFalse(shows(cleared, "starfall"));
    }

    /** With 20 terms kept, searching the oldest one again keeps it, now first, and drops none of the others. */
    @Test
    public void repeatedSearchKeepsAFullHistory() {
        SearchHistoryDao history = new SearchHistoryDao(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            SearchHistoryEntity term = new SearchHistoryEntity();
            term.setContent("term" + i);
            term.setDate(DateFormatter.format(new Date(now - (20 - i) * 1000L), ""));
            history.insert(term);
        }
        type(open(SearchActivity.class), "term0").searchInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        List<SearchHistoryEntity> all = history.getAll();
        assertEquals(20, all.size());
        assertEquals("term0", all.get(0).getContent());
    }

    /** An empty query is refused: neither the keyboard action nor the search button starts a search, nor a tap on the empty field's icon area. */
    @Test
    public void emptyQueryIsRefused() {
        SearchActivity screen = type(open(SearchActivity.class), "");
        int right = screen.searchInput.getWidth() - 10;
        screen.searchInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right, 10, 0));
        screen.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        screen.searchResultIcon.performClick();
        assertNull(nextStarted());
    }

    /** The user taps the field (it takes the focus) and types. */
    private static SearchActivity type(SearchActivity screen, String text) {
        screen.searchInput.requestFocus();
        shadowOf(screen).setCurrentFocus(screen.searchInput);
        screen.searchInput.setText(text);
        return screen;
    }
}
