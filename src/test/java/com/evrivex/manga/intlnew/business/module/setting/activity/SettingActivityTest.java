/*
 * Robolectric tests of the Settings screen: its switches, its notification switch and its storage
 * picker. Each test acts on one screen and then opens a new one, so the checks read kept state
 * rather than the views just clicked. The notification test fakes the running-service list through
 * the ActivityManager shadow, so the screen sees NotificationService as running.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import static com.evrivex.manga.intlnew.AppDriver.open;
import static com.evrivex.manga.intlnew.AppDriver.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.service.NotificationService;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Night mode, bullet comments, navigation bar and reading-record sync switch at once and are kept. */
    @Test
    public void switchesApplyAndAreKept() {
        SettingActivity screen = open(SettingActivity.class);
        // view_base_mode is hidden before any switch is touched, so night mode starts off.
        assertFalse(screen.findViewById(R.id.view_base_mode).isShown());
        // One click flips each CheckBox. The checks below show that night mode and the navigation
        // bar start off, while bullet comments and record sync start on.
        for (int id : new int[] {R.id.settingModeNightCheck, R.id.settingDanmuCheck, R.id.settingNavigationBarCheck,
                R.id.settingSynchronousReadingRecordCheck}) {
            screen.findViewById(id).performClick();
        }
        // Night mode takes effect on the open screen without reopening it.
        assertTrue(screen.findViewById(R.id.view_base_mode).isShown());
        // The bullet-comment setting is read through DanmuManager, so the click must reach the
        // manager and not just the box.
        assertFalse(DanmuManager.getInstance().isDanmuEnabled(screen));

        // A new activity must rebuild every box from the kept values.
        SettingActivity again = open(SettingActivity.class);
        assertTrue(again.findViewById(R.id.view_base_mode).isShown());
        assertTrue(box(again, R.id.settingModeNightCheck).isChecked());
        assertFalse(box(again, R.id.settingDanmuCheck).isChecked());
        assertTrue(box(again, R.id.settingNavigationBarCheck).isChecked());
        assertFalse(box(again, R.id.settingSynchronousReadingRecordCheck).isChecked());
    }

    /** The notification switch stops the running notification service and starts it again; its state is kept. */
    @Test
    public void notificationSwitchStopsAndStartsTheService() {
        // Only the service component of the RunningServiceInfo is set.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), NotificationService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        SettingActivity screen = open(SettingActivity.class);
        // With the service listed as running, the box starts checked.
        assertTrue(box(screen, R.id.settingNotificationCheck).isChecked());
        box(screen, R.id.settingNotificationCheck).performClick();
        // The shadow records stopped services in order, and the next one must be
        // NotificationService.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
        // A new screen shows the box unchecked, so the change was kept.
        assertFalse(box(open(SettingActivity.class), R.id.settingNotificationCheck).isChecked());

        // The first screen is clicked again. Its own box is still unchecked, so this click checks
        // it, and the service must start.
        box(screen, R.id.settingNotificationCheck).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
    }

    /** The storage row lists each volume's EvriVex folder; the one chosen is shown and kept as the current storage. */
    @Test
    public void chosenStorageIsKept() {
        SettingActivity screen = open(SettingActivity.class);
        screen.findViewById(R.id.settingStorageShow).performClick();
        // The storage row opens a PopupWindow, and the latest one the shadow saw holds the list of
        // volumes.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = (ListView) popup.findViewById(R.id.setting_storage_popup_list);
        String name = (String) list.getAdapter().getItem(0);
        // Clicks the first entry as the list would, with no view and an id of 0.
        list.performItemClick(null, 0, 0);
        String path = BaseApplication.getInstance().getStoredValue();
        // The kept value must be the part of the entry before "/EvriVex (".
        assertTrue(name.startsWith(path + "/EvriVex ("));
        assertTrue(shows(screen, name));
        // A new screen must show the same entry, read from the kept value.
        assertTrue(shows(open(SettingActivity.class), name));
    }

    private static CheckBox box(SettingActivity screen, int id) {
        return (CheckBox) screen.findViewById(id);
    }
}
