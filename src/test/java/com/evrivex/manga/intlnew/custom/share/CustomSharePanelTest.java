package com.evrivex.manga.intlnew.custom.share;

import static com.evrivex.manga.intlnew.AppDriver.nextStarted;
import static com.evrivex.manga.intlnew.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomSharePanelTest {

    private static final String LINK = "play.google.com/store/apps/details?id=com.evrivex.manga.intlnew";

    /** J32: the drawer's share item opens the panel; Facebook, Twitter and Google+ each hand the app's link on. */
    @Test
    public void drawerShareHandsTheLinkOnForEachChoice() {
        MainActivity home = open(MainActivity.class);
        for (int choice = 0; choice < 3; choice++) {
            home.findViewById(R.id.popUpMangaTubeShare).performClick();
            Dialog panel = ShadowDialog.getLatestDialog();
            assertTrue(panel.isShowing());
            GridView grid = (GridView) panel.findViewById(R.id.share_panel);
            assertEquals(3, grid.getCount());
            grid.performItemClick(null, choice, choice);
            Intent sent = nextStarted();
            if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));
        }
    }
}
