/*
 * Drives the download queue screens end to end under Robolectric: chapters are first queued while
 * offline through the shared add-to-download helpers, and then the list and detail screens are
 * opened and clicked as a user would. Connectivity is faked through the shadow
 * ConnectivityManager, so tests bring the device online only after they have checked the paused
 * state. Each test reads its result back from three places: the detail list's adapter, the status
 * strings of the queued records, and the chapter contents found in storage. Each test uses its own
 * book id, so their queued records do not clash.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static com.evrivex.manga.intlnew.business.module.download.activity.AddToDownloadActivityTest.queue;
import static com.evrivex.manga.intlnew.business.module.download.activity.AddToDownloadActivityTest.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.manager.DownloadManager;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.retry.DownloadRetryThread;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownLoadQueueActivityTest {

    /**
     * The Robolectric application, passed to the database, storage and content loaders that the
     * assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * online() gives this manager's shadow an active network; until then the queued chapters
     * cannot download.
     */
    private final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    /** Queues chapters and leaves the device offline, so they wait in the queue (their page lists still come from the server). */
    private void queueOffline(String bookId, int... rows) {
        queue(bookId, true, rows);
        // the queue hands the chapters to the download manager once their page lists are stored
        assertTrue(waitUntil(() -> queued(bookId).stream().allMatch(c -> DownloadInfoStore.loadContent("mangapark", c.getBookName(),
                c.getChapterID(), c.getRootDir()) != null) && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DownloadRetryThread
                && ((DownloadRetryThread) t).downloads.stream().anyMatch(c -> bookId.equals(c.getBookID())))));
    }

    private void online() {
        // Registers a connected Wi-Fi network as the active one. It stays active for the rest of
        // the test, so every later click sees the device online.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Looks the list up again on each call, so a rebound list is always the one read.
     */
    private static ListView rows(DownLoadQueueDetialActivity screen) {
        return (ListView) screen.findViewById(R.id.download_chapters_list);
    }

    private static View row(DownLoadQueueDetialActivity screen, int i, int view) {
        // getChildAt counts only laid-out rows, so the code waits for row i first. The wait's
        // result is not asserted, so a row that never appears fails on the next line as a null
        // dereference rather than an assertion.
        waitUntil(() -> rows(screen).getChildCount() > i);
        return rows(screen).getChildAt(i).findViewById(view);
    }

    /** The queue lists the waiting book; its chapters, paused and resumed, download their pages from the server into storage with progress, then leave the queue. */
    @Test
    public void queuedChaptersDownloadWithProgressAfterPauseAndResume() {
        // Rows 0 and 1 of book 103 give the two chapters that the queue screen counts as "Queuing
        // 2".
        queueOffline("103", 0, 1);
        DownLoadQueueActivity queue = open(DownLoadQueueActivity.class);
        assertTrue(shows(queue, "Starfall Academy") && shows(queue, "Queuing 2"));
        ListView books = (ListView) queue.findViewById(R.id.downloadQueueMangaLV);
        // Clicking the first book row starts the detail screen; nextStarted returns that intent,
        // whose bookId extra must name book 103.
        books.performItemClick(books.getChildAt(0), 0, 0);
        Intent next = nextStarted();
        assertEquals("103", next.getStringExtra("bookId"));
        DownLoadQueueDetialActivity screen = open(DownLoadQueueDetialActivity.class, next);
        // "0/7" is a row's progress before any page is fetched; 7 matches the page count checked
        // in storage at the end.
        assertTrue(waitUntil(() -> shows(screen, "#Ch.8") && shows(screen, "0/7")));

        // For each row, the first click pauses the download: the button tag switches to the
        // restart drawable and the record's status becomes "2". The device goes online only after
        // that, so the second click resumes a download that can now run, and the tag returns to
        // pause.
        for (int i = 0; i < 2; i++) {
            View button = row(screen, i, R.id.download_btn);
            button.performClick();
            assertEquals(R.drawable.restart, button.getTag());
            assertEquals("2", queued("103").get(i).getStatus());
            online();
            button.performClick();
            assertEquals(R.drawable.pause, button.getTag());
        }
        // The bar must be seen strictly between 0 and 100, which shows progress was reported
        // during the download rather than only at the end.
        ProgressBar bar = (ProgressBar) row(screen, 0, R.id.download_bar);
        assertTrue(waitUntil(() -> bar.getProgress() > 0 && bar.getProgress() < 100));
        // Finished chapters leave the detail list, so an empty adapter means both are done; only
        // then is the read-now button checked.
        assertTrue(waitUntil(() -> rows(screen).getAdapter().getCount() == 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.readnowBT).getVisibility());
        // Status "3" is what a finished chapter's record holds, and the stored page list for
        // chapter 103007 must hold all 7 pages.
        assertEquals("3", queued("103").get(1).getStatus());
        assertEquals(7, ChapterContentLoader.loadContents(app, "mangapark", "Starfall Academy", "103007").size());
    }

    @Test
    public void deletesChosenChaptersFromTheQueue() {
        queueOffline("107", 0, 1);
        Intent intent = new Intent(app, DownLoadQueueDetialActivity.class).putExtra("bookId", "107").putExtra("type", "manga");
        DownLoadQueueDetialActivity screen = open(DownLoadQueueDetialActivity.class, intent);
        // The trash button is clicked twice: once before a row's delete control is ticked and once
        // after, and the second click applies the deletion.
        screen.findViewById(R.id.showDownloadTrash).performClick();
        row(screen, 0, R.id.downloadingContentIsDelete).performClick();
        // Read before the deletion is applied, because afterwards position 0 holds the chapter
        // that remains.
        AddedToDownloadTO chosen = (AddedToDownloadTO) rows(screen).getAdapter().getItem(0);
        screen.findViewById(R.id.showDownloadTrash).performClick();

        assertEquals(1, rows(screen).getAdapter().getCount());
        assertEquals(1, queued("107").size());
        // Deleting removes the chapter from both the queue and the stored page lists, so
        // loadContent returns null.
        assertNull(DownloadInfoStore.loadContent("mangapark", chosen.getBookName(), chosen.getChapterID(), chosen.getRootDir()));
    }

    @Test
    public void retriesAFailedChapter() {
        queueOffline("102", 0);
        // the chapter's last pass ended with too many pages missing
        AddedToDownloadTO failed = queued("102").get(0);
        // The manager's own pass is cancelled first, so a running download cannot overwrite the
        // count and status written by hand below.
        DownloadManager.getInstance().cancelDownload(failed);
        DownloadChapterDao dao = new DownloadChapterDao(new MangaDatabase(app, null));
        dao.updateDownloadCount(failed.getId(), 2);
        dao.updateStatus(failed.getId(), "2");
        online();
        DownLoadQueueDetialActivity screen = open(DownLoadQueueDetialActivity.class,
                new Intent(app, DownLoadQueueDetialActivity.class).putExtra("bookId", "102").putExtra("type", "manga"));
        View button = row(screen, 0, R.id.download_btn);
        // With that count and status, the row's button carries the failed drawable; clicking it
        // retries the chapter, which must then finish with status "3".
        assertEquals(R.drawable.fail_download, button.getTag());
        button.performClick();
        assertTrue(waitUntil(() -> "3".equals(queued("102").get(0).getStatus())));
        // Chapter 102004 ends with all 5 of its pages stored.
        assertEquals(5, ChapterContentLoader.loadContents(app, "mangapark", "Tea for Two Cats", "102004").size());
    }
}
