/*
 * Shows the chapters of one book that are still in the download queue, taking the book id, name
 * and type from the launching intent. The chapters are loaded by status, sorted by chapter number
 * and handed to an adapter. That adapter also receives this activity, whose public checkbox,
 * checkedCount and trashOpen fields it can reach. The trash icon works in two steps: the first tap
 * shows the select-all box, and the second removes every checked chapter from the database, the
 * downloader, the disk and the stored info. Leaving through the back icon or the back key sets
 * result code 101 before finishing.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.download.activity.DownloadActivity;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.manager.DownloadManager;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.chapters.DownloadChaptersAdapter;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownLoadQueueDetialActivity extends BaseActivity {

   private ListView chaptersList;
   private TextView downloadingNameText;
   private DownloadChaptersAdapter chapterAdapter;
   private DownloadChapterDao downloadStore;
   private List<AddedToDownloadTO> chapters;
   private Button readNowButton;
   public CheckBox deleteAllCheckBox;

   public int checkedCount;
   public boolean trashOpen = false;
   private String bookType;
   private String bookId;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Order matters: views are found before listeners are attached, and initData loads the
      // chapters before initViews builds the adapter over them.
      super.onCreate(savedInstanceState);
      initParams();
      prepareActionBar();
      registerListeners();
      initData();
      initViews();
      // trashOpen is still false at this point, so creation sets the closed trash image.
      if (trashOpen) {
         downloadTrashIcon.setImageResource(R.drawable.action_bar_trash_open);
      } else {
         downloadTrashIcon.setImageResource(R.drawable.action_bar_trash);
      }


   }

   private void prepareActionBar() {


      String title = this.getResources().getString(R.string.downloading);
      setActionTile(title);
      downloadTrashIcon.setVisibility(View.VISIBLE);
      backIcon.setVisibility(View.VISIBLE);
   }

   private void registerListeners() {

      backIcon.setOnClickListener(clickListener);
      readNowButton.setOnClickListener(clickListener);

      deleteAllCheckBox.setOnClickListener(clickListener);


      downloadTrashIcon.setOnClickListener(clickListener);


   }

   private View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         switch (v.getId()) {

            case R.id.showBack:

               // Result code 101 is set before finishing so the launching screen receives it in
               // onActivityResult.
               setResult(101);
               finish();
               break;
            case R.id.readnowBT:
               Intent intent = new Intent(DownLoadQueueDetialActivity.this, DownloadActivity.class);
               // Picks the downloaded tab that matches bookType; a type matching neither constant
               // starts DownloadActivity with no tab extra.
               if (bookType.equals(ExtraKeys.EXTRA_TAB_MANGA)) {
                  intent.putExtra(ExtraKeys.EXTRA_GOTO_DOWNLOADED, ExtraKeys.EXTRA_TAB_MANGA);
               } else if (bookType.equals(ExtraKeys.EXTRA_TAB_ORIGINAL)) {
                  intent.putExtra(ExtraKeys.EXTRA_GOTO_DOWNLOADED, ExtraKeys.EXTRA_TAB_ORIGINAL);
               }
               startActivity(intent);
               finish();
               break;
            case R.id.deleteDownloadTitleCB:
               //删除状态全选or取消
               if (deleteAllCheckBox.isChecked()) {
                  // Marks every chapter id true in the adapter's checked map and sets the count to
                  // the list size.
                  for (int i = 0; i < chapters.size(); i++) {
                     chapterAdapter.getCheckedItems()
                           .put(chapters.get(i).getId(), true);
                  }
                  checkedCount = chapters.size();
                  chapterAdapter.notifyDataSetChanged();
               } else {
                  // Clears only the ids currently marked true and decrements checkedCount once for
                  // each entry it clears.
                  for (int i = 0; i < chapters.size(); i++) {
                     Boolean checked = chapterAdapter.getCheckedItems()
                           .get(chapters.get(i).getId());
                     if (checked) {
                        chapterAdapter.getCheckedItems()
                              .put(chapters.get(i).getId(), false);

                        checkedCount--;
                     }
                  }
                  chapterAdapter.notifyDataSetChanged();
               }
               break;

            case R.id.showDownloadTrash:
               // first tap opens delete mode, second tap removes the checked chapters
               if (!trashOpen) {
                  downloadTrashIcon.setImageResource(R.drawable.action_bar_trash_open);
                  deleteAllCheckBox.setVisibility(View.VISIBLE);

                  trashOpen = true;
               } else {
                  // Walks backwards so that chapters.remove(i) never shifts an index still to be
                  // visited. For each checked chapter, it deletes the row by id, unchecks the
                  // chapter, cancels its download, and deletes its files and its stored info, in
                  // that order, before removing it from the list.
                  for (int i = chapters.size() - 1; i >= 0; i--)

                  {
                     Boolean checked = chapterAdapter.getCheckedItems()
                           .get(chapters.get(i).getId());
                     if (checked) {
                        downloadStore.deleteById(chapters.get(i).getId().intValue());
                        chapters.get(i).setIschecked(false);
                        DownloadManager.getInstance().cancelDownload(chapters.get(i));
                        delPath(chapters.get(i));
                        DownloadInfoStore.deleteInfo(chapters.get(i).getResource(), chapters.get(i).getBookName(),
                              chapters.get(i).getChapterID(), chapters.get(i).getRootDir());
                        chapters.remove(i);
                     }
                  }
                  deleteAllCheckBox.setVisibility(View.INVISIBLE);
                  downloadTrashIcon.setImageResource(R.drawable.action_bar_trash);
                  trashOpen = false;
                  // Leaving delete mode resets the selection count to zero.
                  checkedCount = 0;
               }
               // Both branches end by re-querying the chapters and building a new adapter over
               // them.
               initChapters();
               initViews();
               break;
            default:
               break;
         }
      }

   };

   private void initParams() {

      chaptersList = (ListView) findViewById(R.id.download_chapters_list);
      downloadingNameText = (TextView) findViewById(R.id.downloadingName);
      deleteAllCheckBox = (CheckBox) findViewById(R.id.deleteDownloadTitleCB);
      readNowButton = (Button) findViewById(R.id.readnowBT);
   }

   private void initData() {


      downloadStore = new DownloadChapterDao(requestHelper);

      Intent intent = (Intent) getIntent();
      bookId = intent.getStringExtra("bookId");
      bookType = intent.getStringExtra("type");

      initChapters();
      chaptersInfoView();


   }

   private void initChapters() {

      // chapters waiting, downloading or paused
      chapters = downloadStore.findChaptersByStatuses(bookId, "1",
            "2", "0", bookType);



      // If both chapter numbers parse as doubles, the order is ascending and numeric, so "2" sorts
      // before "10". If either fails to parse, the fallback compares the strings in reverse: for
      // "a" against "b" it computes "b".compareTo("a"), which is greater than 0, so "b" sorts
      // first.
      Collections.sort(chapters, new Comparator() {
         public int compare(Object o1, Object o2) {
            return compareChapters(((AddedToDownloadTO) o1), ((AddedToDownloadTO) o2));
         }

         public int compareChapters(AddedToDownloadTO first, AddedToDownloadTO second) {
            String firstNumber = first.getChapterNumber();
            String secondNumber = second.getChapterNumber();
            int result;
            try {
               result = Double.valueOf(Double.parseDouble(firstNumber)).compareTo(Double.parseDouble(secondNumber));
            } catch (Exception e) {
               result = secondNumber.compareTo(firstNumber);
            }
            return result;
         }
      });
   }

   /**
    * An empty queue hides the list and shows the read-now button instead; initData calls this
    * once, after the chapters are loaded.
    */
   public void chaptersInfoView() {

      if (chapters.size() == 0) {
         readNowButton.setVisibility(View.VISIBLE);
         chaptersList.setVisibility(View.GONE);
      } else {
         readNowButton.setVisibility(View.GONE);
         chaptersList.setVisibility(View.VISIBLE);
      }
   }

   private void initViews() {


      // The title comes from the bookName extra of the launching intent.
      downloadingNameText.setText(getIntent().getStringExtra("bookName"));
      chapterAdapter =
            new DownloadChaptersAdapter(this, chapters, downloadStore, DownLoadQueueDetialActivity.this);
      chapterAdapter.setListView(chaptersList);
      chaptersList.setAdapter(chapterAdapter);


   }

   private void delPath(AddedToDownloadTO chapter) {

      ChapterContentLoader.deleteChapterFiles(chapter);

   }


   @Override
   protected int setContentLayout() {
      return R.layout.activity_download_queue_detial;
   }

   /**
    * 获取进度(0-100)
    */
   public int getProgressValue(long total, long current) {
      // Returns 0 when the total is 0, which avoids division by zero, and also when it is the
      // unknown value -1. Otherwise the percentage is truncated: total 300 and current 150 give
      // 100*150/300 = 50, and current 299 gives 99. The multiplication is done in long arithmetic.
      if (total == -1 || total == 0) return 0;
      return (int) (100 * current / total);
   }


   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {

      // Only the first back event (repeat count 0) sets 101 and finishes, and the event is still
      // passed to the base class afterwards.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

         setResult(101);
         finish();

      }
      return super.onKeyDown(keyCode, event);
   }

}
