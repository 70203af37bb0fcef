/*
 * Test helpers that drive the app in Robolectric as a user would. open picks storage first and
 * then runs a screen through its first layout. waitUntil alternates main-looper time with real
 * sleeps, so that network threads can post back. nextStarted and find read what the app did. Every
 * method is static, and nextStarted consumes the queue of started intents that the tests share.
 */
package com.evrivex.manga.intlnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user would: opens screens, lets the main looper and the network run, reads the screen. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper, with real time passing for background requests, until the condition holds (at most 15 s). */
    public static boolean waitUntil(BooleanSupplier condition) {
        // 300 rounds of 50 ms sleep make the 15 s limit in real time, while the looper is moved on
        // 50 ms per round as well.
        for (int i = 0; i < 300; i++) {
            // Advances the main looper's clock 50 ms and runs what falls due, so posted and
            // delayed callbacks run, including results that background requests posted back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked after idling, so a result posted to the main thread in this round counts.
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Background threads do not follow the looper clock, so real time has to pass for
                // a request to finish.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Returns false instead of throwing, so the caller's assertTrue fails and the test does
        // not hang.
        return false;
    }

    /**
     * Opens a screen with the intent its caller builds, through create, start, resume and the first layout.
     * The storage is the one the splash screen picks, so that a test that starts past it writes there too.
     */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Runs before the screen is built, because create may already read the storage path.
        pickStorage();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks the storage the splash screen picks on a first start, where the app keeps its files. */
    public static void pickStorage() {
        BaseApplication app = BaseApplication.getInstance();
        // Writes only when no storage is stored yet, so a path set earlier in the test is kept.
        if (app.getStoredValue().isEmpty()) {
            SharedPrefs.putDefaultPreference(app, AppConfig.currentStorageKey, app.getDefaultStoragePath());
        }
    }

    public static <T extends Activity> T open(Class<T> screen) {
        // A bare intent naming the screen, with no extras.
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next screen the app asked Android to start, or null. */
    public static Intent nextStarted() {
        // Removes the intent it returns from the queue, so each call yields the next one and a
        // second call never sees the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Whether a shown view of the screen holds a text containing the given one. */
    public static boolean shows(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text) != null;
    }

    /** The shown text view whose text contains the given one, or null. */
    public static TextView find(View view, String text) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return null;
        }
        // Matches a substring and returns the first hit in depth-first, child-index order.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
