/*
 * Robolectric tests of the password-reset screen. One test reaches the screen from the login form
 * and sends a reset request for a newly created account. The other sends an empty address and then
 * an unknown one. Every send goes through the send helper, and the outcome is read from views,
 * toasts and the static countdown service. Any countdown a successful send starts is stopped after
 * each test.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static com.evrivex.manga.intlnew.business.module.setting.activity.Accounts.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.countdowntimer.CountDownTimerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPSWDActivityTest {

    /**
     * CountDownTimerService.instance is static, so a countdown left running by one test would
     * survive into the next.
     */
    @After
    public void stopCountDown() {
        if (CountDownTimerService.instance != null) {
            CountDownTimerService.instance.stopCountDown();
        }
    }

    /** "Forgot password" on the login form sends the request; the send button then waits out its countdown. */
    @Test
    public void resetRequestStartsTheCountdown() {
        String email = Accounts.create("00_other");
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.tv_forgot_pswd).performClick();
        // The screen is built from the intent that the click started, so it gets whatever extras
        // the login form put there.
        ForgotPSWDActivity forgot = open(ForgotPSWDActivity.class, nextStarted());
        View send = forgot.findViewById(R.id.btn_forgot_pswd_send);
        assertTrue(send.isClickable());

        send(forgot, email);
        View prompt = forgot.findViewById(R.id.tv_forgot_pswd_prompt);
        assertTrue(waitUntil(() -> prompt.getVisibility() == View.VISIBLE));
        // After a send, the button must refuse clicks until its countdown is over.
        assertFalse(send.isClickable());
        TextView seconds = (TextView) forgot.findViewById(R.id.tv_forgot_pswd_send_time);
        // The remaining seconds must read as two digits starting with 5, such as "57". This shows
        // the countdown is running and has not yet dropped below fifty.
        assertTrue(waitUntil(() -> seconds.getText().toString().matches("5\\d")));
        assertEquals(View.VISIBLE, seconds.getVisibility());
    }

    @Test
    public void emptyOrUnknownEmailIsRefused() {
        ForgotPSWDActivity forgot = open(ForgotPSWDActivity.class);
        send(forgot, "");
        assertTrue(waitUntil(() -> toast().equals("Please enter your email.")));
        // nanoTime makes the address different on every run, so no account can already use it.
        send(forgot, "nobody" + System.nanoTime() + "@mail.example");
        assertTrue(waitUntil(() -> toast().equals("No account uses this email.")));
        // Neither refusal may reveal the prompt that a successful send shows.
        assertEquals(View.GONE, forgot.findViewById(R.id.tv_forgot_pswd_prompt).getVisibility());
    }

    /**
     * Fills the email field and then clicks send, so the screen sees the new address on that
     * click. Callers read the outcome afterwards.
     */
    private static void send(ForgotPSWDActivity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.et_forgot_pswd_email)).setText(email);
        forgot.findViewById(R.id.btn_forgot_pswd_send).performClick();
    }
}
