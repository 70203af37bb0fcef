package com.evrivex.manga.intlnew.business.module.manga.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    static void dump(android.view.View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + (v instanceof android.widget.ImageView ? " d=" + ((android.widget.ImageView) v).getDrawable() + (((android.widget.ImageView) v).getDrawable() == null ? "" : " w=" + ((android.widget.ImageView) v).getDrawable().getIntrinsicWidth()) : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    @org.junit.Before public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    /** Taps the list row holding the view, as the list does for a touch. */
    static void clickRow(android.view.View row) {
        android.view.View v = row;
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (android.view.View) v.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }

    static Intent bookIntent(long id, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra(ExtraKeys.EXTRA_BOOK_ID, id);
        intent.putExtra(ExtraKeys.EXTRA_TYPE, type);
        return intent;
    }

    /** J7: the book's page shows its summary and chapters from the server; a chapter opens the reader. */
    @Test
    public void bookPageShowsSummaryAndChaptersAndOpensReader() {
        DetailActivity detail = open(DetailActivity.class, bookIntent(103, "manga"));
        waitUntil(() -> shows(detail, "Ren Kisaragi"));
        detail.findViewById(R.id.detailTopMenuChapters).performClick();
        assertTrue(waitUntil(() -> shows(detail, "Ch.8")));
        clickRow(find(detail.getWindow().getDecorView(), "Ch.8"));
        Intent next = nextStarted();
        assertEquals(CartoonPictureActivity.class.getName(), next.getComponent().getClassName());
    }
}
