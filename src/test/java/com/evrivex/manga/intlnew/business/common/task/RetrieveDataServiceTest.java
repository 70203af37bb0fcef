/*
 * Checks the cache behind the genre list. The first open saves the server answer to a per-site
 * file. The cached copy is then edited, so that seeing the edit proves the cache was used. Once
 * the stored cache time is set past an hour, the next open shows the cache and the file is
 * rewritten from the server.
 */
package com.evrivex.manga.intlnew.business.common.task;

import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.GenresSettingActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetrieveDataServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cache file name ends in the site name, matching the per-site cache-time key used below.
     */
    private final File cache = new File(app.getFilesDir(), "cache/manga.categories_mangapark");

    private String firstCachedTitle() {
        // Reads the title of the first genre straight from the cache file, not from the screen.
        return ((JsonTO) BookInfoStore.readObject(cache)).getChild().get(0).getTitle();
    }

    /** A cached answer is saved on the first load, shown again while fresh, and quietly refreshed from the server once an hour old. */
    @Test
    public void cachedAnswerIsShownAndRefreshedWhenOld() {
        GenresSettingActivity first = open(GenresSettingActivity.class);
        assertTrue(waitUntil(() -> shows(first, "Adventure")));
        // Read only after the first load shows, by which point the answer has been saved.
        JsonTO cached = (JsonTO) BookInfoStore.readObject(cache);
        // An edited title that only the cache could supply, so seeing it on screen proves the
        // cache was read.
        cached.getChild().get(0).setTitle("Cached genre");
        BookInfoStore.saveBookInfoFile(cached, cache);

        GenresSettingActivity fresh = open(GenresSettingActivity.class);
        assertTrue(waitUntil(() -> shows(fresh, "Cached genre")));
        assertTrue("Cached genre".equals(firstCachedTitle()));

        // Sets the cache time 61 minutes back, just past the one-hour limit.
        SharedPrefs.putDefaultPreference(app, PrefKeys.KEY_SP_CACHE_TIME + "_mangapark", System.currentTimeMillis() - 61 * 60 * 1000L);
        GenresSettingActivity old = open(GenresSettingActivity.class);
        // The old cache is still shown at first, while the file is rewritten with the server's
        // first genre.
        assertTrue(waitUntil(() -> shows(old, "Cached genre") && "Action".equals(firstCachedTitle())));
    }
}
