/*
 * Drives the book page: it opens the page by id and type, waits for the server data to render,
 * then taps controls. Each tap is checked through the intent started next, with its target screen
 * and extras, or through the local favourites store. bookIntent, clickRow and openChapters are
 * shared with the reader and comment tests, which reach their screens through this page.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.download.activity.AddToDownloadActivity;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.search.activity.SearchResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /** The book page's intent as the lists build it. */
    static Intent bookIntent(long id, String type) {
        // Only the id and type extras are set; the page loads everything else itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra(ExtraKeys.EXTRA_BOOK_ID, id);
        intent.putExtra(ExtraKeys.EXTRA_TYPE, type);
        return intent;
    }

    /** Taps the list row holding the view, as the list does for a touch. */
    static void clickRow(View row) {
        View v = row;
        // Walks up to the AdapterView's direct child, because getPositionForView and
        // performItemClick expect the row itself and not a nested text view.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        // performItemClick calls the list's item click listener with the row's position and
        // adapter id, as a touch would, without needing coordinates.
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }

    /** Opens the book's page and, once the book is loaded, its chapters tab. */
    static DetailActivity openChapters(long id, String type) {
        DetailActivity detail = open(DetailActivity.class, bookIntent(id, type));
        // The summary text appears only once the book has loaded; the chapters tab is tapped after
        // that, or it may open on an empty book.
        assertTrue(waitUntil(() -> shows(detail, "Summary")));
        detail.findViewById(R.id.detailTopMenuChapters).performClick();
        return detail;
    }

    /** The book's page shows its summary and chapters from the server; a chapter opens the reader on it. */
    @Test
    public void bookPageShowsSummaryAndChaptersAndOpensReader() {
        DetailActivity detail = open(DetailActivity.class, bookIntent(103, "manga"));
        assertTrue(waitUntil(() -> shows(detail, "Ren Kisaragi") && shows(detail, "Students who caught a falling star")));
        detail.findViewById(R.id.detailTopMenuChapters).performClick();
        assertTrue(waitUntil(() -> shows(detail, "Ch.8 New Moon")));
        clickRow(find(detail.getWindow().getDecorView(), "Ch.3 The Dorm Duel"));
        Intent reader = nextStarted();
        assertEquals(CartoonPictureActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the chapter's id plus the whole book and a position into its chapter
        // list; looking up the chapter at that position and finding Ch.3 checks that the id and
        // the position agree.
        assertEquals(103003L, reader.getLongExtra(ExtraKeys.EXTRA_ID, 0));
        assertEquals("Ch.3", ((JsonTO) reader.getSerializableExtra(ExtraKeys.EXTRA_JSON_TO)).getChild()
                .get(reader.getIntExtra(ExtraKeys.EXTRA_POSITION, -1)).getPosition());
    }

    /** Favourite and unfavourite, download, share and the comments, from the book's page. */
    @Test
    public void bookPageActions() {
        DetailActivity detail = open(DetailActivity.class, bookIntent(104, "manga"));
        assertTrue(waitUntil(() -> shows(detail, "Daichi Mori")));
        // A manager built on the activity reads the same favourites store the page writes to, so
        // the shelf can be checked directly.
        FavoritesManagerImpl favorites = new FavoritesManagerImpl(detail);
        detail.favoritesUnIcon.performClick();
        assertEquals("Second Serve", favorites.findBooks("manga", "104", BookTO.ShelfType.favorites).get(0).getTitle());
        // The two icons swap: after favouriting, the favourite icon is the one shown, and clicking
        // it removes the book again.
        assertTrue(detail.favoritesIcon.isShown());
        detail.favoritesIcon.performClick();
        assertTrue(favorites.findBooks("manga", "104", BookTO.ShelfType.favorites).isEmpty());

        detail.downloadIcon.performClick();
        Intent download = nextStarted();
        assertEquals(AddToDownloadActivity.class.getName(), download.getComponent().getClassName());
        // Here the book id travels as a String, unlike the long id the page itself was opened
        // with.
        assertEquals("104", download.getStringExtra(ExtraKeys.EXTRA_BOOK_ID));
        detail.shareIcon.performClick();
        // Sharing shows a dialog rather than starting a screen, so it is found through the latest
        // dialog.
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Share Manga") != null);

        detail.findViewById(R.id.rl_detail_sum_comment_godiscuss).performClick();
        Intent comments = nextStarted();
        assertEquals(DetailCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("Second Serve", ((JsonTO) comments.getSerializableExtra(ExtraKeys.EXTRA_JSON_TO)).getTitle());
    }

    /** The sort button turns the chapter list around, and a row still opens its own chapter; the link searches other sources for the title. */
    @Test
    public void chapterListSortsAndSearchesOtherSources() {
        DetailActivity detail = openChapters(102, "manga");
        ListView list = detail.findViewById(R.id.detailChaptersContent);
        assertTrue(waitUntil(() -> shows(detail, "Ch.4 Closing Time")));
        // Before sorting, the first row is Ch.4; after the sort button, the first row is Ch.1.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.detailChapterContentItem)).getText().toString().startsWith("Ch.4"));
        detail.findViewById(R.id.detailChaptersSort).performClick();
        assertTrue(waitUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.detailChapterContentItem)).getText().toString().startsWith("Ch.1")));
        clickRow(list.getChildAt(0));
        Intent reader = nextStarted();
        assertEquals(102001L, reader.getLongExtra(ExtraKeys.EXTRA_ID, 0));
        // Position 3 is the chapter's index in the book's own chapter list, not the row index 0 it
        // holds after the list was turned around.
        assertEquals(3, reader.getIntExtra(ExtraKeys.EXTRA_POSITION, -1));

        detail.findViewById(R.id.detailChaptersSearch).performClick();
        Intent search = nextStarted();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        // The book's title becomes the search criterion.
        assertEquals("Tea for Two Cats", search.getStringExtra(ExtraKeys.EXTRA_INPUT_CRITERIA));
    }
}
