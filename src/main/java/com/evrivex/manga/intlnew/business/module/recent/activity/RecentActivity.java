/*
 * Hosts the recent-reading screen. On creation it sets the action bar title and icons, unlocks the
 * drawer and marks the recents drawer item selected, then places a RecentMangaFragment into the
 * frame container of the layout returned by setContentLayout. The back key sends the user home
 * instead of taking the default back behaviour.
 */
package com.evrivex.manga.intlnew.business.module.recent.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.recent.fragment.RecentMangaFragment;

public class RecentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareActionBar();
        RecentMangaFragment fragment = new RecentMangaFragment();
        // Using replace rather than add keeps a single fragment in the container.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    private void prepareActionBar() {
        String title = this.getResources().getString(R.string.recentTitle);
        setupActionBarRightIcon(false, true, true);
        setActionTile(title);
        setDrawerLockModeUnlocked();
        setDrawerItemSelected(R.id.popUpMenuMyCollectionRecents);
    }

    @Override
    protected int setContentLayout() {
        return R.layout.layout_frame;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true consumes the key press, so the superclass never handles this back
            // press.
            goHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
