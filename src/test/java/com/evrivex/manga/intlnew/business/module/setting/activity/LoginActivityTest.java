/*
 * Robolectric tests of the login and sign-up form. They cover signing up from the home drawer, the
 * form's own checks, refusals from the server, the session kept after login, an account refused
 * for its devices, and the Facebook button. The helpers fill fields by id and click. logIn returns
 * the toast read straight after the click, which is enough for checks that answer at once, while
 * answers from the server are awaited with waitUntil. Success is judged by the form finishing with
 * RESULT_OK.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static com.evrivex.manga.intlnew.business.module.setting.activity.Accounts.PASSWORD;
import static com.evrivex.manga.intlnew.business.module.setting.activity.Accounts.dialogShows;
import static com.evrivex.manga.intlnew.business.module.setting.activity.Accounts.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The drawer's sign-up opens the form; the account is made on the server and shown in the drawer's header. */
    @Test
    public void signUpFromDrawerShowsAccountInHeader() {
        MainActivity home = open(MainActivity.class);
        home.findViewById(R.id.popUpMenuNoLoginSign).performClick();
        // The form is built from the intent that the drawer's click started, so it carries the
        // same extras.
        LoginActivity login = open(LoginActivity.class, nextStarted());
        // nanoTime gives an address that no earlier run has registered.
        String email = "new" + System.nanoTime() + "@mail.example";
        fill(login, R.id.et_signup_email, email);
        // The remainder keeps at most five digits after "Reader". For example, a nanoTime ending
        // in 123456789 gives 123456789 % 100000 = 56789, so the name is "Reader56789".
        fill(login, R.id.et_signup_user, "Reader" + System.nanoTime() % 100000);
        fill(login, R.id.et_signup_pwsd, PASSWORD);
        login.findViewById(R.id.btn_signup).performClick();
        // The form closes itself on success, and its result code tells a successful sign-up apart
        // from a plain close.
        assertTrue(waitUntil(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        TextView header = (TextView) home.findViewById(R.id.popUpMenuYesLoginUserEmail);
        // The header is filled after the sign-up, so its text is awaited rather than read at once.
        assertTrue(waitUntil(() -> email.equals(header.getText().toString())));
        assertEquals(View.VISIBLE, home.findViewById(R.id.popUpMenuYesLoginLinear).getVisibility());
    }

    @Test
    public void formChecksStopTheLoginRequest() {
        LoginActivity login = open(LoginActivity.class);
        // Each check answers with a toast straight away, so logIn's immediate read is enough. Each
        // later call overwrites the fields set by the one before.
        assertEquals("Please enter your email.", logIn(login, "", ""));
        assertEquals("Please enter a valid email address.", logIn(login, "reader@mail", PASSWORD));
        // The password "abc" has three characters, fewer than the 6 to 20 that the message names.
        assertEquals("The password must be 6 to 20 characters long.", logIn(login, "reader@mail.example", "abc"));
        // The result of this wait is ignored. It only gives any request time to close the form,
        // which must still be open afterwards.
        waitUntil(login::isFinishing);
        assertFalse(login.isFinishing());
    }

    @Test
    public void serverRefusalsAreShownWithTheirMessages() {
        // The argument is passed to Accounts.create as it stands. The email returned is used for
        // both the wrong-password case and the duplicate sign-up.
        String email = Accounts.create("00_other");
        LoginActivity login = open(LoginActivity.class);
        logIn(login, "nobody" + System.nanoTime() + "@mail.example", PASSWORD);
        assertTrue(waitUntil(() -> toast().equals("No account uses this email.")));
        logIn(login, email, "wrong12");
        // startsWith is used, so the message may carry more text after its first sentence.
        assertTrue(waitUntil(() -> toast().startsWith("The password is wrong.")));

        // A second form is opened with the extra "TAG" set to 1, and its sign-up fields are
        // filled. Reusing the registered email must be refused and must leave that form open.
        LoginActivity signup = open(LoginActivity.class, new Intent().putExtra("TAG", 1));
        fill(signup, R.id.et_signup_email, email);
        fill(signup, R.id.et_signup_user, "Other" + System.nanoTime() % 100000);
        fill(signup, R.id.et_signup_pwsd, PASSWORD);
        signup.findViewById(R.id.btn_signup).performClick();
        assertTrue(waitUntil(() -> toast().equals("This email is already registered.")));
        assertFalse(signup.isFinishing());
    }

    @Test
    public void logInKeepsTheSession() {
        String email = Accounts.create("00_other");
        LoginActivity login = open(LoginActivity.class);
        logIn(login, email, PASSWORD);
        assertTrue(waitUntil(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The session is checked through UserApi after the form closes, so the kept user must be
        // the one who just logged in.
        assertEquals(email, UserApi.getCurrentUser(login).getEmail());
    }

    @Test
    public void accountOnTooManyDevicesIsRefused() {
        // The account is made with three arguments. Logging in to it must bring up a dialog and
        // leave the form open.
        String email = Accounts.create("d1", "d2", "d3");
        LoginActivity login = open(LoginActivity.class);
        logIn(login, email, PASSWORD);
        assertTrue(waitUntil(() -> dialogShows("linked to the most devices")));
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookSignInAnswersNotAvailable() {
        LoginActivity login = open(LoginActivity.class);
        // Called directly rather than through a button. The answer is a toast shown at once, so no
        // wait is needed.
        login.faceBookLogin();
        assertEquals("Facebook sign-in is not available here.", toast());
        assertFalse(login.isFinishing());
    }

    /**
     * The toast is read as soon as the click returns, so it only reflects checks that answer
     * before then.
     */
    private static String logIn(LoginActivity login, String email, String password) {
        fill(login, R.id.et_login_email, email);
        fill(login, R.id.et_login_pswd, password);
        login.findViewById(R.id.btn_login).performClick();
        return toast();
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
