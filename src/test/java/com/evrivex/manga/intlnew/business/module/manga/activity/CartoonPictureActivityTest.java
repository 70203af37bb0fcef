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
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.recent.manager.RecentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class CartoonPictureActivityTest {

    @org.junit.Before public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    /** The reader's intent as the book page builds it when its chapter row is tapped. */
    static Intent chapterIntent(long book, String chapter) {
        DetailActivity detail = open(DetailActivity.class, DetailActivityTest.bookIntent(book, "manga"));
        detail.findViewById(R.id.detailTopMenuChapters).performClick();
        assertTrue(waitUntil(() -> shows(detail, chapter)));
        DetailActivityTest.clickRow(find(detail.getWindow().getDecorView(), chapter));
        return nextStarted();
    }

    /** Whether a shown page image under the view holds a picture. */
    static boolean showsPicture(View view) {
        if (view instanceof PhotoView) {
            return view.isShown() && ((PhotoView) view).getDrawable() != null
                    && ((PhotoView) view).getDrawable().getIntrinsicWidth() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsPicture(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** J8: the chapter's pages come from the server, in pages and in scrolling; the next chapter follows; the reading is recorded. */
    @Test
    public void readerShowsPagesMovesOnAndRecordsReading() {
        CartoonPictureActivity reader = open(CartoonPictureActivity.class, chapterIntent(103, "Ch.2"));
        View pager = reader.findViewById(R.id.cartoonViewPager);
        assertTrue(waitUntil(() -> showsPicture(pager)));
        TextView pageInfo = reader.findViewById(R.id.currentPageInfo);
        assertEquals("chapter Ch.2  1/7", pageInfo.getText().toString());

        reader.findViewById(R.id.cartoonForwrdPage).performClick();
        assertTrue(waitUntil(() -> pageInfo.getText().toString().contains("Ch.3  1/7") && showsPicture(pager)));
        reader.findViewById(R.id.cartoonReadMode).performClick();
        View list = reader.findViewById(R.id.cartoonListView);
        assertTrue(waitUntil(() -> showsPicture(list)));
        DetailActivityTest.dump(reader.getWindow().getDecorView(), "");

        assertEquals("103003", new RecentManager(reader).getRecentByBookId("manga", "103").getChapterID());
        assertEquals(2, new ReadBookChapterDao(new MangaDatabase(reader, null)).findChapters("103", "manga").size());
    }
}
