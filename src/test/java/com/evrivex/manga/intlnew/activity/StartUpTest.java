/*
 * Robolectric tests that drive the app's start-up through the AppDriver helpers. Most tests open
 * SplashActivity, then wait for the next started screen, stored preferences, files or server data
 * to appear. One test checks that a destroyed screen leaves BaseApplication's activities list,
 * which it reads by reflection. The signed-in test first registers an account and posts a
 * favourite and a reading record to the user server, then expects the splash to store both
 * locally. After every test the queue sync is stopped.
 */
package com.evrivex.manga.intlnew.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.evrivex.manga.intlnew.AppDriver;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.usertools.account.FavoritesSync;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.sync.QueueSyncManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Base of the user server's endpoints for registering, favourites and reading records.
     */
    private static final String USERS = "http://u.app.example/usermanagerapi/usermanager/";

    /** A screen that is closed leaves the app's list of open screens, so that it can be freed. */
    @Test
    public void closedScreenLeavesTheOpenScreens() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the splash through its whole lifecycle to destroy, so its removal from the list can
        // be checked.
        splash.pause().stop().destroy();
        Field screens = BaseApplication.class.getDeclaredField("activities");
        // setAccessible lets the test read the field whatever its declared access.
        screens.setAccessible(true);
        assertFalse(((List<?>) screens.get(BaseApplication.getInstance())).contains(splash.get()));
    }

    /** The splash screen sets up storage, source, adverts and emoji, and opens the home screen, filled from the server. */
    @Test
    public void splashOpensHomeFilledFromServer() {
        Application app = RuntimeEnvironment.getApplication();
        open(SplashActivity.class);
        // A one-slot array lets the lambda store the intent, since a Java lambda may only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Each waitUntil result is asserted, so a wait that ends without its condition fails the
        // test.
        assertTrue(waitUntil(() -> (next[0] = nextStarted()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("mangapark", BaseApplication.getInstance().getSiteName());
        // The .nomedia file must exist under the storage folder the app picked.
        assertTrue(new File(BaseApplication.getInstance().getStoredValue(), "MangaReader/.nomedia").isFile());
        // The advert files are waited for rather than checked once, so both must appear before the
        // wait ends.
        assertTrue(waitUntil(() -> AdvertManager.hasAdvertFile(app, "advert") && AdvertManager.hasAdvertFile(app, "read")));
        assertFalse(EmojiManager.getInstance().getPages().isEmpty());

        // Opens the home screen with the very intent the splash started.
        MainActivity home = open(MainActivity.class, next[0]);
        assertTrue(waitUntil(() -> shows(home, "Starfall Academy")));
    }

    /** A returning user's source that the server no longer lists gives way to the server's open source and its language. */
    @Test
    public void splashReplacesSourceTheServerNoLongerLists() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the user as returning, so the splash checks the stored source instead of treating
        // this as a first start.
        SharedPrefs.putDefaultPreference(app, PrefKeys.KEY_FIRST_IN, false);
        SharedPrefs.putPreference(app, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, "closedsource");
        open(SplashActivity.class);
        assertTrue(waitUntil(() -> "mangapark".equals(BaseApplication.getInstance().getSiteName())));
        // The language saved with the replacement source.
        assertEquals("en", SharedPrefs.getPreference(app, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_CHECKED_SOURCE_LANGUAGE_CODE, ""));
    }

    /** For a signed-in user the start-up stores the favourites and reading records the server holds. */
    @Test
    public void splashStoresSignedInUsersFavouritesAndReadingRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = signIn(app);
        String email = UserApi.getCachedUserSession(app).getEmail();
        // One body serves both posts: the book, its last chapter and the user's email and token.
        JSONObject book = new JSONObject().put("email", email).put("token", token).put("bookId", "102").put("bookType", "manga")
                .put("bookName", "Tea for Two Cats").put("lastCharpter", "102003").put("updateTime", "2026-12-01 10:00:00");
        // The server answers "1", which the test takes as accepted.
        assertEquals("1", HttpJson.postJson(USERS + "favorites/favorite", book.toString()));
        assertEquals("1", HttpJson.postJson(USERS + "readrecord/save", book.toString()));
        // The favourites fetch is held back for 30 s after the last one; a new process starts without that wait.
        Field last = FavoritesSync.class.getDeclaredField("lastSyncTime");
        last.setAccessible(true);
        // The field is static, so the target object is null.
        last.setLong(null, 0);

        open(SplashActivity.class);
        // Waits for the server's favourite to reach the local favourites shelf.
        assertTrue(waitUntil(() -> !new FavoritesManagerImpl(app).findBooks("manga", "102", BookTO.ShelfType.favorites).isEmpty()));
        // The reading record is looked up by book id, chapter id and type.
        assertTrue(waitUntil(() -> new ReadBookChapterDao(new MangaDatabase(app, null)).findChapter("102", "102003", "manga") != null));
    }

    /** Registers a new account on the server and signs in with it in the app; returns the server's token. */
    static String signIn(Application app) throws Exception {
        // "u" plus the first 8 characters of a random UUID, so every run registers a new account.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject account = new JSONObject(HttpJson.postJson(USERS + "user/register", new JSONObject()
                .put("email", name + "@reader.example").put("userName", name).put("password", "secret1").toString()));
        AppDriver.pickStorage();
        UserApi.login(app, name + "@reader.example", "secret1", null);
        // Login finishes in the background, so the test waits until a session is cached.
        assertTrue(waitUntil(() -> UserApi.getCachedUserSession(app) != null));
        // The token comes from the register answer, not from the app's session.
        return account.getString("token");
    }

    @After
    public void stopSync() {
        // Stops queue sync after each test, so sync started by one test does not run on into the
        // next.
        QueueSyncManager.stopSync();
    }
}
