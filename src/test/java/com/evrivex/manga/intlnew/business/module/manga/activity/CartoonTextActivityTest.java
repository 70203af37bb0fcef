/*
 * Drives the novel text reader with native graphics, so its drawn page can be inspected pixel by
 * pixel. firstChapter reaches the reader the way a user does: it opens the book page, taps the
 * first chapter, and returns the intent that tap recorded. Each test opens the reader from that
 * intent one or more times. The font size is kept in a preferences file that the tests read and
 * seed directly. The font popup is only found through the application's latest popup window, so
 * its button must be clicked before the popup is looked up.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.evrivex.manga.intlnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics: the reader draws its text into bitmaps, and its page background is decoded as a device does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonTextActivityTest {

    /**
     * Opens the same preferences file by name that the reader keeps its font size in, so tests can
     * seed and check it without going through the screen.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("textSharedPreferences_NAME", Context.MODE_PRIVATE);
    }

    /** The text reader's intent as the novel's page builds it when its first chapter is tapped. */
    private static Intent firstChapter() {
        DetailActivity detail = DetailActivityTest.openChapters(901, "fiction");
        // The chapter list fills asynchronously, so the click waits for the title to appear;
        // clicking earlier would find no row.
        assertTrue(waitUntil(() -> shows(detail, "The First Fold")));
        DetailActivityTest.clickRow(find(detail.getWindow().getDecorView(), "The First Fold"));
        // Returns the recorded intent rather than opening the reader, so a test can open several
        // readers on the same chapter.
        return nextStarted();
    }

    /** Pixels of the shown page in the text colour (grey). */
    private static int textPixels(CartoonTextActivity reader) {
        // Assumes the content view holds a BitmapDrawable; it is null until the page is drawn,
        // which is why callers wait for it first.
        Bitmap page = ((BitmapDrawable) ((ImageView) reader.findViewById(R.id.cartoonContentReader)).getDrawable()).getBitmap();
        int count = 0;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                // Only exact matches of the text colour count, so a blank page gives 0.
                count += page.getPixel(x, y) == 0xFF848284 ? 1 : 0;
            }
        }
        return count;
    }

    /** Opens the font and brightness popup. */
    private static PopupWindow fontPopup(CartoonTextActivity reader) {
        reader.findViewById(R.id.readFont).performClick();
        // getLatestPopupWindow returns whichever popup was shown last, so the click must come
        // first or an older popup would be returned.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The chapter's text is shown; a larger font and a new brightness are kept for the next chapter opened. */
    @Test
    public void novelChapterShowsTextAndKeepsFontAndBrightness() {
        Intent chapter = firstChapter();
        CartoonTextActivity reader = open(CartoonTextActivity.class, chapter);
        // More than 500 pixels in the text colour shows the chapter's text was drawn, not just an
        // empty page.
        assertTrue(waitUntil(() -> ((ImageView) reader.findViewById(R.id.cartoonContentReader)).getDrawable() != null
                && textPixels(reader) > 500));
        PopupWindow popup = fontPopup(reader);
        popup.getContentView().findViewById(R.id.font_plus).performClick();
        ((SeekBar) popup.getContentView().findViewById(R.id.light_seekbar)).setProgress(90);
        assertEquals(52f, prefs().getFloat("fontSize", 0), 0);
        assertEquals(100 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001);

        // The same intent opens a new reader instance, so the brightness it starts with can only
        // come from what the first reader stored.
        CartoonTextActivity again = open(CartoonTextActivity.class, chapter);
        assertEquals(100 / 255f, again.getWindow().getAttributes().screenBrightness, 0.001);
        fontPopup(again).getContentView().findViewById(R.id.font_plus).performClick();
        // Going from 52 to 54 with one press shows the new reader started from the stored size.
        assertEquals(54f, prefs().getFloat("fontSize", 0), 0);
    }

    /** The font never gets smaller than 30 nor larger than 100. */
    @Test
    public void fontSizeStaysWithinItsLimits() {
        Intent chapter = firstChapter();
        // commit writes synchronously, so the reader opened on the next line already sees the
        // seeded limit.
        prefs().edit().putFloat("fontSize", 30).commit();
        fontPopup(open(CartoonTextActivity.class, chapter)).getContentView().findViewById(R.id.font_minus).performClick();
        // Minus at 30 leaves 30 and plus at 100 leaves 100; each bound gets its own reader, opened
        // after its seed is written.
        assertEquals(30f, prefs().getFloat("fontSize", 0), 0);
        prefs().edit().putFloat("fontSize", 100).commit();
        fontPopup(open(CartoonTextActivity.class, chapter)).getContentView().findViewById(R.id.font_plus).performClick();
        assertEquals(100f, prefs().getFloat("fontSize", 0), 0);
    }
}
