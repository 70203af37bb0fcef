/*
 * Covers a book's comment list and a comment's detail screen, checked against the server data, the
 * local like storage and the sign-in state that the community tests' signUp leaves behind. Screens
 * are opened by hand: a tap records an intent, openNext checks its target and opens it, and
 * returnResult hands a finished screen's result back to its caller, so the caller can refresh.
 * Like and reply counts are read from list rows, found by climbing up from a visible text. The
 * server's state is checked by fetching its comment list over HTTP after the screen acts.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivityTest;
import com.evrivex.manga.intlnew.AppDriver;
import com.evrivex.manga.intlnew.AppTestRunner;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.comment.activity.CommentDetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.fragment.MyDialogActivity;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A book's comments, new and hot, a comment's detail with replies and likes, writing, replying and liking. */
@RunWith(AppTestRunner.class)
public class DetailCommentActivityTest {

    /** The storage the splash screen picks, where the comment likes are kept. */
    @Before
    public void pickStorage() {
        // Runs before every test, so the storage exists before any screen reads or writes likes.
        AppDriver.pickStorage();
    }

    /** The comment screen as the book page's comments tab opens it, once its list is loaded. */
    static DetailCommentActivity openComments(long book) {
        // The comment screen is reached through the book page's comments tab, and the intent that
        // tab starts is then opened by hand.
        DetailActivity detail = open(DetailActivity.class, DetailActivityTest.bookIntent(book, "manga"));
        assertTrue(waitUntil(() -> shows(detail, "Summary")));
        detail.findViewById(R.id.detailTopMenuComments).performClick();
        DetailCommentActivity comments = open(DetailCommentActivity.class, nextStarted());
        // The first fragment's view holds the list and its loading indicator; once the indicator
        // is hidden, the first page has arrived.
        View list = comments.getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(waitUntil(() -> !list.findViewById(R.id.appLoadingProgressBar).isShown()));
        return comments;
    }

    /** The list row showing the text. */
    static View row(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        // Climbs from the text until it reaches a view that contains the like icon, which marks
        // the whole row.
        while (v.findViewById(R.id.detailCommentPraiseNoemaliv) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The like or reply count the row shows. */
    static String count(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast. */
    static String toast() {
        // Assumes a toast has been shown and uses the app's own toast layout; unlike
        // MangaActivityTest.toast, it has no null case.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString();
    }

    /** Opens the screen the last tap started, as Android does. */
    static <T extends Activity> T openNext(Class<T> screen) {
        Intent intent = nextStarted();
        // Fails if the last started intent targets a different screen, before anything is opened.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Hands the closed screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity closed) {
        // The closed screen must have finished; receiveResult then delivers its result code and
        // data to the caller as Android would.
        assertTrue(closed.isFinishing());
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    /** Newest and hot comments from the server; a comment opens its detail with its replies and likers. */
    @Test
    public void newAndHotCommentsAndACommentsDetail() {
        DetailCommentActivity comments = openComments(103);
        // The hot comment is already on screen before the hot tab is chosen; after the tab it
        // shows its like count of 1.
        assertTrue(shows(comments, "The dorm duel chapter") && shows(comments, "Best magic system"));
        comments.findViewById(R.id.detailTopMenuHot).performClick();
        assertTrue(waitUntil(() -> shows(comments, "Best magic system")));
        assertEquals("1", count(row(comments, "Best magic system"), R.id.detailCommentPraiseNoemaltv));

        find(comments.getWindow().getDecorView(), "Best magic system").performClick();
        CommentDetailActivity detail = openNext(CommentDetailActivity.class);
        assertTrue(waitUntil(() -> shows(detail, "Agreed!") && shows(detail, "1 replies")));
        assertTrue(shows(detail, "Starfall Academy >") && shows(detail, "Hana"));
        // The likers strip gets one child view per liker and fills separately from the replies, so
        // it has its own wait.
        assertTrue(waitUntil(() -> ((ViewGroup) detail.findViewById(R.id.ll_comment_detail_main_praise)).getChildCount() == 1));
        detail.findViewById(R.id.showShareIcon).performClick();
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Share Comment") != null);
        find(detail.getWindow().getDecorView(), "Hana").performClick();
        // Tapping a replier's name starts a screen that receives that user's email as the email
        // extra.
        assertEquals("hana@reader.example", nextStarted().getStringExtra("email"));
    }

    /** A signed-in user comments, and replies to and likes the comment in its detail; the list takes the new counts. */
    @Test
    public void signedInUserCommentsRepliesAndLikes() {
        // signUp leaves a signed-in user, which writing, replying and liking require; without it
        // these start the login screen, as the signed-out test shows.
        CommunityActivityTest.signUp();
        DetailCommentActivity comments = openComments(104);
        comments.findViewById(R.id.detailCommentEdit).performClick();
        MyDialogActivity write = openNext(MyDialogActivity.class);
        ((TextView) write.findViewById(R.id.detailCommentDialogEditText)).setText("A fine serve.");
        write.findViewById(R.id.detailCommentPostHttp).performClick();
        // Posting is asynchronous. The dialog finishes once the post goes through, and its result
        // must be returned before the list shows the new comment.
        assertTrue(waitUntil(write::isFinishing));
        returnResult(comments, write);
        assertTrue(waitUntil(() -> shows(comments, "A fine serve.")));
        assertEquals("Comment posted.", toast());

        find(comments.getWindow().getDecorView(), "A fine serve.").performClick();
        CommentDetailActivity detail = openNext(CommentDetailActivity.class);
        // One like and one reply are made on the detail screen. Going back returns a result, so
        // the list row can show 1 for both counts.
        detail.findViewById(R.id.iv_comment_detail_main_praise).performClick();
        detail.findViewById(R.id.tv_comment_detail_reply).performClick();
        ((TextView) detail.findViewById(R.id.et_comment_detail_reply)).setText("Thanks!");
        detail.findViewById(R.id.tv_comment_detail_reply_btn).performClick();
        assertTrue(waitUntil(() -> shows(detail, "Thanks!") && shows(detail, "1 replies")));
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.ll_comment_detail_main_praise)).getChildCount());
        detail.findViewById(R.id.showBack).performClick();
        returnResult(comments, detail);
        assertTrue(waitUntil(() -> count(row(comments, "A fine serve."), R.id.detailCommentPraiseNoemaltv).equals("1")
                && count(row(comments, "A fine serve."), R.id.detailCommentCommenttv).equals("1")));
        // The server's own list must report one like and one reply for the new comment, so both
        // were sent and not only counted on screen.
        assertTrue(waitUntil(() -> HttpJson.getText("http://ucdn.comics.example/usermanagerapi/usermanager/comment/getComment"
                + "?bookName=Second+Serve&language=en").contains("\"likeCount\":1,\"replyCount\":1")));
    }

    /** A like in the list counts once: the count goes up at once and the server keeps it. */
    @Test
    public void aLikeInTheListCountsOnce() {
        CommunityActivityTest.signUp();
        DetailCommentActivity comments = openComments(102);
        View cosy = row(comments, "So cosy.");
        cosy.findViewById(R.id.detailCommentPraiseNoemaliv).performClick();
        // The second click on the same icon adds nothing: the row still reads 1 and the server
        // records one like.
        cosy.findViewById(R.id.detailCommentPraiseNoemaliv).performClick();
        assertEquals("1", count(cosy, R.id.detailCommentPraiseNoemaltv));
        assertTrue(waitUntil(() -> HttpJson.getText("http://ucdn.comics.example/usermanagerapi/usermanager/comment/getComment"
                + "?bookName=Tea+for+Two+Cats&language=en").contains("\"likeCount\":1")));
    }

    /** A user not signed in who replies, likes or writes is sent to log in; signed in there, the user writes. */
    @Test
    public void userNotSignedInIsSentToLogIn() {
        DetailCommentActivity comments = openComments(103);
        find(comments.getWindow().getDecorView(), "Best magic system").performClick();
        CommentDetailActivity detail = openNext(CommentDetailActivity.class);
        detail.findViewById(R.id.tv_comment_detail_reply).performClick();
        // Each action by a signed-out user starts LoginActivity instead of acting. nextStarted
        // consumes each intent, so the next check sees only the next one.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        detail.findViewById(R.id.iv_comment_detail_main_praise).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        row(comments, "Best magic system").findViewById(R.id.detailCommentPraiseNoemaliv).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        comments.findViewById(R.id.detailCommentEdit).performClick();
        LoginActivity login = openNext(LoginActivity.class);
        // Signing up while the login screen is open, then finishing it and returning its result,
        // lets the comment screen see the new sign-in; the next write tap opens the dialog.
        CommunityActivityTest.signUp();
        login.finish();
        returnResult(comments, login);
        comments.findViewById(R.id.detailCommentEdit).performClick();
        assertEquals(MyDialogActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A blank comment or reply is refused with a prompt, and nothing is sent. */
    @Test
    public void blankCommentAndReplyAreRefused() {
        CommunityActivityTest.signUp();
        DetailCommentActivity comments = openComments(103);
        comments.findViewById(R.id.detailCommentEdit).performClick();
        MyDialogActivity write = openNext(MyDialogActivity.class);
        ((TextView) write.findViewById(R.id.detailCommentDialogEditText)).setText("   ");
        write.findViewById(R.id.detailCommentPostHttp).performClick();
        assertEquals("Please write something first.", toast());
        assertFalse(write.isFinishing());

        find(comments.getWindow().getDecorView(), "Best magic system").performClick();
        CommentDetailActivity detail = openNext(CommentDetailActivity.class);
        detail.findViewById(R.id.tv_comment_detail_reply).performClick();
        TextView reply = detail.findViewById(R.id.et_comment_detail_reply);
        reply.setText("  ");
        detail.findViewById(R.id.tv_comment_detail_reply_btn).performClick();
        assertEquals("Please write something first.", toast());
        // A refused reply also clears the reply box to empty.
        assertEquals("", reply.getText().toString());
    }
}
