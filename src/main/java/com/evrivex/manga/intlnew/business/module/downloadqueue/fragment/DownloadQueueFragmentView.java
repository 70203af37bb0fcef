/*
 * Lists the books that still have chapters queued or downloading for one book type, which the
 * subclass chooses through getBookType. onCreateView binds the views, loads per-book status counts
 * and the matching books from the DAOs, then attaches DownloadBookAdapter, which reads the books
 * field on every redraw. Tapping a row opens the queue detail screen. The row's menu button
 * records the chosen book in the selected fields and opens an ItemActionDialog whose clicks go to
 * dialogClickListener. Deleting there cancels and removes the book's unfinished chapters, and a
 * detail screen returning result 101 rebuilds the list.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.base.to.BaseTO;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadBookDao;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.download.to.DownloadBookTo;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.DownLoadQueueDetialActivity;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.manager.DownloadManager;
import com.evrivex.manga.intlnew.business.module.downloadqueue.item.QueueItem;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloadQueueFragmentView extends BaseFragment {

    private ListView listView;
    private DownloadBookAdapter adapter;
    private TextView emptyText;
    private String selectedBookId = null;
    private String selectedBookName = null;
    private String selectedType = null;
    private int selectedPosition = -1;
    private List<QueueItem> queueItems;
    private List<DownloadBookTo> books;
    private DownloadBookDao bookDao;
    private DownloadChapterDao chapterDao;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_queue_manga_fragment, null);
        // initParams must run first, because loading the data toggles emptyText and listView.
        initParams(view);
        //加载本地数据
        loadDownloadData();
        // The adapter reads the books field, so it is attached only after the load has filled it.
        initListView();
        return view;

    }

    private void loadDownloadData() {
        books = new ArrayList<>();
        bookDao = new DownloadBookDao(requestManager);
        chapterDao = new DownloadChapterDao(requestManager);
        //根据查询条件查询数据
        booksInfoView();
    }

    private void booksInfoView() {
        // Each QueueItem is read by getDownloadcount as a book id in its title, a chapter status
        // in its subtitle and a chapter count in its progress. Only statuses 1, 2 and 0 are
        // summarized.
        queueItems = chapterDao.summarizeByBookAndStatus("1", "2", "0", getBookType());
        // Replaces the books list rather than filling it. The adapter still sees the new list
        // because it reads the field on each call.
        books = bookDao.findBooksByQueueItems(queueItems, getBookType());
        if (books.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void initParams(View view) {
        emptyText = (TextView) view.findViewById(R.id.noDownloading);
        listView = (ListView) view.findViewById(R.id.downloadQueueMangaLV);
    }

    private void initListView() {
        adapter = new DownloadBookAdapter();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 跳转至下载队列详情界面
     */
    private void gotoDownloadQueueDetial(String dataId, String title, String type) {
        Intent intent = new Intent(context, DownLoadQueueDetialActivity.class);
        intent.putExtra("bookId", dataId);
        intent.putExtra("bookName", title);
        intent.putExtra("type", type);
        // Uses request code 1, but onActivityResult reacts only to result code 101 and never
        // checks this value.
        startActivityForResult(intent, 1);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView cover = null;
        ImageView alertButton = null;
        TextView topText = null;
        TextView bottomText = null;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                long l) {
            // The row index maps straight into books because the adapter serves that same list in
            // the same order.
            DownloadBookTo downloadMangaTO = books.get(i);
            if (downloadMangaTO.getBookID().toString() == null) {
                return;
            } else {
                gotoDownloadQueueDetial(downloadMangaTO.getBookID().toString(), downloadMangaTO.getTitle(), downloadMangaTO.getType());
            }
        }

    };

    class DownloadBookAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return books.size();
        }
        @Override
        public Object getItem(int position) {
            return books.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final DownloadBookTo book = books.get(position);
            // Counts are recomputed from queueItems on every bind. Index 0 is the book's total
            // queued chapters and index 1 is the count in status 1.
            int[] counts = getDownloadcount(book.getBookID());
            int totalDownload = counts[0];
            int downloadDoing = counts[1];
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.download_queue_lv_item, null);
                viewHolder = new ViewHolder();
                viewHolder.cover = (ImageView) convertView.findViewById(R.id.downloadQueueMangaListItemIV);
                viewHolder.topText = (TextView) convertView.findViewById(R.id.downloadQueueMangaItemTop);
                viewHolder.bottomText = (TextView) convertView.findViewById(R.id.downloadQueueMangaItemBottom);
                viewHolder.alertButton = (ImageView) convertView.findViewById(R.id.downloadQueueMangaShowAlertDialogIM);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageLoaderHelper.getInstance().display(book.getImageUrl(),
                    viewHolder.cover, R.drawable.ic_img_loading_book);
            viewHolder.topText.setText(book.getTitle());
            // Any chapter in status 1 marks the whole book as downloading, shown in orange.
            // Otherwise the book shows as queuing in black, and both labels are followed by the
            // total.
            if (downloadDoing != 0) {
                viewHolder.bottomText.setText(getString(R.string.downloading) + " " + totalDownload);
                viewHolder.bottomText.setTextColor(getResources()
                        .getColor(R.color.orange));
            } else {
                viewHolder.bottomText.setText(getString(R.string.queuing) + " " + totalDownload);
                viewHolder
                        .bottomText.setTextColor(getResources().getColor(R.color.black));
            }
            // The click stores this book's id, name and type and this row's position in the
            // fragment fields that dialogClickListener reads later.
            viewHolder.alertButton.setTag(book);
            viewHolder.alertButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedBookId = ((DownloadBookTo) v.getTag()).getBookID().toString();
                            selectedBookName = ((DownloadBookTo) v.getTag()).getTitle();
                            selectedType = ((DownloadBookTo) v.getTag()).getType();
                            selectedPosition = position;
                            showDialog(book);
                        }
                    });
            return convertView;
        }

    }

    private View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both actions need selectedBookId, which is set only after a row's menu button was
            // tapped.
            switch (v.getId()) {
                case R.id.downloadAlertDialogEditDownLoading:
                    if (selectedBookId != null) {
                        gotoDownloadQueueDetial(selectedBookId, selectedBookName,
                                selectedType);
                        ItemActionDialog.getDialog().dismiss();
                    }
                    break;
                case R.id.downloadAlertDialogDeleteAll:
                    if (selectedBookId != null) {
                        deleteDownloadBook(selectedBookId, selectedType);
                        // Removes the row at once using the position captured when the menu
                        // opened. booksInfoView then reloads books and queueItems from the
                        // database and toggles the empty view.
                        books.remove(selectedPosition);
                        adapter.notifyDataSetChanged();
                        ItemActionDialog.getDialog().dismiss();
                        booksInfoView();
                    }
                    break;
            }
        }

    };

    /**
     * Shows the edit, summary and delete rows with their dividers. Only edit and delete get
     * listeners, and both route to dialogClickListener.
     */
    private void showDialog(BaseTO book) {
        ItemActionDialog dialog = new ItemActionDialog(getActivity(), book);
        dialog.titleDivider.setVisibility(View.VISIBLE);
        dialog.editDownloadingView.setVisibility(View.VISIBLE);
        dialog.editDownloadingDivider.setVisibility(View.VISIBLE);
        dialog.summaryView.setVisibility(View.VISIBLE);
        dialog.summaryDivider.setVisibility(View.VISIBLE);
        dialog.deleteAllView.setVisibility(View.VISIBLE);
        //注册显示对话框内的按钮的点击事件
        dialog.editDownloadingView.setOnClickListener(dialogClickListener);
        dialog.deleteAllView.setOnClickListener(dialogClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keys on the result code alone. Code 101 rebuilds the DAOs, reloads all data and attaches
        // a fresh adapter.
        switch (resultCode) {
            case 101:
                loadDownloadData();
                initListView();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 删除下载队列中的一本书
     */
    public void deleteDownloadBook(String bookID, String type) {
        // Any exception stops the remaining steps silently, and deletions already done stay done.
        try {
            // The book is looked up before any deletion, so its record can still be removed at the
            // end.
            DownloadBookTo book = bookDao.findBook(bookID, type);
            List<AddedToDownloadTO> chapterlist = chapterDao
                    .findChaptersByBookAndType(bookID, type);
            List<Integer> mids = new ArrayList<>();
            Integer[] idArray = new Integer[chapterlist.size()];
            List<AddedToDownloadTO> deleteList = new ArrayList<>();
            boolean flag = false;
            for (int i = 0; i < chapterlist.size(); i++) {
                AddedToDownloadTO addedToDownload = chapterlist.get(i);
                // Chapters in status 3 are kept, while every other chapter is cancelled in
                // DownloadManager and collected for deletion. Example: statuses 3, 0 and 1 cancel
                // and delete the last two, and flag keeps the book record because one chapter
                // remains.
                if (!"3".equals(addedToDownload.getStatus())) {
                    DownloadManager.getInstance().cancelDownload(addedToDownload);
                    mids.add(addedToDownload.getId());
                    deleteList.add(addedToDownload);
                } else {
                    flag = true;
                }
            }
            Integer[] ids = mids.toArray(idArray);
            // Database rows are removed first, then each removed chapter's directory and its
            // cached content file.
            chapterDao.deleteByIds(ids);

            for (AddedToDownloadTO dm : deleteList) {
                delPath(dm);
                DownloadInfoStore.deleteInfo(dm.getResource(), dm.getBookName(),
                        dm.getChapterID(), dm.getRootDir());
            }
            // The book record is deleted only when no chapter in status 3 was found.
            if (!flag) {
                bookDao.deleteById(book.getId().intValue());
            }

        } catch (Exception ex) {

        }
    }

    private void delPath(AddedToDownloadTO dm) {
        ChapterContentLoader.deleteChapterDir(dm);
    }

    /**
     * Walks every QueueItem and keeps those whose title equals bookID. Example: items (42, 0, 3)
     * and (42, 1, 2) for book 42 give total 5 and doing 2. The status 1 count is assigned rather
     * than added, so a later status 1 item for the same book replaces it.
     */
    private int[] getDownloadcount(String bookID) {
        int[] result = new int[2];
        int totalDownload = 0;
        int downloadDoing = 0;
        for (int i = 0; i < queueItems.size(); i++) {
            QueueItem item = queueItems.get(i);
            if (bookID.equals(item.getTitle())) {
                totalDownload += item.getProgress();
                if ("1".equals(item.getSubtitle())) {
                    downloadDoing = item.getProgress();
                }
            }
        }
        result[0] = totalDownload;
        result[1] = downloadDoing;
        return result;
    }

    /**
     * This type key is passed to every DAO query, so each subclass sees only its own tab's books.
     */
    protected abstract String getBookType();

}
