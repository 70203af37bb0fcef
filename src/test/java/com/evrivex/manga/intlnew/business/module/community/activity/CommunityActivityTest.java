/*
 * Runs UI tests of the community screens under the app's test runner: each test signs up a fresh
 * account, then drives activities by clicks, turning each screen-starting click into an activity
 * with nextStarted and open. Checks wait on texts shown on screen rather than on internal state.
 * The first test goes from the main menu through the topic list, the groups, one group's topics
 * and a topic page, and counts a like. The second reports and blocks from the list and checks that
 * blocks survive a refresh. signUp and tapRow are public so that other test classes can reuse
 * them.
 */
package com.evrivex.manga.intlnew.business.module.community.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.evrivex.manga.intlnew.AppDriver;
import com.evrivex.manga.intlnew.AppTestRunner;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

/**
 * Every test uses a 400 by 2400 dp screen. A list lays out only the rows that fit, so the tall
 * screen gives find and shows more laid-out rows to match.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CommunityActivityTest {

    /** Registers and signs in a new account through the app's own account API; returns its e-mail. */
    public static String signUp() {
        // Storage is picked first, as the reader test's setup does, before the account API runs.
        AppDriver.pickStorage();
        UserInfoEntity user = new UserInfoEntity();
        // The first eight characters of a random UUID give a new name on each call, such as
        // "u1a2b3c4d", so repeated runs never register the same e-mail twice.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        user.setEmail(name + "@test.example");
        user.setUserName(name);
        user.setPassword("secret12");
        // The third argument is null, so success is judged only by the cached session checked
        // below.
        UserApi.register(RuntimeEnvironment.getApplication(), user, null);
        // The check requires the cached session's e-mail to equal the new one, so a session left
        // over from an earlier sign-up does not pass.
        assertTrue(waitUntil(() -> UserApi.getCachedUserSession(RuntimeEnvironment.getApplication()) != null
                && user.getEmail().equals(UserApi.getCachedUserSession(RuntimeEnvironment.getApplication()).getEmail())));
        return user.getEmail();
    }

    /** Taps the list row that shows the text, as a user does. */
    public static void tapRow(View screen, String text) {
        // The climb stops at the view whose direct parent is the AdapterView, because that row is
        // the child the list can give a position for. Outside any list, the climb reaches the
        // window root, whose parent is not a View, and the cast throws.
        View row = find(screen, text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // performItemClick sends the row, its position and its id to the list's item-click
        // listener, as a real tap does; clicking the text view alone would skip that listener.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Reads the like count of the row showing the title, climbing to the list row as tapRow does
     * so that the lookup stays inside that row.
     */
    private static String likes(android.app.Activity screen, String title) {
        View row = find(screen.getWindow().getDecorView(), title);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // Every row carries a view with this id, so the search must start from the row and not
        // from the window.
        return ((TextView) row.findViewById(R.id.tv_user_home_community_item_praiseNormal)).getText().toString();
    }

    /** From the drawer to the topics, the groups, one group's topics and a topic's page with its replies; a like counts. */
    @Test
    public void browseCommunityGroupsAndTopic() {
        // The returned e-mail is not needed; the account only has to be signed in.
        signUp();
        MainActivity home = open(MainActivity.class);
        // The intent started by the community menu entry is kept as drawer and opened again later
        // for a fresh visit.
        home.findViewById(R.id.popUpMenuGeneralCommunity).performClick();
        Intent drawer = nextStarted();
        CommunityActivity community = open(CommunityActivity.class, drawer);
        // The default list must show topics from two different groups before the groups tab is
        // tried.
        assertTrue(waitUntil(() -> shows(community, "Starfall Academy chapter 8") && shows(community, "My cat fan art")));

        community.findViewById(R.id.communityTopMenuGROUP).performClick();
        assertTrue(waitUntil(() -> shows(community, "Original Fanwork")));
        // a double tap on the title, with the hot list never opened, scrolls the groups up
        community.getActionTitleTX().performClick();
        community.getActionTitleTX().performClick();
        // Tapping the group row starts another CommunityActivity for that group, and the next line
        // opens it.
        tapRow(community.getWindow().getDecorView(), "Original Fanwork");
        CommunityActivity fanwork = open(CommunityActivity.class, nextStarted());
        assertTrue(waitUntil(() -> shows(fanwork, "My cat fan art")));
        // The absence check runs only after the wait has seen the group's own topic, so an empty,
        // still-loading list cannot pass it.
        assertTrue(!shows(fanwork, "Starfall Academy chapter 8"));
        // the counts fetched on the first visit show on the next
        CommunityActivity again = open(CommunityActivity.class, drawer);
        again.findViewById(R.id.communityTopMenuGROUP).performClick();
        // The second visit reuses the first intent; the test expects the group's count, "1 posts",
        // to appear there.
        assertTrue(waitUntil(() -> shows(again, "1 posts")));

        // The first screen is still open under the others, so switching it to the all tab shows
        // the full list again.
        community.findViewById(R.id.communityTopMenuALL).performClick();
        assertTrue(waitUntil(() -> shows(community, "Starfall Academy chapter 8")));
        // Here the title text itself is clicked, not the list item, and the next lines check that
        // this still starts CommunityDetailActivity.
        find(community.getWindow().getDecorView(), "Starfall Academy chapter 8").performClick();
        Intent detail = nextStarted();
        assertEquals(CommunityDetailActivity.class.getName(), detail.getComponent().getClassName());
        CommunityDetailActivity page = open(CommunityDetailActivity.class, detail);
        assertTrue(waitUntil(() -> shows(page, "Not me, I was shocked!") && shows(page, "Same here.")));
        // The page's like counter must change to "3" after one tap on the like area.
        page.findViewById(R.id.ll_user_home_community_item_praise).performClick();
        assertTrue(waitUntil(() -> ((TextView) page.findViewById(R.id.tv_user_home_community_item_praiseNormal))
                .getText().toString().equals("3")));
        // The page is closed so that only the list screen is left to refresh.
        page.finish();
        // the list, pulled down until the server has the like
        PullToRefreshBase<?> list = community.findViewById(R.id.community_all_LV);
        // setRefreshing runs inside the condition, so each check pulls the list again until the
        // row's count reads "3".
        assertTrue(waitUntil(() -> {
            list.setRefreshing();
            return likes(community, "Starfall Academy chapter 8").equals("3");
        }));
    }

    /** Taps a row's menu and a choice in it, then confirms. */
    private static void menu(CommunityActivity community, String title, String choice) {
        // Unlike tapRow, this climb stops at the first ancestor that contains the row's menu icon.
        View row = find(community.getWindow().getDecorView(), title);
        while (row.findViewById(R.id.iv_user_home_community_show_dialogIM) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.iv_user_home_community_show_dialogIM).performClick();
        // The menu and the confirmation both appear in a window of their own, so they are looked
        // up in the top window and not in the activity's view tree.
        find(CommunityWriteActivityTest.topWindow(community), choice).performClick();
        CommunityWriteActivityTest.topWindow(community).findViewById(R.id.alertDialogYes).performClick();
    }

    /** From the topic list: report a topic, block one, block a user; blocks hide their topics for this user. */
    @Test
    public void reportAndBlockFromTheList() {
        signUp();
        // This test opens the community screen directly with the "communityGroupBy" extra, instead
        // of going through the main menu.
        CommunityActivity community = open(CommunityActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommunityActivity.class).putExtra("communityGroupBy", "community"));
        assertTrue(waitUntil(() -> shows(community, "My cat fan art")));
        menu(community, "My cat fan art", "Report");
        // A report changes nothing in the list; only the toast text is checked.
        assertEquals("Reported. Thank you.", CommunityWriteActivityTest.toast());

        menu(community, "Starfall Academy chapter 8", "Block Post");
        assertTrue(waitUntil(() -> !shows(community, "Starfall Academy chapter 8")));
        // Blocking the author of "Opening theme" must also hide "Looking for sports manga", while
        // the other author's topic stays.
        menu(community, "Opening theme", "Block User");
        assertTrue(waitUntil(() -> !shows(community, "Opening theme") && !shows(community, "Looking for sports manga")
                && shows(community, "My cat fan art")));
        ((PullToRefreshBase<?>) community.findViewById(R.id.community_all_LV)).setRefreshing();
        // After a pull to refresh, the freshly fetched list still lacks the blocked topic, so the
        // block holds beyond the first redraw.
        assertTrue(waitUntil(() -> shows(community, "My cat fan art")));
        assertTrue(!shows(community, "Starfall Academy chapter 8"));
    }
}
