/*
 * Checks the downloaded-books screens. Each test queues chapters through
 * AddToDownloadActivityTest.queue and waits for them to finish. It then opens the library and the
 * book's chapter list, followed by either the reader or the delete actions. openBook expects the
 * library to hold exactly one book, so each test downloads a single book. Deletion is checked both
 * in the chapter table and in the stored chapter contents read back through ChapterContentLoader.
 */
package com.evrivex.manga.intlnew.business.module.download.activity;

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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.manga.activity.CartoonPictureActivity;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void download(String bookId, int... rows) {
        queue(bookId, false, rows);
        // Returns only once every queued chapter of the book has status "3", the state both tests
        // need before reading or deleting.
        assertTrue(waitUntil(() -> queued(bookId).stream().allMatch(c -> "3".equals(c.getStatus()))));
    }

    private DownLoadedDetialActivity openBook(String bookId) {
        DownloadActivity library = open(DownloadActivity.class);
        ListView books = (ListView) library.findViewById(R.id.downloadMangaLV);
        // Exactly one book row is expected: the one this test downloaded.
        assertTrue(waitUntil(() -> books.getChildCount() == 1));
        books.performItemClick(books.getChildAt(0), 0, 0);
        Intent next = nextStarted();
        // The detail screen is chosen by its book id extra, which must name the downloaded book.
        assertEquals(bookId, next.getStringExtra("bookId"));
        return open(DownLoadedDetialActivity.class, next);
    }

    private static ListView chapters(DownLoadedDetialActivity screen) {
        return (ListView) screen.findViewById(R.id.downloaded_chapters_list);
    }

    /** The downloaded book and its chapters are listed, and a chapter opens from storage with no network. */
    @Test
    public void readsDownloadedChapterOffline() {
        download("104", 0, 1);
        // The network is turned off only after the download, so the reader can use only the stored
        // pages.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DownLoadedDetialActivity book = openBook("104");
        // Rows 0 and 1, the two newest chapters, are listed here as Ch.3 and Ch.2.
        assertTrue(waitUntil(() -> shows(book, "Ch.3") && shows(book, "Ch.2")));
        chapters(book).performItemClick(chapters(book).getChildAt(0), 0, 0);
        Intent read = nextStarted();
        assertEquals(CartoonPictureActivity.class.getName(), read.getComponent().getClassName());

        CartoonPictureActivity reader = open(CartoonPictureActivity.class, read);
        TextView page = (TextView) reader.findViewById(R.id.currentPageInfo);
        // The reader opens at page 1 of the five pages of Ch.3.
        assertTrue(waitUntil(() -> page.getText().toString().endsWith("Ch.3  1/5")));
        // The network prompt stays hidden because the pages come from storage.
        assertEquals(View.GONE, reader.findViewById(R.id.default_network_prompt_view).getVisibility());
    }

    @Test
    public void deletesChaptersThenTheBook() {
        download("106", 0, 1);
        DownLoadedDetialActivity book = openBook("106");
        assertTrue(waitUntil(() -> chapters(book).getChildCount() == 2));
        // The trash icon is tapped before and after marking the first row's delete box; after the
        // second tap one chapter is left.
        book.findViewById(R.id.showDownloadTrash).performClick();
        chapters(book).getChildAt(0).findViewById(R.id.downloadedContentIsDelete).performClick();
        book.findViewById(R.id.showDownloadTrash).performClick();
        assertTrue(waitUntil(() -> chapters(book).getChildCount() == 1));
        // One chapter stays queued, and the removed chapter's stored contents can no longer be
        // loaded.
        assertEquals(1, queued("106").size());
        assertNull(ChapterContentLoader.loadContents(app, "mangapark", "Mecha Gardeners", "106004"));

        DownloadActivity library = open(DownloadActivity.class);
        ListView books = (ListView) library.findViewById(R.id.downloadMangaLV);
        assertTrue(waitUntil(() -> books.getChildCount() == 1));
        books.getChildAt(0).findViewById(R.id.downloadMangaShowAlertDialogIM).performClick();
        // The row menu's delete-all removes the book's remaining chapters and their stored
        // contents, after which the empty-library view shows.
        ItemActionDialog.getDialog().findViewById(R.id.downloadAlertDialogDeleteAll).performClick();
        // There is no wait here, so delete-all must have updated the chapter table by the time the
        // click returns.
        assertTrue(queued("106").isEmpty());
        assertNull(ChapterContentLoader.loadContents(app, "mangapark", "Mecha Gardeners", "106003"));
        assertTrue(waitUntil(() -> library.findViewById(R.id.noDownloaded).isShown()));
    }
}
