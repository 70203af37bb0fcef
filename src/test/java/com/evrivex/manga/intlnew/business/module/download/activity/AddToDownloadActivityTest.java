/*
 * Drives the screen that queues a book's chapters for download, opened with the same extras the
 * favourites menu uses. The chapters appear as a list of check boxes. queue ticks rows and taps
 * the download icon, then polls the chapter table through DownloadChapterDao until it holds one
 * entry per ticked row. queue and queued are also used by DownloadActivityTest.
 */
package com.evrivex.manga.intlnew.business.module.download.activity;

import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadBookDao;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddToDownloadActivityTest {

    /** Opens the screen as the favourites item menu does: the book id as a string and the type. */
    static AddToDownloadActivity openForBook(String bookId) {
        AddToDownloadActivity screen = open(AddToDownloadActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddToDownloadActivity.class).putExtra("book.id", bookId).putExtra("type", "manga"));
        // Waits until rows are laid out, because box reads them as list children.
        assertTrue(waitUntil(() -> list(screen).getChildCount() > 0));
        return screen;
    }

    /** Ticks the chapters at the given rows (newest first) and queues them; offline, they wait in the queue. */
    public static AddToDownloadActivity queue(String bookId, boolean offline, int... rows) {
        AddToDownloadActivity screen = openForBook(bookId);
        for (int row : rows) {
            // Rows are list children, so only rows laid out on screen can be ticked.
            box(screen, row).performClick();
        }
        if (offline) {
            // A null active network makes the device look offline before the download icon is
            // tapped.
            shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        screen.findViewById(R.id.showDownloadIcon).performClick();
        // The count must equal the number of rows ticked; for example, rows 0 and 2 give two
        // entries. A repeated row index ticks and then unticks the same box, so the wait cannot
        // pass.
        assertTrue(waitUntil(() -> queued(bookId).size() == rows.length));
        return screen;
    }

    static ListView list(AddToDownloadActivity screen) {
        return (ListView) screen.findViewById(R.id.addToDownloadContent);
    }

    static CheckBox box(AddToDownloadActivity screen, int row) {
        return (CheckBox) list(screen).getChildAt(row).findViewById(R.id.addToDownloadContentCB);
    }

    public static List<AddedToDownloadTO> queued(String bookId) {
        // A new database helper on each call reads whatever is stored at that moment.
        return new DownloadChapterDao(new MangaDatabase(RuntimeEnvironment.getApplication(), null))
                .findChaptersByBookAndType(bookId, "manga");
    }

    /** The book's chapters are listed from the server; two picked ones are queued, the screen closes, and they are left out next time. */
    @Test
    public void picksTwoChaptersAndQueuesThem() {
        AddToDownloadActivity screen = queue("104", false, 0, 2);
        // Three chapters are listed; with rows 0 and 2 queued, reopening the screen lists 3 - 2 =
        // 1 chapter.
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals("Second Serve", ((TextView) screen.findViewById(R.id.addToDownloadTitleTX)).getText().toString());
        assertEquals("2 chapters added to the download queue.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString());
        // Queuing closes the screen and records the book as well as its chapters.
        assertTrue(screen.isFinishing());
        assertTrue(new DownloadBookDao(new MangaDatabase(screen, null)).exists("104", "manga"));
        assertEquals(1, list(openForBook("104")).getAdapter().getCount());
    }

    @Test
    public void selectAllTogglesAndNothingPickedQueuesNothing() {
        AddToDownloadActivity screen = openForBook("102");
        CheckBox all = (CheckBox) screen.findViewById(R.id.addToDownloadTitleCB);
        all.performClick();
        // Select all ticks every row, from the first to the fourth.
        assertTrue(waitUntil(() -> box(screen, 0).isChecked() && box(screen, 3).isChecked()));
        box(screen, 1).performClick();
        // Unticking one row clears select all, and ticking it again sets select all back.
        assertFalse(all.isChecked());
        box(screen, 1).performClick();
        assertTrue(all.isChecked());
        all.performClick();
        assertTrue(waitUntil(() -> !box(screen, 0).isChecked()));

        screen.findViewById(R.id.showDownloadIcon).performClick();
        // With nothing ticked, the download icon neither closes the screen nor queues anything.
        assertFalse(screen.isFinishing());
        assertTrue(queued("102").isEmpty());
    }
}
