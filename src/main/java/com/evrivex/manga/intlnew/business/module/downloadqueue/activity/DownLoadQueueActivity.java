/*
 * Hosts the download queue screen: on creation it places a new DownloadQueueMangaFragment into the
 * frame container and sets up the action bar title and drawer. A back key press is consumed and
 * routed to goHome instead of the default back handling.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.downloadqueue.fragment.DownloadQueueMangaFragment;

public class DownLoadQueueActivity extends BaseActivity {


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      prepareActionBar();
      DownloadQueueMangaFragment downFragment = new DownloadQueueMangaFragment();
      // replace swaps out any fragment already in R.id.frame, and the transaction is committed
      // without being added to the back stack.
      this.getSupportFragmentManager().beginTransaction().replace(R.id.frame, downFragment).commit();

   }

   private void prepareActionBar() {


      String actionTitle = this.getResources().getString(R.string.downloadQueue);
      setupActionBarRightIcon(false, true,true);
      setActionTile(actionTitle);
      setDrawerLockModeUnlocked();
      setDrawerItemSelected(R.id.popUpMangaTubeDownloadQueue);


   }

   @Override
   protected int setContentLayout() {

      return R.layout.layout_frame;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean consumed;

      // Only the key-down of back is consumed; its key-up and all other keys go to the base class.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
         consumed = true;
         goHome();
      } else {

         consumed = super.onKeyDown(keyCode, event);
      }
      return consumed;
   }

}
