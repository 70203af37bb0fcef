/*
 * Tests the account settings screens with a signed-in account from Accounts.loggedIn, whose
 * password is PASSWORD. Dialogs are filled and confirmed through submit, and profile rows through
 * edit. Both helpers run the main looper after a click, so that the dialog has appeared or the
 * click's posted work is done before the next step. Some changes are checked after logging in
 * again, which reloads the profile, and others through UserApi's current user. The avatar tests
 * hand pick, camera and crop results back to the screen with receiveResult, imitating the other
 * apps.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import static com.evrivex.manga.intlnew.AppDriver.find;
import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static com.evrivex.manga.intlnew.AppDriver.waitUntil;
import static com.evrivex.manga.intlnew.business.module.setting.activity.Accounts.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Uses Robolectric's standard runner, unlike the reader and community tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingActivityTest {

    /** From Settings, the name and the profile (introduction, location, gender, age) are changed, kept by the server and shown again. */
    @Test
    public void profileChangesAreKeptAndShownAgain() {
        // nanoTime modulo 100000 gives a suffix from 0 to 99999, such as "Renamed42317", so the
        // new name differs from run to run.
        String email = Accounts.loggedIn(), name = "Renamed" + System.nanoTime() % 100000;
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.settingAccount).performClick();
        AccountSettingActivity account = open(AccountSettingActivity.class, nextStarted());
        assertTrue(shows(account, email));
        account.findViewById(R.id.ll_account_setting_user).performClick();
        // The name dialog takes the new name together with the current password.
        submit(R.id.tv_alert_dialog_account_change, R.id.et_alert_dialog_account_user_new, name,
                R.id.et_alert_dialog_account_pswd_old, PASSWORD);
        assertTrue(waitUntil(() -> shows(account, name)));

        account.findViewById(R.id.ll_account_setting_introduction).performClick();
        ProfileDetailActivity profile = open(ProfileDetailActivity.class, nextStarted());
        edit(profile, R.id.ll_profile_detail_bio, R.id.et_alert_dialog_account_introduction, "I read at night");
        edit(profile, R.id.ll_profile_detail_location, R.id.et_alert_dialog_account_location, "Lisbon");
        // For gender and age the text is null, so edit only taps the dialog's confirm button; the
        // test expects "Male" and "20" to result.
        edit(profile, R.id.ll_profile_detail_gender, R.id.btn_gender_confirm, null);
        edit(profile, R.id.ll_profile_detail_age, R.id.btn_age_confirm, null);
        assertTrue(waitUntil(() -> shows(profile, "Male") && shows(profile, "20")));

        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        boolean[] again = new boolean[1];
        // Logging in again reloads the profile, so the screens opened next show what the server
        // kept.
        UserApi.login(profile, email, PASSWORD, new com.evrivex.manga.intlnew.usertools.DataCallback() {
            public void notifyData(Object data) {
                again[0] = true;
            }

            // A failure is left unhandled here, so the flag stays false and the wait fails.
            public void onRequestFailed(Exception e) {
            }
        });
        assertTrue(waitUntil(() -> again[0]));
        ProfileDetailActivity shown = open(ProfileDetailActivity.class);
        for (String kept : new String[] {"I read at night", "Lisbon", "Male", "20"}) {
            assertTrue(kept, shows(shown, kept));
        }
        assertTrue(shows(open(AccountSettingActivity.class), name));
    }

    /**
     * The first try has both a wrong current password and a mismatched confirmation. The test
     * expects the mismatch prompt, so that check comes before the server is asked.
     */
    @Test
    public void passwordChangeNeedsTheCurrentPassword() {
        Accounts.loggedIn();
        AccountSettingActivity account = open(AccountSettingActivity.class);
        account.findViewById(R.id.ll_account_setting_pswd).performClick();
        Dialog dialog = submit(R.id.tv_alert_dialog_account_change, R.id.et_alert_dialog_account_pswd_old, "wrong12",
                R.id.et_alert_dialog_account_pswd_new, "newpass1", R.id.et_alert_dialog_account_pswd_confirm, "newpass2");
        TextView prompt = (TextView) dialog.findViewById(R.id.tv_alert_dialog_account_prompt);
        assertEquals("The passwords do not match.", prompt.getText().toString());
        // Only the confirmation is corrected; the wrong current password stays in its field, and
        // the server's answer fills the prompt.
        submit(dialog, R.id.tv_alert_dialog_account_change, R.id.et_alert_dialog_account_pswd_confirm, "newpass1");
        assertTrue(waitUntil(() -> prompt.getText().toString().equals("The current password is wrong.")));
        submit(dialog, R.id.tv_alert_dialog_account_change, R.id.et_alert_dialog_account_pswd_old, PASSWORD);
        assertTrue(waitUntil(() -> !dialog.isShowing()));
        // After the change the screen shows the password masked.
        assertTrue(shows(account, "******"));
    }

    @Test
    public void avatarIsUploadedToTheServer() {
        Accounts.loggedIn();
        AccountSettingActivity account = open(AccountSettingActivity.class);
        account.findViewById(R.id.riv_account_setting_avatar_img).performClick();
        // The photo source menu is the latest dialog; "Choose from gallery" starts a pick intent.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose from gallery").performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries a small bitmap under "data", the extra the screen reads as the
        // cropped image.
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // receiveResult delivers the answer to the screen's onActivityResult, matched to the pick
        // intent's request.
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, cropped);
        assertTrue(waitUntil(() -> UserApi.getCurrentUser(account).getImageUrl() != null));
        // The uploaded avatar's URL must contain "avatar-".
        assertTrue(UserApi.getCurrentUser(account).getImageUrl().contains("avatar-"));
    }

    /** The camera gets a uri that Android lets it be handed, and the photo goes on to the crop step the same way. */
    @Test
    public void cameraPhotoGoesToTheCropStep() throws Exception {
        // Android refuses a file:// uri to another app for apps that target API 24 or later.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        Accounts.loggedIn();
        AccountSettingActivity account = open(AccountSettingActivity.class);
        account.findViewById(R.id.riv_account_setting_avatar_img).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Take photo").performClick();
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The uri the camera was given is kept, so the crop intent can be compared with it below.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the photo to the file behind that uri, whose path the app keeps
        try (OutputStream out = new FileOutputStream(account.getSharedPreferences("path", 0).getString("path", ""))) {
            out.write(new byte[] {1, 2, 3});
        }
        // The camera returns no data intent, so the screen must find the photo through its kept
        // path.
        shadowOf(account).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop step must get the same uri the camera wrote to.
        assertEquals(photo, crop.getData());
    }

    /**
     * The test expects the account to show two linked devices, and the device page to mention the
     * three-device limit.
     */
    @Test
    public void linkedDevicesPageAndLogOut() {
        Accounts.loggedIn();
        AccountSettingActivity account = open(AccountSettingActivity.class);
        assertTrue(shows(account, "2 device(s)"));
        account.findViewById(R.id.ll_account_setting_linked_devices).performClick();
        assertTrue(shows(open(LoginDirectionActivity.class, nextStarted()), "at most 3 devices"));

        account.findViewById(R.id.tv_account_setting_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertDialogYes).performClick();
        // Logging out finishes the screen with result code 204 and clears the current user.
        assertEquals(204, shadowOf(account).getResultCode());
        assertTrue(account.isFinishing());
        assertNull(UserApi.getCurrentUser(RuntimeEnvironment.getApplication()));
    }

    /** Opens a profile row's dialog, fills its input (if any) and confirms; rows refuse taps within a second of each other. */
    private static void edit(ProfileDetailActivity profile, int row, int field, String text) {
        // Rows ignore taps within a second of the last one, so each edit first waits 1.1 seconds.
        // An interrupt only restores the thread's flag.
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        profile.findViewById(row).performClick();
        // Idling the main looper lets the row's dialog appear before ShadowDialog is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        if (text == null) {
            ShadowDialog.getLatestDialog().findViewById(field).performClick();
        } else {
            submit(R.id.tv_alert_dialog_account_change, field, text);
        }
        // Waits until the dialog is gone or hidden, so the next edit does not find this one as the
        // latest dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static Dialog submit(int button, Object... fields) {
        // The looper is run first so that the dialog opened by the preceding click exists when it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return submit(ShadowDialog.getLatestDialog(), button, fields);
    }

    private static Dialog submit(Dialog dialog, int button, Object... fields) {
        // fields holds pairs of field id and text, such as (id, "Lisbon"); an odd count leaves a
        // pair incomplete and indexing its text throws.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        dialog.findViewById(button).performClick();
        // Running the looper after the click lets the click's posted work and any dialog change
        // happen before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
