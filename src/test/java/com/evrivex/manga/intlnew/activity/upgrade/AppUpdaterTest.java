/*
 * Fakes an older installed version, opens home as if coming from the splash screen, and waits for
 * the update dialog from the server. It then accepts the offer and checks that a view intent for a
 * package archive is started on a saved file that begins with the zip signature.
 */
package com.evrivex.manga.intlnew.activity.upgrade;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    /** Coming from the splash screen with an older version installed, the update is offered and the download is saved and handed to the installer. */
    @Test
    public void olderInstalledVersionIsOfferedAndDownloadIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lowers the version name the package manager reports, so the server's version counts as
        // newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        // The extra marks an arrival from the splash screen, which this test relies on for the
        // check to run.
        open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("isSplashActivityIn", true));
        // The check waits on a network reply, so the dialog appears only after some looper and
        // real time.
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog offer = ShadowDialog.getLatestDialog();
        // Title and release text both have to be in the dialog's own window, not in the activity.
        assertNotNull(find(offer.getWindow().getDecorView(), app.getString(R.string.software_update)));
        assertNotNull(find(offer.getWindow().getDecorView(), "Bullet comments over manga pages."));

        // Accepting starts the download in the background.
        offer.findViewById(R.id.alertDialogYes).performClick();
        Intent[] install = new Intent[1];
        // Requires ACTION_VIEW, so any other intent started meanwhile is consumed and skipped.
        assertTrue(waitUntil(() -> (install[0] = nextStarted()) != null && Intent.ACTION_VIEW.equals(install[0].getAction())));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The intent's data is a file path, read straight from disk.
        byte[] saved = Files.readAllBytes(new File(install[0].getData().getPath()).toPath());
        // An APK is a zip archive, and zip files begin with the bytes 'P' 'K', so this shows a
        // real archive was saved rather than an error page.
        assertEquals('P', saved[0]);
        assertEquals('K', saved[1]);
    }
}
