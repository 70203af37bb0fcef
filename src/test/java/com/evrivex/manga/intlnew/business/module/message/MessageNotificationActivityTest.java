/*
 * Drives the app end to end under Robolectric to check community message notifications. One test
 * signs up two accounts and has the second reply to the first's topic. It then logs back in as the
 * first and follows the reply from the unread dot, through the message list, into the thread, and
 * answers it. The other test checks the same screens with no session. Server requests go through
 * the app's own CommunityHandler, and await turns each callback request into a blocking call by
 * polling AppDriver.waitUntil until a result arrives.
 */
package com.evrivex.manga.intlnew.business.module.message;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivityTest.signUp;
import static com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.evrivex.manga.intlnew.AppDriver;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivity;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.notification.NotificationManager;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MessageNotificationActivityTest {
    /**
     * Application context shared by every request and intent in both tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Sends a request through the app's community API and returns the server's answer. */
    private static CommunityJsonTO await(java.util.function.Consumer<CommunityCallback> request) {
        // One-element array so the anonymous callback can hand its result back; a local captured
        // by an inner class must be effectively final, but its element can still be written.
        CommunityJsonTO[] answer = new CommunityJsonTO[1];
        request.accept(new CommunityCallback() {
            @Override
            public void onSuccess(CommunityJsonTO result) {
                answer[0] = result;
            }

            // Failures are dropped, so answer[0] stays null and the assertion below fails the test
            // instead of await returning null.
            @Override
            public void onFailure(Exception e) {
            }
        });
        // Blocks until onSuccess has run; if waitUntil returns false, the test fails here.
        assertTrue(waitUntil(() -> answer[0] != null));
        return answer[0];
    }

    /** Another user's reply to my topic lights the badge, is listed, opens with its thread and gets my answer. */
    @Test
    public void replyToMyTopicIsNotifiedOpenedAndAnswered() {
        // The first account owns the topic; its e-mail is kept so the test can log back in after
        // the second sign-up.
        String me = signUp();
        String topicId = await(c -> CommunityHandler.getInstance().postTopic(app, "Quiet topic", "Anyone here?", "en",
                "mangadis", null, null, null, null, c)).getTopicId();
        // The second sign-up switches the session to another user, who posts the reply; the reply
        // id is kept for the final check on the thread.
        signUp();
        String replyId = await(c -> CommunityHandler.getInstance().postReply(app, topicId, "Hello from a stranger", "en",
                null, null, null, c)).getReplyId();
        // pickStorage is called before logging in, as Accounts.loggedIn also does.
        AppDriver.pickStorage();
        UserApi.login(app, me, "secret12", null);
        // The login is asynchronous and has no callback, so the test waits until the cached
        // session carries the first account's e-mail.
        assertTrue(waitUntil(() -> me.equals(UserApi.getCachedUserSession(app).getEmail())));

        // the polling step finds the unread reply; the community screen shows the dot
        NotificationManager.getInstance().refreshUnreadStatus(app);
        CommunityActivity community = open(CommunityActivity.class, new Intent(app, CommunityActivity.class)
                .putExtra("communityGroupBy", "community"));
        // Unread status was refreshed before the screen opened, so the dot is checked at once,
        // without waiting.
        assertTrue(community.actionMessageDot.isShown());

        community.messageNotificationBar.performClick();
        // nextStarted gives the intent the bar's click started, so the list opens with whatever
        // extras the bar put in it.
        MessageNotificationActivity messages = open(MessageNotificationActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(messages, "Hello from a stranger") && shows(messages, "Quiet topic")));
        // Opening the list, and loading the reply into it, clears the unread flag.
        assertFalse(NotificationManager.getInstance().hasUnreadNotification(app));

        tapRow(messages.getWindow().getDecorView(), "Hello from a stranger");
        NewReplyActivity thread = open(NewReplyActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(thread, "Quiet topic") && shows(thread, "Hello from a stranger")));
        // The reply label is tapped first, as a user would, before the text is set and sent.
        thread.findViewById(R.id.tv_community_detail_reply).performClick();
        ((EditText) thread.findViewById(R.id.et_community_detail_reply)).setText("Welcome!");
        thread.findViewById(R.id.tv_community_detail_reply_btn).performClick();
        assertTrue(waitUntil(() -> shows(thread, "Welcome!")));
        CommunityJsonTO[] replies = new CommunityJsonTO[1];
        // Each attempt reloads page 1 of the topic's replies and keeps the latest answer in
        // replies[0]. The wait ends once the server lists two replies: the stranger's reply and
        // the answer.
        assertTrue(waitUntil(() -> (replies[0] = await(c -> CommunityHandler.getInstance().loadReplies(app, topicId, 1, c)))
                .getChild().size() == 2));
        // The answer is the second child, and its ait-reply id is the stranger's reply id, which
        // shows the answer was tied to the reply that was opened.
        assertEquals(replyId, replies[0].getChild().get(1).getAitReplyId());
    }

    /** Without a session there is no message icon, and the list refuses with the network prompt. */
    @Test
    public void withoutSessionNothingIsListed() {
        // Nothing logs in during this test.
        CommunityActivity community = open(CommunityActivity.class, new Intent(app, CommunityActivity.class)
                .putExtra("communityGroupBy", "community"));
        assertFalse(community.messageNotificationBar.isShown());
        // Opened without an intent of its own.
        MessageNotificationActivity messages = open(MessageNotificationActivity.class);
        assertTrue(waitUntil(() -> messages.findViewById(R.id.message_default_network_prompt_view).isShown()));
    }
}
