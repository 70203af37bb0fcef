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
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evrivex.manga.intlnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CartoonTextActivityTest {

    @org.junit.Before public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    /** J9 */
    @Test
    public void novelChapterShowsText() {
        DetailActivity detail = open(DetailActivity.class, DetailActivityTest.bookIntent(901, "fiction"));
        detail.findViewById(R.id.detailTopMenuChapters).performClick();
        assertTrue(waitUntil(() -> shows(detail, "Ch.1")));
        DetailActivityTest.clickRow(find(detail.getWindow().getDecorView(), "Ch.1"));
        Intent intent = nextStarted();
        System.out.println("INTENT " + intent + " " + intent.getExtras());
        CartoonTextActivity reader = open(CartoonTextActivity.class, intent);
        waitUntil(() -> false);
        ImageView page = reader.findViewById(R.id.cartoonContentReader);
        android.graphics.Bitmap bm = ((BitmapDrawable) page.getDrawable()).getBitmap();
        java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
        for (int x = 0; x < bm.getWidth(); x += 3) for (int y = 0; y < bm.getHeight(); y += 3) counts.merge(bm.getPixel(x, y), 1, Integer::sum);
        System.out.println("DESC " + bm.getWidth() + "x" + bm.getHeight() + " " + counts.size() + " " + counts);
        DetailActivityTest.dump(reader.getWindow().getDecorView(), "");
    }
}
