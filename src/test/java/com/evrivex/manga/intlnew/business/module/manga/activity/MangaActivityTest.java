/*
 * Exercises the main manga screen, whose tab is chosen by the index extra, and the genre settings
 * screen. Lists are RecyclerViews scrolled far down, which pages them until an empty page ends
 * paging with a toast. Grids are AdapterViews clicked through performItemClick. The settings
 * screen stores the chosen genres in preferences, and both the genres tab and a reopened settings
 * screen read them back. Toast text is read from the app's own toast layout and is null before any
 * toast.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MangaActivityTest {

    /** The latest updates, paged by pulling up until an empty page ends the list; a tap opens the book. */
    @Test
    public void updatesPageToTheEndAndOpenABook() {
        // With no index extra, the screen opens on the latest updates.
        MangaActivity screen = open(MangaActivity.class);
        assertTrue(waitUntil(() -> shows(screen, "Starfall Academy")));
        pullUp(screen);
        assertTrue(waitUntil(() -> "No more data.".equals(toast())));
        tap(screen, "The Clockmaker's Daughter");
        Intent next = nextStarted();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(105L, next.getLongExtra("book.id", 0));
        // Besides the id, the book page receives the book's latest chapter as
        // latest.update.chapter.
        assertEquals("Ch.5", next.getStringExtra("latest.update.chapter"));
    }

    /** The popular tab (the home tile's index 2) keeps its grid when the empty page ends it. */
    @Test
    public void popularPagesToTheEndAndOpensABook() {
        MangaActivity screen = open(MangaActivity.class, tab(2));
        assertTrue(waitUntil(() -> shows(screen, "Starfall Academy")));
        pullUp(screen);
        assertTrue(waitUntil(() -> "No more data.".equals(toast())));
        // The empty page after the last one ends paging without replacing the grid by the
        // no-content prompt, which only an empty first page brings.
        assertFalse(shows(screen, "No content."));
        tap(screen, "Second Serve");
        assertEquals(104L, nextStarted().getLongExtra("book.id", 0));
    }

    /** A source with no books gives an empty first page: the no-content prompt. */
    @Test
    public void emptyFirstPageShowsNoContent() {
        // Choosing a source with no books before the screen opens makes its very first page empty.
        SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, "emptysource");
        MangaActivity screen = open(MangaActivity.class);
        assertTrue(waitUntil(() -> shows(screen, "No content.")));
    }

    /** The genre grid (the home tile's index 4) opens a genre's list. */
    @Test
    public void genresOpenAGenre() {
        MangaActivity screen = open(MangaActivity.class, tab(4));
        assertTrue(waitUntil(() -> shows(screen, "Slice of Life")));
        assertTrue(shows(screen, "Source: mangapark"));
        tapGridItem(find(screen.getWindow().getDecorView(), "Drama"));
        Intent next = nextStarted();
        assertEquals(CategoriesDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Drama", next.getStringExtra("category"));
    }

    /** The genres chosen in the settings screen are kept and the genres tab shows only them. */
    @Test
    public void chosenGenresAreKeptAndShown() {
        MangaActivity screen = open(MangaActivity.class, tab(4));
        assertTrue(waitUntil(() -> shows(screen, "Drama")));
        screen.settingsIcon.performClick();
        // The settings screen is started for a result, so its intent comes from the for-result
        // record rather than from nextStarted.
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        GenresSettingActivity settings = open(GenresSettingActivity.class, asked.intent);
        assertTrue(waitUntil(() -> shows(settings, "Drama")));
        genreBox(settings, "Drama").performClick();
        settings.doneText.performClick();
        assertTrue(settings.isFinishing());
        // Only the result code is handed back, with null data, and that is enough for the genres
        // tab to drop Drama and show Fantasy.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(settings).getResultCode(), null);
        assertTrue(waitUntil(() -> shows(screen, "Fantasy") && !shows(screen, "Drama")));

        // A fresh settings screen reads the saved choice: Drama is unchecked and Fantasy is still
        // checked.
        GenresSettingActivity again = open(GenresSettingActivity.class);
        assertTrue(waitUntil(() -> shows(again, "Drama")));
        assertFalse(genreBox(again, "Drama").isChecked());
        assertTrue(genreBox(again, "Fantasy").isChecked());
    }

    /** Choosing no genre at all is kept as "0": the genres tab then lists none. */
    @Test
    public void noGenreChosenShowsNone() {
        GenresSettingActivity settings = open(GenresSettingActivity.class);
        assertTrue(waitUntil(() -> shows(settings, "Sports")));
        AdapterView<?> grid = (AdapterView<?>) settings.findViewById(R.id.mangaCategoriesSettingGV);
        // Clicks the checkbox of every genre row the grid has laid out; the saved value 0 then
        // shows that none is left chosen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).findViewById(R.id.item_genres_setting_checkbox).performClick();
        }
        settings.doneText.performClick();
        // An empty choice is stored as the string 0, not as an empty string.
        assertEquals("0", SharedPrefs.getDefaultPreference(settings, PrefKeys.KEY_GENRES_SETTING, ""));
        MangaActivity screen = open(MangaActivity.class, tab(4));
        // With no genres, the tab shows the change-source prompt and no genre names.
        assertTrue(waitUntil(() -> shows(screen, "Change source")));
        assertFalse(shows(screen, "Action"));
    }

    private static Intent tab(int index) {
        return new Intent(RuntimeEnvironment.getApplication(), MangaActivity.class).putExtra("index", index);
    }

    private static android.widget.CheckBox genreBox(Activity screen, String genre) {
        // Assumes the checkbox sits in the same parent row as the genre's label.
        View row = (View) find(screen.getWindow().getDecorView(), genre).getParent();
        return (android.widget.CheckBox) row.findViewById(R.id.item_genres_setting_checkbox);
    }

    public static String toast() {
        // Null before any toast appears, so a waitUntil can poll it safely from the start.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString();
    }

    public static void tapGridItem(View view) {
        // Walks up to the AdapterView's direct child, since getPositionForView expects the item
        // view itself.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> grid = (AdapterView<?>) view.getParent();
        // Passes 0 as the item id, so only the view and its position reach the click listener.
        grid.performItemClick(view, grid.getPositionForView(view), 0);
    }

    private static View row(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        // Climbs to the RecyclerView's direct child, the item view that performClick is sent to.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void pullUp(Activity screen) {
        ((RecyclerView) row(screen, "Starfall Academy").getParent()).scrollBy(0, 5000);
    }

    private static void tap(Activity screen, String title) {
        row(screen, title).performClick();
    }
}
