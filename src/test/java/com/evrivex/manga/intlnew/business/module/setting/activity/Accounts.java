/*
 * Helpers shared by the setting screens' tests. create registers a new account over HTTP with one
 * request per device. loggedIn makes such an account and logs it in through UserApi. toast and
 * dialogShows read the latest toast or dialog through Robolectric shadows. E-mails and user names
 * come from System.nanoTime, so each call makes a new account.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.evrivex.manga.intlnew.AppDriver;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts on the back-end stand-in for the account screens' tests (its state is shared by all tests, so each makes its own). */
final class Accounts {
    /**
     * PASSWORD is the password of every account create makes; API is the base that the endpoint
     * paths are appended to.
     */
    static final String PASSWORD = "secret1", API = "http://u.app.example/usermanagerapi/usermanager/";

    private Accounts() {
    }

    /** A new account made on the server from the given devices; returns its e-mail. */
    static String create(String... devices) {
        // The nanoTime digits make the e-mail, and the last nine make the user name; for example,
        // id "123456789012" gives userName "User456789012".
        String id = String.valueOf(System.nanoTime());
        // The JSON body is built up to the open deviceId value; each device string is appended and
        // the object closed in the loop below.
        String email = "u" + id + "@mail.example", json = "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD + "\",\"userName\":\"User"
                + id.substring(id.length() - 9) + "\",\"deviceId\":\"";
        for (int i = 0; i < devices.length; i++) {
            // The first device registers the account; each further device posts the same body to
            // loginNewP. So create("a", "b") sends two requests, and with no devices nothing is
            // sent but the e-mail is still returned.
            HttpJson.postJson(API + (i == 0 ? "user/register" : "system/loginNewP"), json + devices[i] + "\"}");
        }
        return email;
    }

    /** A new account, logged in through the app's own login request as the login screen does. */
    static String loggedIn() {
        // pickStorage is called before the login, as in the community tests.
        AppDriver.pickStorage();
        String email = create("00_other");
        UserApi.login(RuntimeEnvironment.getApplication(), email, PASSWORD, null);
        // The login has no callback, so the wait lasts until the app holds a current user.
        assertTrue(waitUntil(() -> UserApi.getCurrentUser(RuntimeEnvironment.getApplication()) != null));
        return email;
    }

    /** The text of the latest toast, plain or with its own view. */
    static String toast() {
        // An empty string when no toast has been shown.
        if (ShadowToast.getLatestToast() == null) {
            return "";
        }
        View view = ShadowToast.getLatestToast().getView();
        if (view == null) {
            // A toast without its own view is plain text, read through the shadow.
            return ShadowToast.getTextOfLatestToast();
        }
        TextView text = (TextView) view.findViewById(R.id.textVerificationToast);
        // A custom toast view is read from textVerificationToast when it has one, otherwise from
        // textToast.
        return (text != null ? text : (TextView) view.findViewById(R.id.textToast)).getText().toString();
    }

    /** Whether the latest dialog shows a text containing the given one. */
    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False when there is no dialog or it is hidden; otherwise matched by containment through
        // AppDriver.find.
        return dialog != null && dialog.isShowing() && AppDriver.find(dialog.getWindow().getDecorView(), text) != null;
    }
}
