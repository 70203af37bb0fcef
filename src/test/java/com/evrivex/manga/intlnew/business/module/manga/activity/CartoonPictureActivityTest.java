/*
 * Tests the manga reader, CartoonPictureActivity. Each test builds the reader's intent by tapping
 * a chapter row on the book page (chapterIntent), opens the reader with that intent and waits
 * until a page image holds a picture. The tests cover paging in both read modes, moving between
 * chapters, the recent and read-chapter records, dropping a late answer, and bullets (danmu) with
 * their colour, server storage and settings switch. writeBullet and colour drive and read the
 * bullet views; showsPicture searches a view tree for a loaded page image. The @Before step picks
 * storage first, because the reader keeps pages and bullets there.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import static com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivityTest.signUp;
import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivex.manga.intlnew.AppDriver;
import com.evrivex.manga.intlnew.AppTestRunner;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.recent.manager.RecentManager;

import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.RadioButton;

import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import android.widget.CheckBox;

import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.setting.activity.SettingActivity;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;

import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;

import master.flame.danmaku.ui.widget.DanmakuView;
import uk.co.senab.photoview.PhotoView;

/**
 * Runs on the app's own test runner, like the community tests.
 */
@RunWith(AppTestRunner.class)
public class CartoonPictureActivityTest {

    /** The storage the splash screen picks, where the reader keeps pages and bullets. */
    @Before
    public void pickStorage() {
        AppDriver.pickStorage();
    }

    /** The reader's intent as the book page builds it when its chapter row is tapped. */
    static Intent chapterIntent(long book, String chapter) {
        // The intent is taken from the chapter row tap on the book page, so it carries the same
        // extras the app builds. Several tests open it more than once.
        DetailActivity detail = DetailActivityTest.openChapters(book, "manga");
        assertTrue(waitUntil(() -> shows(detail, chapter)));
        DetailActivityTest.clickRow(find(detail.getWindow().getDecorView(), chapter));
        return nextStarted();
    }

    /** Whether a shown page image under the view holds a picture. */
    static boolean showsPicture(View view) {
        // A PhotoView counts only when it is shown and its drawable has a positive intrinsic
        // width. A drawable with no intrinsic size reports -1 or 0 and does not count.
        if (view instanceof PhotoView) {
            return view.isShown() && ((PhotoView) view).getDrawable() != null
                    && ((PhotoView) view).getDrawable().getIntrinsicWidth() > 0;
        }
        // Searches the children depth first and stops at the first match. Any view that is neither
        // a PhotoView nor a group gives false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsPicture(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The chapter's pages come from the server, in pages and in scrolling; next and previous chapters follow; the reading is recorded. */
    @Test
    public void readerShowsPagesMovesOnAndRecordsReading() {
        CartoonPictureActivity reader = open(CartoonPictureActivity.class, chapterIntent(103, "Ch.2"));
        View pager = reader.findViewById(R.id.cartoonViewPager);
        assertTrue(waitUntil(() -> showsPicture(pager)));
        TextView pageInfo = reader.findViewById(R.id.currentPageInfo);
        // The page label has the form "chapter <name>  <page>/<count>", with two spaces; Ch.2 of
        // book 103 is expected to have 7 pages.
        assertEquals("chapter Ch.2  1/7", pageInfo.getText().toString());

        // The forward button moves to the next chapter, Ch.3, and restarts at page 1.
        reader.findViewById(R.id.cartoonForwrdPage).performClick();
        assertTrue(waitUntil(() -> pageInfo.getText().toString().contains("Ch.3  1/7") && showsPicture(pager)));
        // The read-mode button switches from the pager to the scrolling list, which must then show
        // a picture of its own.
        reader.findViewById(R.id.cartoonReadMode).performClick();
        View list = reader.findViewById(R.id.cartoonListView);
        assertTrue(waitUntil(() -> showsPicture(list)));
        reader.findViewById(R.id.cartoonPrePage).performClick();
        assertTrue(waitUntil(() -> pageInfo.getText().toString().contains("Ch.2  1/7") && showsPicture(list)));

        // The reader went Ch.2, Ch.3, Ch.2, so the recent record must follow the last chapter
        // opened.
        assertEquals("103002", new RecentManager(reader).getRecentByBookId("manga", "103").getChapterID());
        // Ch.2 was opened twice and Ch.3 once, and exactly two rows are expected, so reopening a
        // chapter adds no second row.
        assertEquals(2, new ReadBookChapterDao(new MangaDatabase(reader, null)).findChapters("103", "manga").size());
    }

    /** An answer for a chapter that the user has left before it came is dropped: the chapter moved to keeps its own pages. */
    @Test
    public void lateAnswerForALeftChapterIsDropped() throws Exception {
        Intent intent = chapterIntent(103, "Ch.2");
        List<String> pages = new ArrayList<String>();
        // Writes two 4 by 4 PNG files; try-with-resources closes each stream before its path is
        // used.
        for (int i = 0; i < 2; i++) {
            File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(page)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pages.add(page.getPath());
        }
        // Ch.2 is downloaded: its two pages are on the device
        JsonTO book = (JsonTO) intent.getSerializableExtra(ExtraKeys.EXTRA_JSON_TO);
        // The chapter at EXTRA_POSITION (0 when absent) gets the local paths as its content. The
        // book is then put back into the intent, so the reader gets the changed object whatever
        // getSerializableExtra returned.
        book.getChild().get(intent.getIntExtra(ExtraKeys.EXTRA_POSITION, 0)).setMangaContent(pages);
        CartoonPictureActivity reader = open(CartoonPictureActivity.class, intent.putExtra(ExtraKeys.EXTRA_JSON_TO, book));
        TextView pageInfo = reader.findViewById(R.id.currentPageInfo);
        // "1/2" shows that the reader uses the two local pages and does not fetch the chapter.
        assertEquals("chapter Ch.2  1/2", pageInfo.getText().toString());

        // back to Ch.1, whose pages are asked of the server, and forward to Ch.2 again before they come
        reader.findViewById(R.id.cartoonPrePage).performClick();
        // The forward tap comes right after the back tap, before Ch.1's answer can arrive.
        reader.findViewById(R.id.cartoonForwrdPage).performClick();
        long answered = System.currentTimeMillis() + 2000;
        // The result is ignored: the wait only lets two seconds pass, giving the Ch.1 answer time
        // to come back.
        waitUntil(() -> System.currentTimeMillis() > answered);
        // The label still shows Ch.2 with its 2 pages, so the late Ch.1 answer replaced nothing.
        assertEquals("chapter Ch.2  1/2", pageInfo.getText().toString());
    }

    private static int colour(TextView bullets, String text) {
        int at = bullets.getText().toString().indexOf(text);
        // Takes the first foreground colour span overlapping the text. If the text or such a span
        // is missing, the index [0] throws and the test fails.
        return ((Spanned) bullets.getText()).getSpans(at, at + text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /** Writes a bullet on the page shown, in the colour of the given button, as the user does. */
    private static void writeBullet(CartoonPictureActivity reader, String text, int colour) {
        // The bars are shown first so that the write button can be clicked.
        reader.showTopAndBottomBar();
        reader.findViewById(R.id.cartoonDanmuWrite).performClick();
        // The condition is always true. The call only gives the click a chance to show the dialog
        // fragment before it is looked up by the tag "danmu".
        waitUntil(() -> true);
        android.app.Dialog dialog = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("danmu")).getDialog();
        ((TextView) dialog.findViewById(R.id.et_danmu_edit_content)).setText(text);
        ((RadioButton) dialog.findViewById(colour)).setChecked(true);
        dialog.findViewById(R.id.tv_danmu_edit_confirm).performClick();
    }

    /** The page's bullets show opaque; a signed-in user's bullet with its colour is shown and kept by the server for the next reader. */
    @Test
    public void bulletIsShownAndFetchedForThePage() {
        // Writing a bullet needs a signed-in user, so an account is created first.
        signUp();
        Intent chapter = chapterIntent(102, "Ch.1");
        CartoonPictureActivity reader = open(CartoonPictureActivity.class, chapter);
        TextView bullets = reader.findViewById(R.id.cartoonDanmaku);
        assertTrue(waitUntil(() -> bullets.getText().toString().equals("Here we go!")));
        // The first bullet's span must carry the full alpha byte, FF.
        assertEquals(0xFFFFFFFF, colour(bullets, "Here we go!"));
        // The text has spaces around it, and the next check expects it trimmed to "Nice cats" on a
        // new line after the earlier bullet.
        writeBullet(reader, " Nice cats ", R.id.ccrb_danmu_edit_color_choose_2);
        assertTrue(waitUntil(() -> bullets.getText().toString().equals("Here we go!\nNice cats")));
        // The bullet must take the colour of the second colour button chosen in the dialog.
        assertEquals(0xFFE53935, colour(bullets, "Nice cats"));

        // With the bullet cache cleared, the second reader must fetch the new bullet from the
        // server.
        DanmuManager.getInstance().clearBulletCache();
        CartoonPictureActivity next = open(CartoonPictureActivity.class, chapter);
        TextView fetched = next.findViewById(R.id.cartoonDanmaku);
        assertTrue(waitUntil(() -> fetched.getText().toString().contains("Nice cats")));
    }

    /** A signed-in user's reading of a favourite book reaches the server's reading record. */
    @Test
    public void signedInReadingOfAFavouriteReachesTheServer() {
        signUp();
        DetailActivity detail = open(DetailActivity.class, DetailActivityTest.bookIntent(101, "manga"));
        // Waiting for the author's name ensures the book page has loaded before the favourite
        // button is tapped.
        assertTrue(waitUntil(() -> shows(detail, "Kei Aoyama")));
        // The book is made a favourite before reading, which the test's description requires for
        // the record to reach the server.
        detail.favoritesUnIcon.performClick();
        CartoonPictureActivity reader = open(CartoonPictureActivity.class, chapterIntent(101, "Ch.2"));
        assertTrue(waitUntil(() -> showsPicture(reader.findViewById(R.id.cartoonViewPager))));
        LoginParam me = UserApi.getCachedUserSession(reader);
        // The request body is built by hand from the cached session's e-mail and token.
        String account = "{\"email\":\"" + me.getEmail() + "\",\"token\":\"" + me.getToken() + "\"}";
        // The server's reading record is posted for repeatedly until it lists the chapter read.
        assertTrue(waitUntil(() -> HttpJson.postJson(
                "http://api.reader.example/usermanagerapi/usermanager/readrecord/getByEmail", account).contains("\"101002\"")));
    }

    /** There is no chapter before the first one; a chapter without pages shows the failure prompt, whose refresh asks again. */
    @Test
    public void firstChapterAndAChapterWithoutPages() {
        Intent first = chapterIntent(104, "Ch.1");
        CartoonPictureActivity reader = open(CartoonPictureActivity.class, first);
        assertTrue(waitUntil(() -> showsPicture(reader.findViewById(R.id.cartoonViewPager))));
        // The back button on the first chapter gives only a toast; the toast's text is read from
        // its custom view's textToast field.
        reader.findViewById(R.id.cartoonPrePage).performClick();
        assertEquals("This is the first chapter.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString());

        // The same intent is reopened with a chapter id for which the test expects no pages.
        first.putExtra(ExtraKeys.EXTRA_ID, 104099L);
        CartoonPictureActivity missing = open(CartoonPictureActivity.class, first);
        View prompt = missing.findViewById(R.id.default_network_prompt_view);
        assertTrue(waitUntil(prompt::isShown));
        missing.findViewById(R.id.default_network_prompt_refresh_btn).performClick();
        // Because of &&, the prompt must first be hidden right after the refresh tap, and then
        // shown again once the new request fails.
        assertTrue(!prompt.isShown() && waitUntil(prompt::isShown));
    }

    /** A bullet of a user not signed in is neither shown nor sent; with bullets turned off in the settings none are shown. */
    @Test
    public void bulletsNeedASignedInUserAndTheSettingOn() {
        Intent chapter = chapterIntent(105, "Ch.1");
        CartoonPictureActivity reader = open(CartoonPictureActivity.class, chapter);
        TextView bullets = reader.findViewById(R.id.cartoonDanmaku);
        // Bullet playback must have started, with the count shown and the danmaku time above 0,
        // before a bullet is written.
        assertTrue(waitUntil(() -> reader.findViewById(R.id.cartoonDanmuCount).isShown() && ((DanmakuView) bullets).getCurrentTime() > 0));
        writeBullet(reader, "Anonymous", R.id.ccrb_danmu_edit_color_choose_1);
        // The result is ignored; the wait only gives a bullet time to appear if one were added.
        waitUntil(() -> bullets.length() > 0);
        assertEquals("", bullets.getText().toString());
        // The server's bullet list for this chapter page must still have an empty child array, so
        // nothing was sent.
        assertTrue(HttpJson.getText("https://cdn.example/usermanagerapi/usermanager/bullet/getBullet/manga/105/105001/0")
                .contains("\"child\":[]"));

        SettingActivity settings = open(SettingActivity.class);
        ((CheckBox) settings.findViewById(R.id.settingDanmuCheck)).setChecked(false);
        CartoonPictureActivity off = open(CartoonPictureActivity.class, chapter);
        assertTrue(waitUntil(() -> showsPicture(off.findViewById(R.id.cartoonViewPager))));
        // With bullets off, the write button is GONE, not merely hidden.
        assertEquals(View.GONE, off.findViewById(R.id.cartoonDanmuWrite).getVisibility());
    }
}
