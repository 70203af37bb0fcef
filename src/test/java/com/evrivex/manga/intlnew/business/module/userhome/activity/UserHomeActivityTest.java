/*
 * Robolectric tests that drive the user home screen through the AppDriver helpers. Each test opens
 * an activity and polls with waitUntil until the expected text shows, then clicks a view. It picks
 * up the activity that click started with nextStarted. Accounts come from signUp: its result is
 * passed as the email extra, and only its first nine characters are looked for on screen.
 */
package com.evrivex.manga.intlnew.business.module.userhome.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivityTest.signUp;
import static com.evrivex.manga.intlnew.business.module.community.activity.CommunityWriteActivityTest.topWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivex.manga.intlnew.AppTestRunner;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivity;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class UserHomeActivityTest {
    /**
     * Application context that every test uses to build its launch intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the follower count as displayed text, so callers compare strings such as "3" rather
     * than numbers.
     */
    private static String followers(UserHomeActivity home) {
        return ((TextView) home.findViewById(R.id.tv_user_home_followes)).getText().toString();
    }

    /** Another user's home from a topic's avatar, with comments, topics and favourites; following shows in the count and the followers list, unfollowing takes it back. */
    @Test
    public void othersHomeAndFollow() {
        // Only the first nine characters of the signed-up value are matched later in the follow
        // list.
        String me = signUp().substring(0, 9);
        CommunityActivity community = open(CommunityActivity.class, new Intent(app, CommunityActivity.class)
                .putExtra("communityGroupBy", "community"));
        assertTrue(waitUntil(() -> shows(community, "Starfall Academy chapter 8")));
        View row = find(community.getWindow().getDecorView(), "Starfall Academy chapter 8");
        // Climbs from the matched text view until an ancestor contains an avatar, so the click
        // lands on the avatar of that same topic row.
        while (row.findViewById(R.id.riv_user_home_community_item_profile) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.riv_user_home_community_item_profile).performClick();
        UserHomeActivity home = open(UserHomeActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(home, "Reads everything with cats in it.") && shows(home, "Best magic system")
                && shows(home, "Starfall Academy chapter 8")));
        // The favourites container must hold exactly two child views.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.ll_user_home_favorites_item)).getChildCount());

        home.findViewById(R.id.btn_user_home_follow).performClick();
        // Following raises the shown count from 2 to 3; the unfollow below expects it back at 2.
        assertTrue(waitUntil(() -> followers(home).equals("3")));
        home.findViewById(R.id.lin_user_home_followes).performClick();
        FollowActivity follow = open(FollowActivity.class, nextStarted());
        // The followers list must show both the new follower and the existing follower Leo.
        assertTrue(waitUntil(() -> shows(follow, me) && shows(follow, "Leo")));

        // Clicks still go to the home activity after other activities were started from it, since
        // it stays open.
        home.findViewById(R.id.tv_user_home_community_more).performClick();
        UserHomeCommunityActivity topics = open(UserHomeCommunityActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(topics, "The eclipse chapter was amazing.")));

        home.findViewById(R.id.btn_user_home_follow).performClick();
        // Pressing follow again while already following offers an "Unfollow" choice in a separate
        // top window, which topWindow searches.
        find(topWindow(home), "Unfollow").performClick();
        assertTrue(waitUntil(() -> followers(home).equals("2")));
    }

    /** After a log-in from a follow list, the followers tab still lists followers only: Leo follows Hana, and nobody follows Leo. */
    @Test
    public void followersTabAfterLogInListsFollowersOnly() {
        FollowActivity follow = open(FollowActivity.class, new Intent(app, FollowActivity.class)
                .putExtra("email", "leo@reader.example").putExtra("name", "Leo"));
        assertTrue(waitUntil(() -> shows(follow, "No followers yet")));
        signUp();
        // Simulates a finished log-in by handing the fragment tagged "followes" request code 1230
        // with RESULT_OK and no data.
        follow.getSupportFragmentManager().findFragmentByTag("followes").onActivityResult(1230, Activity.RESULT_OK, null);
        // A fixed two-second wait lets the list reload, because the absence checked below would
        // pass at once.
        long answered = System.currentTimeMillis() + 2000;
        // The condition only turns true once the deadline passes, so the boolean result is
        // ignored.
        waitUntil(() -> System.currentTimeMillis() > answered);
        assertFalse(shows(follow, "Hana"));
    }

    /** One's own home, as the drawer opens it, lists one's own topics. */
    @Test
    public void ownHomeListsOwnTopics() {
        String me = signUp();
        // A one-element array lets the anonymous callback store the status that the polling lambda
        // reads.
        String[] done = new String[1];
        CommunityHandler.getInstance().postTopic(app, "My first topic", "Hello all", "en", "mangadis", null, null, null,
                null, new CommunityCallback() {
                    @Override
                    public void onSuccess(CommunityJsonTO result) {
                        done[0] = result.getStatus();
                    }

                    @Override
                    public void onFailure(Exception e) {
                    }
                });
        // Status "1" is treated as a successful post before the home screen is opened.
        assertTrue(waitUntil(() -> "1".equals(done[0])));
        // The isSelf extra opens the home as one's own, keyed by the signed-up email.
        UserHomeActivity home = open(UserHomeActivity.class, new Intent(app, UserHomeActivity.class).putExtra("email", me)
                .putExtra("isSelf", true));
        assertTrue(waitUntil(() -> shows(home, "My first topic") && shows(home, me.substring(0, 9))));
    }
}
