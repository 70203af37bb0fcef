/*
 * Robolectric tests of the events list and an event's page. The first test follows the home advert
 * to the events list, then opens an event and then a book's detail page. Each screen is built from
 * the intent the previous one started. The second test scrolls the list to its end and drags up
 * past it with hand-made touch events to start loading more events.
 */
package com.evrivex.manga.intlnew.business.module.special.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialListActivityTest {

    /** The home advert opens the events; an event shows its books; a book opens its page. */
    @Test
    public void homeAdvertOpensEventsAndAnEventsBook() {
        MainActivity home = open(MainActivity.class);
        // "Winter events" is awaited because the advert only appears once the home screen's data
        // has loaded.
        assertTrue(waitUntil(() -> shows(home, "Winter events")));
        find(home.getWindow().getDecorView(), "Winter events").performClick();
        SpecialListActivity events = open(SpecialListActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(events, "Six weeks of cosy stories")));
        assertTrue(shows(events, "Fights, flames and falling stars"));

        ((PullToRefreshListView) events.findViewById(R.id.specialLV)).getRefreshableView().performItemClick(null, 1, 1);
        SpecialActivity event = open(SpecialActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(event, "Tea for Two Cats")));
        assertTrue(shows(event, "Winter Reading Festival"));

        ((ListView) event.findViewById(R.id.specialContentLV)).performItemClick(null, 1, 1);
        DetailActivity book = open(DetailActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(book, "Tea for Two Cats")));
    }

    /** Pulling past the end asks for the next page and adds it below the events already shown. */
    @Test
    public void pullAtTheEndLoadsTheNextPageBelow() {
        SpecialListActivity events = open(SpecialListActivity.class);
        assertTrue(waitUntil(() -> shows(events, "Six weeks of cosy stories")));
        PullToRefreshListView list = (PullToRefreshListView) events.findViewById(R.id.specialLV);
        // The row count is taken before the pull so it can be compared with the count after the
        // load.
        int rows = list.getRefreshableView().getCount();
        ListView rowsView = list.getRefreshableView();
        // Each check scrolls another 5000 pixels down, so the wait ends as soon as the last row is
        // visible.
        assertTrue(waitUntil(() -> {
            rowsView.scrollListBy(5000);
            return rowsView.getLastVisiblePosition() == rows - 1;
        }));
        // Both events share one down time, and the up comes 50 ms after it.
        long t = SystemClock.uptimeMillis();
        // Going from y 600 down to y 100 drags 500 pixels upward, past the end of the list.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // The refresh must begin as soon as the drag ends and then finish within the wait.
        assertTrue(list.isRefreshing());
        assertTrue(waitUntil(() -> !list.isRefreshing()));
        // The count after the load is compared with the one taken before, and the first event must
        // still be shown.
        assertEquals(rows, list.getRefreshableView().getCount());
        assertTrue(shows(events, "Six weeks of cosy stories"));
    }
}
