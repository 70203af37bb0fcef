/*
 * Signs up a fresh user, stores favourites on the server through FavoritesSync, records one
 * chapter as read, then opens the favourites screen and checks what it brings down. Setup must run
 * in this order. The account must exist before favourite() reads its cached session, and the
 * lastSyncTime field is reset just before the screen opens, so an earlier sync does not hold back
 * the screen's own. Helpers read the shelf through whichever of the list and grid views is
 * showing. The sort popup is reached through the shadow application's latest popup window.
 */
package com.evrivex.manga.intlnew.business.module.favorites.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.AppDriver;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.UnreadCountHelper;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.FavoritesSync;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.ResultTO;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened last in setup, once the server holds what it should show.
     */
    private FavoritesActivity screen;

    /** A fresh user signs up; the server holds two favourite books and a topic; chapter 6 of 8 of one was read here. */
    @Before
    public void signedInWithTwoFavourites() throws Exception {
        BookInfoStore.isPublishPass(app, true);
        assertTrue(waitUntil(() -> BookInfoStore.isPublishPass(app, false)));
        UserInfoEntity user = new UserInfoEntity();
        // nanoTime keeps the email and user name different on every run, so registration never
        // meets an account that already exists.
        user.setEmail("fav" + System.nanoTime() + "@reader.example");
        user.setUserName("fav" + System.nanoTime());
        user.setPassword("secret1");
        // The one-element array lets the anonymous callback hand its result back to the test
        // thread. The failure callback leaves it null, so a failed request fails the wait below.
        ResultTO[] result = new ResultTO[1];
        AppDriver.pickStorage();
        UserApi.register(app, user, new DataCallback() {
            @Override
            public void notifyData(Object data) {
                result[0] = (ResultTO) data;
            }

            @Override
            public void onRequestFailed(Exception e) {
            }
        });
        assertTrue(waitUntil(() -> result[0] != null) && result[0].isSuccess());
        // Dates are month, day, year. By update, Starfall Academy (Dec 14) leads the topic (Dec
        // 10) and Iron Lantern (Dec 1), and Starfall is also favourited after Iron Lantern; both
        // sort checks rely on this.
        favourite("101", "manga", "Iron Lantern", "12 01 2026 10:00:00");
        favourite("103", "manga", "Starfall Academy", "12 14 2026 07:45:00");
        favourite("7", "community", "Rainy day sketches", "12 10 2026 09:00:00");
        // With chapter 103006 read out of 8, 8 − 6 = 2 chapters are counted as new for book 103.
        new ReadBookChapterDao(new MangaDatabase(app, null)).recordChapter(app, "103", "103006", "manga");
        Field throttle = FavoritesSync.class.getDeclaredField("lastSyncTime");
        throttle.setAccessible(true);
        // The static lastSyncTime is set to 0 through reflection because it is private; a null
        // target works because the field is static.
        throttle.setLong(null, 0);
        screen = open(FavoritesActivity.class);
    }

    private void favourite(String id, String type, String title, String updated) {
        BookTO b = new BookTO();
        b.setBookID(id);
        b.setTitle(title);
        b.setType(type);
        b.setWhen_updated(updated);
        b.setLatestUpdatedChapter("Pencil studies#");
        // favorite returns false on failure; asserting it here stops a server error from showing
        // up later as a wrong shelf count.
        assertTrue(FavoritesSync.favorite(app, b, UserApi.getCachedUserSession(app)));
    }

    private AbsListView shown() {
        View list = screen.findViewById(R.id.favoritesMangaLV);
        // Only one of the two views is shown at a time; when the list is hidden the grid is used,
        // so the helpers work in either layout.
        return (AbsListView) (list.isShown() ? list : screen.findViewById(R.id.favoritesMangaGV));
    }

    private String title(int row) {
        // Rows are read from the adapter, not from views, so rows not laid out still count.
        return ((BookTO) shown().getAdapter().getItem(row)).getTitle();
    }

    /** Picks an entry of the sort popup that the action bar's sort button opens. */
    private void sortBy(int option) {
        screen.findViewById(R.id.show_favorites_sort).performClick();
        // The popup exists only after the sort button is clicked; the entry is then found in the
        // most recent popup window's content.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(option).performClick();
    }

    /** The signed-in user's favourites come from the server onto the shelf, A to Z, the read one marked with its 2 new chapters; a tap opens the book; topics are on their own tab. */
    @Test
    public void shelfSyncedFromServerWithNewChaptersMarked() {
        // The count is 2 because the community topic stays off the manga shelf; A to Z puts Iron
        // Lantern before Starfall Academy.
        assertTrue(waitUntil(() -> shown().getCount() == 2));
        assertEquals("Iron Lantern", title(0));
        assertEquals("Starfall Academy", title(1));
        // the badge is counted in the background; switching to the list view binds the rows again
        assertTrue(waitUntil(() -> UnreadCountHelper.getUnreadCount(app, "manga", ((BookTO) shown().getAdapter().getItem(1)).getId()) == 2));
        sortBy(R.id.favorites_sort_view);
        assertTrue(screen.findViewById(R.id.favoritesMangaLV).isShown());
        // Waits for both rows to be laid out before child 1 is read.
        waitUntil(() -> shown().getChildCount() == 2);
        TextView badge = (TextView) shown().getChildAt(1).findViewById(R.id.favorites_manga_list_item_updates_notice);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        shown().performItemClick(shown().getChildAt(1), 1, 1);
        Intent next = nextStarted();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The book id travels as a long extra, so "103" arrives as 103L.
        assertEquals(103L, next.getLongExtra("book.id", 0));

        // The community tab shows only the topic and its latest chapter text; the manga titles are
        // gone.
        screen.findViewById(R.id.favoritesCommunity).performClick();
        assertTrue(waitUntil(() -> shows(screen, "Rainy day sketches") && shows(screen, "Pencil studies")));
        assertFalse(shows(screen, "Iron Lantern"));
    }

    @Test
    public void sortsByAddedAndUpdateAndRemoves() {
        assertTrue(waitUntil(() -> shown().getCount() == 2));
        sortBy(R.id.favorites_sort_added);
        assertEquals("Starfall Academy", title(0));
        sortBy(R.id.favorites_sort_update);
        // By update date, Starfall Academy (Dec 14) comes before Iron Lantern (Dec 1).
        assertEquals("Starfall Academy", title(0));

        waitUntil(() -> shown().getChildCount() == 2);
        // A long press opens ItemActionDialog; its delete button removes Starfall Academy and
        // leaves Iron Lantern as the only row.
        shown().getChildAt(0).performLongClick();
        ItemActionDialog.getDialog().findViewById(R.id.downloadAlertDialogDelete).performClick();
        assertTrue(waitUntil(() -> shown().getCount() == 1));
        assertEquals("Iron Lantern", title(0));
    }
}
