package com.evrivex.manga.intlnew.business.module.download.activity;

import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.download.b.DownloadBookDao;
import com.evrivex.manga.intlnew.business.module.download.b.DownloadChapterDao;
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
    public static AddToDownloadActivity openForBook(String bookId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddToDownloadActivity.class);
        intent.putExtra("book.id", bookId);
        intent.putExtra("type", "manga");
        AddToDownloadActivity screen = open(AddToDownloadActivity.class, intent);
        assertTrue(waitUntil(() -> list(screen).getChildCount() > 0));
        return screen;
    }

    static ListView list(AddToDownloadActivity screen) {
        return (ListView) screen.findViewById(R.id.addToDownloadContent);
    }

    public static CheckBox box(AddToDownloadActivity screen, int row) {
        return (CheckBox) list(screen).getChildAt(row).findViewById(R.id.addToDownloadContentCB);
    }

    public static List<AddedToDownloadTO> queued(String bookId) {
        return new DownloadChapterDao(new MangaDatabase(RuntimeEnvironment.getApplication(), null))
                .findChaptersByBookAndType(bookId, "manga");
    }

    /** J18: the book's chapters are listed from the server; two picked ones are queued and the screen closes. */
    @Test
    public void picksTwoChaptersAndQueuesThem() {
        AddToDownloadActivity screen = openForBook("104");
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals("Second Serve", ((TextView) screen.findViewById(R.id.addToDownloadTitleTX)).getText().toString());
        box(screen, 0).performClick();
        box(screen, 2).performClick();
        screen.findViewById(R.id.showDownloadIcon).performClick();

        assertEquals("2 chapters added to the download queue.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString());
        assertTrue(screen.isFinishing());
        assertTrue(waitUntil(() -> queued("104").size() == 2));
        assertTrue(new DownloadBookDao(new MangaDatabase(screen, null)).exists("104", "manga"));
    }

    @Test
    public void selectAllTogglesAndNothingPickedQueuesNothing() {
        AddToDownloadActivity screen = openForBook("102");
        CheckBox all = (CheckBox) screen.findViewById(R.id.addToDownloadTitleCB);
        all.performClick();
        waitUntil(() -> box(screen, 3).isChecked());
        assertTrue(box(screen, 0).isChecked() && box(screen, 3).isChecked());
        box(screen, 1).performClick();
        assertFalse(all.isChecked());
        box(screen, 1).performClick();
        assertTrue(all.isChecked());
        all.performClick();
        waitUntil(() -> !box(screen, 0).isChecked());
        assertFalse(box(screen, 0).isChecked());

        screen.findViewById(R.id.showDownloadIcon).performClick();
        assertFalse(screen.isFinishing());
        assertTrue(queued("102").isEmpty());
    }

    @Test
    public void queuedChaptersAreLeftOutNextTime() {
        AddToDownloadActivity screen = openForBook("106");
        box(screen, 0).performClick();
        screen.findViewById(R.id.showDownloadIcon).performClick();
        assertTrue(waitUntil(() -> queued("106").size() == 1));

        AddToDownloadActivity again = openForBook("106");
        assertEquals(3, list(again).getAdapter().getCount());
    }
}
