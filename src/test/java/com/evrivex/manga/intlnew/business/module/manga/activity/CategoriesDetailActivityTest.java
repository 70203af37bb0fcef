/*
 * Opens a genre's book list directly by intent and checks the list's order after each sort choice,
 * judging order by the titles' vertical positions on screen. A sort is chosen by clicking the sort
 * layout and then an entry in the popup that click shows. A synthetic upward drag on the
 * pull-to-refresh list runs past the last page and ends with a toast. A tap on a book starts the
 * book page with that book's id.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evrivex.manga.intlnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesDetailActivityTest {

    /** A genre's books (the genre's name has a space), hot first, then sorted new or completed; pulling up past the last page ends the list. */
    @Test
    public void genreListSortsAndEnds() {
        // The title and category extras both carry the genre name, space included; page.num starts
        // paging at page 1.
        CategoriesDetailActivity screen = open(CategoriesDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CategoriesDetailActivity.class).putExtra("title", "Slice of Life").putExtra("category", "Slice of Life").putExtra("page.num", 1));
        assertTrue(waitUntil(() -> shows(screen, "Second Serve")));
        assertInOrder(screen, "Blue Hour Romance", "Tea for Two Cats", "Second Serve");

        sortBy(screen, R.id.categories_sort_new);
        assertTrue(waitUntil(() -> shows(screen, "Tea for Two Cats")));
        assertInOrder(screen, "Second Serve", "Blue Hour Romance", "Tea for Two Cats");

        sortBy(screen, R.id.categories_sort_com);
        // The completed sort keeps only some books: Tea for Two Cats stays and Blue Hour Romance
        // drops out.
        assertTrue(waitUntil(() -> shows(screen, "Tea for Two Cats") && !shows(screen, "Blue Hour Romance")));

        View list = find(screen.getWindow().getDecorView(), "Tea for Two Cats");
        // Climbs from the title's view to the enclosing pull-to-refresh list, because that view,
        // not a row, handles the drag gesture.
        while (!(list instanceof com.handmark.pulltorefresh.library.PullToRefreshListView)) {
            list = (View) list.getParent();
        }
        long t = SystemClock.uptimeMillis();
        // A down at y 400 and an up at y 50 fifty milliseconds later make an upward drag of 350
        // pixels, which the list takes as a pull for more.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 50, 0));
        assertTrue(waitUntil(() -> "End of list.".equals(MangaActivityTest.toast())));

        MangaActivityTest.tapGridItem(find(screen.getWindow().getDecorView(), "Tea for Two Cats"));
        Intent next = nextStarted();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102L, next.getLongExtra("book.id", 0));
    }

    private static void sortBy(CategoriesDetailActivity screen, int id) {
        screen.categoriesSortLayout.performClick();
        // The sort layout's click shows the popup, so the latest popup window is the sort menu
        // when the entry is looked up.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    private static void assertInOrder(CategoriesDetailActivity screen, String... titles) {
        // Compares each adjacent pair, so three titles give two checks; a smaller top y means
        // higher in the list.
        for (int i = 1; i < titles.length; i++) {
            int[] a = new int[2];
            int[] b = new int[2];
            find(screen.getWindow().getDecorView(), titles[i - 1]).getLocationOnScreen(a);
            find(screen.getWindow().getDecorView(), titles[i]).getLocationOnScreen(b);
            assertTrue(titles[i - 1] + " before " + titles[i], a[1] < b[1]);
        }
    }
}
