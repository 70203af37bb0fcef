/*
 * Drives the app's share panel from three screens under Robolectric and checks the text each panel
 * choice hands to the system: the home drawer's share item, a book's detail page and a comment's
 * detail page. Each test clicks a share icon, which shows the panel as the latest dialog. It then
 * calls shared, which picks one grid item and reads the next started intent. A chooser intent is
 * unwrapped to the ACTION_SEND inside it. The click must always come before shared, because shared
 * reads whatever dialog and intent are latest at that moment.
 */
package com.evrivex.manga.intlnew.custom.share;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.module.comment.activity.CommentDetailActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomSharePanelTest {

    /**
     * Matched with contains, so a scheme or other text around the link in the shared message still
     * passes.
     */
    private static final String LINK = "play.google.com/store/apps/details?id=com.evrivex.manga.intlnew";

    /** The drawer's share item opens the panel; Facebook, Twitter and Google+ each hand the app's link on. */
    @Test
    public void drawerShareHandsTheLinkOnForEachChoice() {
        MainActivity home = open(MainActivity.class);
        // Each pass clicks the share item again and then picks choice 0, 1 or 2, so shared finds a
        // panel that is showing and the link is checked once for each choice.
        for (int choice = 0; choice < 3; choice++) {
            home.findViewById(R.id.popUpMangaTubeShare).performClick();
            assertTrue(shared(choice).contains(LINK));
        }
    }

    @Test
    public void bookAndCommentShareTheirOwnContent() {
        Intent book = new Intent().putExtra(ExtraKeys.EXTRA_BOOK_ID, 103L).putExtra(ExtraKeys.EXTRA_TYPE, "manga");
        DetailActivity detail = open(DetailActivity.class, book);
        // The share icon is clicked only once the book's title is on screen, so that the shared
        // text can begin with it.
        assertTrue(waitUntil(() -> shows(detail, "Starfall Academy")));
        detail.findViewById(R.id.showShareIcon).performClick();
        assertTrue(shared(0).startsWith("I am reading Starfall Academy."));

        CommentJsonTO comment = new CommentJsonTO();
        comment.setCommentDetailId(1L);
        comment.setCommentDetail("Best magic system I have read in years.");
        Intent said = new Intent().putExtra("comment", comment).putExtra("commentBookName", "Starfall Academy");
        open(CommentDetailActivity.class, said).findViewById(R.id.showShareIcon).performClick();
        assertTrue(shared(2).contains("Best magic system"));
    }

    /** Picks a choice of the shown panel and returns the text it hands on. */
    private static String shared(int choice) {
        // The most recent dialog is taken to be the panel opened by the click just before.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        ((GridView) panel.findViewById(R.id.share_panel)).performItemClick(null, choice, choice);
        // performItemClick above passes the choice as both position and id, with a null view. The
        // next started activity intent is the share that this choice triggered.
        Intent sent = nextStarted();
        // Some choices wrap the send in a chooser, which holds the real intent in EXTRA_INTENT.
        // Both forms are accepted, and after unwrapping each must be ACTION_SEND.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
