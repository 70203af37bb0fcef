/*
 * Drives topic writing. The list's write icon starts the writer, which picks a group from a popup,
 * adds a device picture through the album screens and adds a video link through a dialog; it then
 * posts and hands its result back to the list. The device's picture store is replaced by the
 * Pictures provider, which serves a single album entry pointing at a copied file. topWindow and
 * toast read dialogs, popups and toasts as a user sees them and are shared with
 * CommunityActivityTest. Refusals of empty text, bad links and quick reposts are checked in a
 * separate test.
 */
package com.evrivex.manga.intlnew.business.module.community.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivityTest.signUp;
import static com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.community.adapter.PictureAdapter;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CommunityWriteActivityTest {

    /** The device's picture store: one album holding the given picture. */
    public static final class Pictures extends ContentProvider {
        /**
         * The file path served in the DATA column. It must be set before the provider is queried,
         * and because it is static it is shared by every instance.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the requested projection, so any column set the caller asks for
            // works; URIs whose path has no "/media" get an empty cursor.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPath().contains("/media")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // The DATA column carries the picture's path and the bucket name is "Camera";
                    // every other requested column, such as an id, reads "1".
                    row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? path
                            : projection[i].equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera" : "1";
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are answered; type lookup, insert, delete and update return null or
            // zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The topmost window the screen shows (a dialog or popup), as a user sees it. */
    public static View topWindow(Activity screen) {
        // Robolectric's window manager keeps added views in order, so the last one is the most
        // recently shown window; with no views, get(-1) throws.
        java.util.List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(screen.getSystemService(Activity.WINDOW_SERVICE)))
                .getViews();
        return views.get(views.size() - 1);
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    static String toast() {
        // The app's toasts carry a custom view, so the text is read from its textToast view; at
        // least one toast must have been shown.
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString();
    }

    private static CommunityActivity community() {
        // Same extra as in CommunityActivityTest: it opens the full topic list directly.
        return open(CommunityActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("communityGroupBy", "community"));
    }

    /** A topic with a group and a picture from the device, uploaded while writing, is posted and then listed. */
    @Test
    public void postTopicWithPictureAndVideo() throws Exception {
        signUp();
        // External storage must be mounted for the file copy to work and for the album screens to
        // see the picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/cat.png");
        picture.getParentFile().mkdirs();
        // Files.copy fails if the target file already exists.
        Files.copy(Paths.get("stubs/server/data/img/page1.png"), picture.toPath());
        Pictures.path = picture.getPath();
        // Registering under the "media" authority routes the app's MediaStore queries to Pictures.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Pictures.class));

        CommunityActivity community = community();
        assertTrue(waitUntil(() -> shows(community, "Starfall Academy chapter 8")));
        community.findViewById(R.id.showEmail).performClick();
        Intent writeIntent = nextStarted();
        // Built through a controller rather than open, so that its lifecycle can be driven by hand
        // after the album screens close.
        ActivityController<CommunityWriteActivity> controller = Robolectric.buildActivity(CommunityWriteActivity.class,
                writeIntent).setup();
        CommunityWriteActivity write = controller.get();
        ((EditText) write.findViewById(R.id.et_bbs_messagetitle)).setText("Cat pictures wanted");
        ((EditText) write.findViewById(R.id.et_bbs_messagecontext)).setText("Here is my cat.");
        write.findViewById(R.id.community_group_all_one).performClick();
        // The group picker is a popup, polled until it lists the group.
        assertTrue(waitUntil(() -> find(topWindow(write), "Bugs and Advice") != null));
        tapRow(topWindow(write), "Bugs and Advice");
        assertEquals("Bugs and Advice", ((android.widget.Button) write.findViewById(R.id.community_group_all_one)).getText());

        // a picture: the add cell, the album list, the album, the picture, done
        write.findViewById(R.id.btn_photochose).performClick();
        // Before any picture is picked, the grid holds a single cell, the add cell.
        assertTrue(waitUntil(() -> ((GridView) write.findViewById(R.id.gv_photoshow)).getChildCount() == 1));
        ((ViewGroup) ((GridView) write.findViewById(R.id.gv_photoshow)).getChildAt(0)).findViewById(R.id.bbs_pictures_show)
                .performClick();
        find(topWindow(write), "Choose from gallery").performClick();
        PictrueListActivity albums = open(PictrueListActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(albums, "Camera")));
        tapRow(albums.getWindow().getDecorView(), "Camera");
        // The album screen is started by the album list, so its intent is taken from that
        // activity's shadow.
        PictrueDetailShowActivity album = open(PictrueDetailShowActivity.class, shadowOf(albums).getNextStartedActivity());
        ((ViewGroup) ((GridView) album.findViewById(R.id.gridview)).getChildAt(0)).findViewById(R.id.image).performClick();
        album.findViewById(R.id.bbs_pictruedetail_ok).performClick();
        // Replays the return to the writer so that its restart and resume callbacks run; the grid
        // then shows two cells, the picked picture and the add cell.
        controller.pause().stop().restart().start().resume();
        assertTrue(waitUntil(() -> write.findViewById(R.id.bbs_writes_choosepictrue).isShown()
                && ((GridView) write.findViewById(R.id.gv_photoshow)).getChildCount() == 2));
        // uploaded while writing
        PictureAdapter pictures = (PictureAdapter) ((GridView) write.findViewById(R.id.gv_photoshow)).getAdapter();
        // The first picture is marked checked once its upload, begun while still writing, is done.
        assertTrue(waitUntil(() -> pictures.getPictures().get(0).isChecked()));
        // a video link, looked up for its length
        write.findViewById(R.id.btn_video).performClick();
        View video = topWindow(write);
        ((EditText) video.findViewById(R.id.community_pastelink)).setText("https://www.youtube.com/watch?v=Xk3pT9LmN2b");
        video.findViewById(R.id.community_btn_add_link).performClick();
        // Adding the link starts a look-up, and the length field is filled in only when that
        // look-up returns.
        assertTrue(waitUntil(() -> "12:4".contentEquals(((android.widget.TextView) write.findViewById(R.id.community_video_time)).getText())));

        write.findViewById(R.id.bbscommuntiyPostHttp).performClick();
        assertTrue(waitUntil(write::isFinishing));
        // The writer finishes with result code 1003, and that code together with the writer's
        // result intent is handed to the list, as a returned activity result would be.
        assertEquals(1003, shadowOf(write).getResultCode());
        shadowOf(community).receiveResult(writeIntent, 1003, shadowOf(write).getResultIntent());
        assertTrue(waitUntil(() -> shows(community, "Cat pictures wanted") && shows(community, "Here is my cat.")));
        View row = find(community.getWindow().getDecorView(), "Cat pictures wanted");
        // Climbs from the title up to the row holding the image strip; that row must show one
        // picture and the chosen group.
        while (row.findViewById(R.id.ll_user_home_community_imgs) == null) {
            row = (View) row.getParent();
        }
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.ll_user_home_community_imgs)).getChildCount());
        assertEquals("Bugs and Advice", ((android.widget.TextView) row.findViewById(R.id.community_groupBy)).getText());
    }

    /** Writing needs a session: without one the write icon opens the login screen. */
    @Test
    public void writingWithoutSessionAsksToLogIn() {
        CommunityActivity community = community();
        community.findViewById(R.id.showEmail).performClick();
        // Without signUp there is no cached session, so the write icon starts LoginActivity
        // instead of the writer.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The text is required (a title alone is refused with a toast), a video link needs an id, and posts are 3 minutes apart. */
    @Test
    public void emptyTextAndQuickSecondPostAreRefused() {
        signUp();
        CommunityWriteActivity write = open(CommunityWriteActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommunityWriteActivity.class).putExtra("communityGroupBy", "community").putExtra("language", "en"));
        ((EditText) write.findViewById(R.id.et_bbs_messagetitle)).setText("Only a title");
        write.findViewById(R.id.bbscommuntiyPostHttp).performClick();
        // With a title but no text, posting is refused with the CommentNoEdit toast.
        assertEquals(write.getString(R.string.CommentNoEdit), toast());

        ((EditText) write.findViewById(R.id.et_bbs_messagecontext)).setText("   ");
        write.findViewById(R.id.bbscommuntiyPostHttp).performClick();
        // Text made only of spaces counts as empty.
        assertEquals(write.getString(R.string.CommentNoEdit), toast());

        // a video link without a video id is refused before any look-up
        write.findViewById(R.id.btn_video).performClick();
        View dialog = topWindow(write);
        ((EditText) dialog.findViewById(R.id.community_pastelink)).setText("https://www.youtube.com/watch?v=");
        dialog.findViewById(R.id.community_btn_add_link).performClick();
        // The error text shows inside the dialog itself, not as a toast.
        assertTrue(find(dialog, write.getString(R.string.wronglink)) != null);
        dialog.findViewById(R.id.community_btn_cancel_link).performClick();

        // Recording a post at the current time puts the next attempt inside the three-minute gap.
        SharedPrefs.putDefaultPreference(write, PrefKeys.KEY_COMMUNITY_POST_TIME, System.currentTimeMillis());
        ((EditText) write.findViewById(R.id.et_bbs_messagecontext)).setText("Some text");
        write.findViewById(R.id.bbscommuntiyPostHttp).performClick();
        assertEquals(write.getString(R.string.post_delay), toast());
        // A refused post leaves the writer open.
        assertFalse(write.isFinishing());
    }
}
