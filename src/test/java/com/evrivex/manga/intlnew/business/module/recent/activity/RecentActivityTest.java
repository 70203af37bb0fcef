/*
 * Tests the reading-history screen with two saved entries: list order, a tap that resumes a book,
 * and the row menu that deletes one entry or, after a confirmation, the whole history.
 * readTwoBooks runs before each test, writes both entries through RecentManager and opens
 * RecentActivity. The tests then reach that screen through list() and menu().
 */
package com.evrivex.manga.intlnew.business.module.recent.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.recent.manager.RecentManager;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentActivityTest {

    /**
     * Opened afresh by readTwoBooks for each test.
     */
    private RecentActivity screen;

    @Before
    public void readTwoBooks() {
        RecentManager recents = new RecentManager(RuntimeEnvironment.getApplication());
        // Book 102 is saved last and has the later when_updated value, so it is the one expected
        // on top.
        recents.saveRecent(recent("101", "Older Book", "Ch.3 Old", "01 01 2026 10:00:00"));
        recents.saveRecent(recent("102", "Newer Book", "Ch.7 New", "02 01 2026 10:00:00"));
        screen = open(RecentActivity.class);
    }

    /**
     * Builds an entry with the fields the list shows; the type is always "manga".
     */
    private static RecentTO recent(String bookId, String title, String chapter, String when) {
        RecentTO to = new RecentTO();
        to.setBookID(bookId);
        to.setType("manga");
        to.setTitle(title);
        to.setLatestReadedChapter(chapter);
        to.setWhen_updated(when);
        return to;
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.recentMangaLV);
    }

    /**
     * row is the index of a visible child view, not of an adapter item, so menu(0) opens the menu
     * of the top row on screen.
     */
    private void menu(int row) {
        list().getChildAt(row).findViewById(R.id.recentsMangaShowAlertDialogIM).performClick();
    }

    /** The last-read books, newest first with their chapter; a tap goes on reading the book. */
    @Test
    public void listsNewestFirstAndTapOpensBook() {
        assertTrue(waitUntil(() -> shows(screen, "Ch.7 New") && shows(screen, "Ch.3 Old")));
        assertEquals("Newer Book", ((RecentTO) list().getAdapter().getItem(0)).getTitle());
        // Position 0 with id 0 is the top row, which holds book 102.
        list().performItemClick(list().getChildAt(0), 0, 0);
        Intent next = nextStarted();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The book id is passed as a long extra although it was saved as the string "102"; the
        // default of 0 makes a missing extra fail the check.
        assertEquals(102L, next.getLongExtra("book.id", 0));
    }

    @Test
    public void deletesOneThenAllAfterConfirming() {
        // The result is not asserted; if the rows never appear, menu(0) fails on a null child.
        waitUntil(() -> list().getChildCount() == 2);
        menu(0);
        // getDialog returns the item dialog opened for the top row, so Delete removes Newer Book.
        ItemActionDialog.getDialog().findViewById(R.id.downloadAlertDialogRecentDelete).performClick();
        assertTrue(waitUntil(() -> !shows(screen, "Newer Book") && shows(screen, "Older Book")));

        // After the delete, Older Book is the top row.
        menu(0);
        ItemActionDialog.getDialog().findViewById(R.id.downloadAlertDialogClearAllHistory).performClick();
        // Clear all history only asks for confirmation, so the entry is still shown until Yes is
        // tapped.
        assertTrue(shows(screen, "Older Book"));
        // The confirmation is a separate dialog, taken as the latest one shown.
        TextView yes = (TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.alertDialogYes);
        yes.performClick();
        assertTrue(waitUntil(() -> shows(screen, "You have not read any manga recently.")));
        assertFalse(shows(screen, "Older Book"));
    }
}
