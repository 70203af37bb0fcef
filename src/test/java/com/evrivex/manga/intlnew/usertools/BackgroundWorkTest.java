/*
 * Runs the app's background work under Robolectric against servers reached through HttpJson: the
 * user-management API under USERS and a data collector. The first test builds its state on the
 * server through post: it registers two accounts, signs one in and gives it a topic with a reply
 * from the other. It then queues local uploads and polls the server until they land. Finally it
 * follows the splash screen to the home screen and checks the badge and page-view counts. The
 * second test throws on a bare thread and watches the home screen close. stopSync runs after every
 * test so sync threads never carry over into the next.
 */
package com.evrivex.manga.intlnew.usertools;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.evrivex.manga.intlnew.AppDriver;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.SplashActivity;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.notification.NotificationManager;
import com.evrivex.manga.intlnew.usertools.sync.QueueSyncManager;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    private static final String USERS = "http://u.app.example/usermanagerapi/usermanager/";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A signed-in user's queued favourite and reading record reach the server, the notification poll lights the drawer badge, and page views reach the collector. */
    @Test
    public void queuedUploadsDrainPollLightsBadgeAndPageViewsAreSent() throws Exception {
        // Sync threads of an earlier run in this process end first, as after a sign-out.
        QueueSyncManager.stopSync();
        // Reads QueueSyncManager's private static flags by reflection. Both must be false before
        // the new sign-in, so that sync threads left from an earlier test have ended.
        assertTrue(waitUntil(() -> !flag("loadRunning") && !flag("readRunning")));
        JSONObject me = register();
        AppDriver.pickStorage();
        UserApi.login(app, me.getString("email"), "secret1", null);
        // login is given a null callback and finishes in the background, so the test polls until
        // the session is cached.
        assertTrue(waitUntil(() -> UserApi.getCachedUserSession(app) != null));
        // The second account exists only to reply to this user's topic. That reply is what the
        // later notification poll is expected to report as unread.
        JSONObject other = register();
        // new JSONObject(me.toString()) makes a copy, so title and the other fields go into the
        // copy. me keeps only email and token for the later favourites and read-record queries.
        String topic = new JSONObject(post("community/addTopic", new JSONObject(me.toString()).put("title", "Hello").put("content", "Hi all")
                .put("group", "mangadis").put("language", "en"))).getString("topicId");
        post("community/addReply", new JSONObject(other.toString()).put("topicId", topic).put("content", "Welcome!").put("language", "en"));

        // The book page keeps a favourite on the shelf and queues it, and the chapter read, for upload.
        BookTO book = new BookTO();
        book.setBookID("104");
        book.setType("manga");
        book.setTitle("Second Serve");
        book.setModuleType(BookTO.ShelfType.favorites);
        // The book is put on the local favourites shelf first. The queue calls below then name it
        // only by id "104" and type.
        new FavoritesManagerImpl(app).insert(book);
        MangaDatabase db = new MangaDatabase(app, null);
        QueueSyncManager.addFavorite(app, db, "104", "manga");
        QueueSyncManager.addReadRecord(app, db, "104", "manga", "104002");
        // Polling the server's lists shows that the queued uploads were drained. "104002" is the
        // chapter id queued just above.
        assertTrue(waitUntil(() -> post("favorites/getByEmailNew", me).contains("\"bookId\":\"104\"")));
        assertTrue(waitUntil(() -> post("readrecord/getByEmail", me).contains("104002")));

        // The count is taken before any screen opens, so the final check can see it rise.
        int pageViews = homePageViews();
        open(SplashActivity.class);
        // A one-element array lets the lambda keep the intent it polled, because a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // The splash screen starts the next screen later. That intent is then replayed as the
        // MainActivity launch below.
        assertTrue(waitUntil(() -> (next[0] = nextStarted()) != null));
        assertTrue(waitUntil(() -> NotificationManager.getInstance().hasUnreadNotification(app)));
        MainActivity home = open(MainActivity.class, next[0]);
        View dot = home.findViewById(R.id.popUpMenuMessageNotificationDot);
        // The dot starts hidden even though an unread notification already exists. It is expected
        // to show only after the menu is opened.
        assertEquals(View.GONE, dot.getVisibility());
        home.findViewById(R.id.popUpMenu).performClick();
        assertTrue(waitUntil(() -> dot.getVisibility() == View.VISIBLE));
        assertTrue(waitUntil(() -> homePageViews() > pageViews));
    }

    /** An uncaught error on any thread shows the system-error prompt and closes the app's screens. */
    @Test
    public void uncaughtErrorShowsPromptAndClosesScreens() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity home = open(MainActivity.class);
        // The exception escapes a plain thread, so it goes to the default uncaught-exception
        // handler the app installed.
        new Thread(() -> {
            throw new IllegalStateException("failure for the test");
        }).start();
        assertTrue(waitUntil(home::isFinishing));
        // The toast uses a custom view, so the message is read from its textToast child.
        assertEquals(app.getString(R.string.prompt_sys_error),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString());
    }

    @After
    public void stopSync() {
        QueueSyncManager.stopSync();
    }

    private static JSONObject register() throws Exception {
        // The prefix "u" plus the first 8 hex digits of a random UUID keeps names unique across
        // runs against the same server, which keeps register from clashing with earlier accounts.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject account = new JSONObject(post("user/register", new JSONObject().put("email", name + "@reader.example")
                .put("userName", name).put("password", "secret1")));
        // Only email and token are kept. This small object is the body that later API calls send
        // to identify the user.
        return new JSONObject().put("email", account.getString("email")).put("token", account.getString("token"));
    }

    private static String post(String path, JSONObject body) {
        return HttpJson.postJson(USERS + path, body.toString());
    }

    private static int homePageViews() {
        // Counts home page views by splitting the collector's text on the home resource marker. A
        // limit of -1 keeps trailing empty pieces, so n matches always give n+1 pieces. For
        // example, 2 matches give 3 pieces, and 3 - 1 = 2.
        return HttpJson.getText("http://collector.example/DataCollection/data/collected").split("\"resourceName\":\"home\"", -1).length - 1;
    }

    private static boolean flag(String name) {
        try {
            Field f = QueueSyncManager.class.getDeclaredField(name);
            f.setAccessible(true);
            // The target is null because the fields are static.
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
