/*
 * Robolectric test of the notification service. Two favourites are stored with one read chapter
 * each, and the default time zone is shifted so that local time is noon. The service is then
 * started through a ServiceController. On each check, the service's sleeping loop thread is woken
 * until notification 1 appears. Its remote views are inflated to read the title and text, and its
 * tap intent must open the favourites. The time zone is restored after each test.
 */
package com.evrivex.manga.intlnew.business.service;

import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.favorites.activity.FavoritesActivity;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Stores a favourite manga whose latest updated chapter is its id followed by "001"; for
     * example, "103" gives "103001".
     */
    private void favourite(String id, String title) {
        BookTO book = new BookTO();
        book.setBookID(id);
        book.setTitle(title);
        book.setType("manga");
        book.setModuleType(BookTO.ShelfType.favorites);
        book.setLatestUpdatedChapter(id + "001");
        new FavoritesManagerImpl(app).insert(book);
    }

    /** Ends the service loop's two-minute wait at once (the loop goes on when its sleep is interrupted). */
    private static void wakeServiceLoop() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name and by the TIMED_WAITING state, so only a thread
            // sleeping in its wait is interrupted, not one busy with a check.
            if ("ServiceStartArguments".equals(t.getName()) && t.getState() == Thread.State.TIMED_WAITING) {
                t.interrupt();
            }
        }
    }

    /**
     * Reads the text of a TextView found below the inflated notification view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** With the app in the background, a favourite with chapters newer than the one read is announced; a tap opens the favourites. */
    @Test
    public void announcesFavouritesWithNewChapters() {
        // The service only checks from 9:00 to 21:59 local time: make it noon here.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the UTC hour, and %+d keeps its sign. At 03:00 UTC it gives
        // "GMT+9", and at 20:00 UTC it gives "GMT-8"; both make the local hour 12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        favourite("103", "Starfall Academy");
        favourite("101", "Iron Lantern");
        // Each favourite gets a read chapter, such as "103006" for book 103, for the service to
        // compare against.
        ReadBookChapterDao read = new ReadBookChapterDao(new MangaDatabase(app, null));
        read.recordChapter(app, "103", "103006", "manga");
        read.recordChapter(app, "101", "101006", "manga");

        // startCommand(0, 1) runs onStartCommand with no flags and a start id of 1.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each check wakes the loop before looking, so the test does not wait out the service's
        // sleep.
        assertTrue(waitUntil(() -> {
            wakeServiceLoop();
            return shadowOf(notifications).getNotification(1) != null;
        }));
        Notification shown = shadowOf(notifications).getNotification(1);
        // The notification's RemoteViews are applied into a FrameLayout parent to get real views
        // whose texts can be read.
        View content = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals("1 new chapters in your favorites", text(content, R.id.notification_content_title));
        // Only "Starfall Academy" is named, which matches the single new chapter counted in the
        // title.
        assertEquals("Starfall Academy", text(content, R.id.notification_content_text));
        // The shadow returns the intent saved in the PendingIntent, which is the one a tap would
        // start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(FavoritesActivity.class.getName(), tap.getComponent().getClassName());
        // Destroying the service ends its run for this test.
        service.destroy();
    }
}
