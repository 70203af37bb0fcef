/*
 * Binds downloaded books to list rows showing the cover, title, author and a count of status "3"
 * chapters, plus a menu button and, when partially downloaded chapters exist, a redownload button.
 * The menu button copies the row's id, title, type and position into fields and opens an
 * ItemActionDialog whose entries all go to dialogClickListener, which reads those fields, so they
 * must be set first. The redownload button opens a confirm dialog held in the dialog field.
 * Confirming re-queues each chapter through DownloadManager and opens the book's download queue
 * screen.
 */
package com.evrivex.manga.intlnew.business.module.download.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.DialogWindowHelper;
import com.evrivex.manga.intlnew.business.base.to.BaseTO;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.fragment.DownloadFragmentView;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.download.to.DownloadBookTo;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.DownLoadQueueDetialActivity;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.manager.DownloadManager;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

public class DownloadedBookAdapter extends BaseAdapter

{
    /**
     * These are the backing rows. setBookList swaps them and replaces null with an empty list,
     * while the constructor stores whatever it is given.
     */
    private List<DownloadBookTo> bookList;
    private LayoutInflater inflater;
    private Activity activity;
    private Dialog dialog;
    /**
     * The selection from the last tapped menu button, which dialogClickListener reads. position
     * stays -1 until the first tap.
     */
    private String bookId = null;
    private String bookTitle = null;
    private String bookType = null;
    private int position = -1;
    /**
     * DAO used for chapter counts, chapter lookups, status updates and deletions; it is also
     * handed to DownloadManager.startDownload.
     */
    private DownloadChapterDao downloadManager;
    private DownloadFragmentView fragmentView;

    public DownloadedBookAdapter(List<DownloadBookTo> bookList, Activity context,
                                 DownloadChapterDao downloadManager, DownloadFragmentView fragmentView) {
        super();
        this.bookList = bookList;
        this.activity = context;
        this.inflater = LayoutInflater.from(context);
        this.downloadManager = downloadManager;
        this.fragmentView = fragmentView;
    }

    /**
     * Replaces the data and redraws; null becomes an empty list so getCount and getView keep
     * working.
     */
    public void setBookList(List<DownloadBookTo> bookList) {
        this.bookList = bookList;
        if (this.bookList == null) {
            this.bookList = new ArrayList<DownloadBookTo>();
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookList.get(position);
    }

    /**
     * Rows have no stable ids, so the position serves as the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled row views are reused as they come, so every bind resets the texts, the listeners
     * and the redownload button's visibility; leaving any out would show a previous book's state.
     * Each bind also runs two DAO queries for the book.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final DownloadBookTo book = bookList.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.download_manga_lv_item, null);
        }
        int count = downloadManager.countByStatus(book.getBookID(),
                "3", book.getType());

        final List<AddedToDownloadTO> chapters = downloadManager
                .findPartiallyDownloadedChapters(book.getBookID(),
                        "3", book.getType());
        ImageView v = (ImageView) view.findViewById(R.id.mangaPopListItemIV);
        TextView reading = (TextView) view.findViewById(R.id.mangaPopItemTop);
        TextView bookName = (TextView) view.findViewById(R.id.mangaPopItemMiddle);
        TextView authorName = (TextView) view.findViewById(R.id.mangaPopItemBottom);

        ImageView downloadMangaShowAlertDialog = (ImageView) view.findViewById(R.id.downloadMangaShowAlertDialogIM);
        ImageView redownload = (ImageView) view.findViewById(R.id.mangaPopItemImageBottom);

        ImageLoaderHelper.getInstance().display(book.getImageUrl(), v, R.drawable.ic_img_loading_book);
        // Views are filled by their place in the layout, not by their names: the top text gets the
        // title, the middle gets the author and the bottom gets the downloaded count.
        reading.setText(book.getTitle());
        bookName.setText(book.getAuthor());
        authorName.setText(activity.getString(R.string.downloaded) + " " + count);
        final String title = book.getTitle();
        final String id = book.getBookID();
        final String type = book.getType();

        // The tap records this row's book in the fields that dialogClickListener reads later; the
        // captured finals tie each listener to the book bound at that time.
        downloadMangaShowAlertDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bookId = id;
                bookTitle = title;
                bookType = type;
                DownloadedBookAdapter.this.position = position;
                showDeleteDialog(book);
            }
        });
        // The redownload button appears only when at least one partially downloaded chapter
        // exists, and its listener receives that same list as captured at bind time.
        if (chapters.size() > 0) {
            redownload.setVisibility(View.VISIBLE);
            redownload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showRedownloadDialog(chapters, book);

                }

            });
        } else {
            redownload.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Shared handler for both dialogs, dispatching on the clicked view's id. The redownload
     * dialog's "no" button dismisses the dialog field. The item-dialog entries use the bookId,
     * bookTitle, bookType and position set by the last menu tap, and close the dialog returned by
     * ItemActionDialog.getDialog().
     */
    private View.OnClickListener dialogClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.alertDialogNo: {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                break;
                //查看章节
                case R.id.downloadAlertDialogStartingReading: {
                    // Opens the downloaded detail with the last flag false; the delete case below
                    // passes true.
                    if (bookId != null) {
                        fragmentView.gotoDownloadedDetial(bookId, bookTitle, bookType, false);
                        ItemActionDialog.getDialog().dismiss();
                    }
                }
                break;
                //删除章节
                case R.id.downloadAlertDialogDelete: {
                    fragmentView.gotoDownloadedDetial(bookId, bookTitle, bookType, true);
                    ItemActionDialog.getDialog().dismiss();
                }
                break;
                //删除
                case R.id.downloadAlertDialogDeleteAll: {
                    // Deletes the book's status "3" chapters, then drops the row at the recorded
                    // position before notifyDataSetChanged so the list redraws without it. It then
                    // closes the item dialog and lets the fragment refresh its info view.
                    if (bookId != null) {
                        removeFailedChapters(bookId, bookType);
                        bookList.remove(position);
                        DownloadedBookAdapter.this.notifyDataSetChanged();
                        ItemActionDialog.getDialog().dismiss();
                        fragmentView.downloadedBooksInfoView();
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * 重新下载对话框
     */
    private void showRedownloadDialog(final List<AddedToDownloadTO> chapters,
                                      final DownloadBookTo downloadBook) {
        // Builds the confirm dialog from the shared alert layout. The left button, labelled with
        // the ok string, goes through dialogClickListener, which dismisses the dialog field
        // assigned below.
        LayoutInflater factory = LayoutInflater.from(activity);
        final View textEntryView = factory.inflate(R.layout.alert_dialog, null);

        TextView alertDialogTitle = (TextView) textEntryView
                .findViewById(R.id.alertDialogTitle);
        TextView alertDialogcontent = (TextView) textEntryView
                .findViewById(R.id.alertDialogcontent);
        TextView alertDialogNo = (TextView) textEntryView
                .findViewById(R.id.alertDialogNo);
        TextView alertDialogYes = (TextView) textEntryView
                .findViewById(R.id.alertDialogYes);
        alertDialogTitle.setText(activity.getString(R.string.redownload_dialog_title));
        alertDialogcontent.setText(activity.getString(R.string.redownload_dialog_book_content));
        alertDialogNo.setText(activity.getString(R.string.ok));
        alertDialogYes.setText(activity.getString(R.string.redownload));

        alertDialogNo.setOnClickListener(dialogClickListener);
        alertDialogYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is re-queued unless a network is available and
                // BookInfoStore.requestFailed is false; otherwise a toast is shown and the dialog
                // closes.
                if (NetworkChecker.isNetworkAvailable(activity) && !BookInfoStore.requestFailed) {
                    if (chapters != null && chapters.size() > 0) {
                        for (final AddedToDownloadTO chapter : chapters) {
                            final String rootDir = ChapterContentLoader.getChapterDir(chapter.getRootDir());
                            List<String> content = DownloadInfoStore
                                    .loadContent(chapter.getResource(),
                                            chapter.getBookName(),
                                            chapter.getChapterID(), chapter.getRootDir());
                            // With no stored page list, the chapter is re-queued only if
                            // loadFailedTask finds a record; without one the chapter is skipped.
                            // Example: for chapter id "12", once a failed task is found, the
                            // record "12_failed" is deleted before the new request is sent.
                            if (content == null) {
                                AddedToDownloadTO failTask = DownloadInfoStore
                                        .loadFailedTask(chapter.getResource(),
                                                chapter.getBookName(),
                                                chapter.getChapterID(), rootDir);
                                if (failTask != null) {
                                    LiteHttpClient liteHttpClient = LiteHttpClient.a(activity);
                                    HttpAsyncExcutor executor = new HttpAsyncExcutor();
                                    final String failedId = chapter.getChapterID() + "_failed";
                                    DownloadInfoStore.deleteInfo(chapter.getResource(),
                                            chapter.getBookName(), failedId, rootDir);
                                    executor.a(liteHttpClient, new Request(chapter.getDownloadUrl()), new
                                            HttpModelHandler<JsonTO>() {

                                                @Override
                                                protected void a(JsonTO o, Response response) {
                                                    List<String> mangaContent = o.getMangaContent();
                                                    chapter.setMangaContent(mangaContent);
                                                    DownloadInfoStore.saveInfo(chapter.getResource(), chapter.getBookName(),
                                                            chapter.getChapterID(), o.getMangaContent(), rootDir);
                                                    chapter.setStatus("0");
                                                    DownloadManager.getInstance().startDownload(activity, downloadManager, chapter);
                                                }

                                                @Override
                                                protected void a(HttpException e, Response response) {
                                                    DownloadInfoStore.saveInfo(chapter.getResource(),
                                                            chapter.getBookName(), failedId, chapter, rootDir);
                                                }
                                            });
                                }
                            } else {
                                // Stored pages exist, so the chapter goes straight back to
                                // DownloadManager with status "0" in memory, and its DAO row is
                                // then set to "1".
                                chapter.setMangaContent(content);
                                chapter.setStatus("0");
                                DownloadManager.getInstance().
                                        startDownload(activity, downloadManager, chapter);
                                downloadManager.updateStatus(chapter.getId(), "1");
                            }
                        }
                        // The queue screen opens once the loop ends. It is addressed by the
                        // DownloadBookTo passed in, not by the bookId field.
                        Intent intent = new Intent(activity, DownLoadQueueDetialActivity.class);
                        String bookName = downloadBook.getTitle();
                        String bookId = downloadBook.getBookID();
                        String type = downloadBook.getType();
                        intent.putExtra("bookId", bookId);
                        intent.putExtra("bookName", bookName);
                        intent.putExtra("type", type);
                        activity.startActivity(intent);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                } else {
                    ToastUtils.showLongToastRes(activity, R.string.network_unavailabe);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });
        // Assigning the dialog field here is what lets the "no" branch of dialogClickListener and
        // the yes handler dismiss this dialog.
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(textEntryView);
        dialog.show();
        DialogWindowHelper dialogWindow = new DialogWindowHelper();
        dialogWindow.dimBackground(dialog);
        dialog.setCanceledOnTouchOutside(false);// 禁止touch其他区域消失
    }

    // 已下载书籍的操作对话框
    private void showDeleteDialog(BaseTO item) {
        // Shows the dividers and the reading, summary, delete and delete-all entries, and relabels
        // delete as deleting chapters. Taps on reading, delete and delete-all are routed to
        // dialogClickListener.
        ItemActionDialog itemDialog = new ItemActionDialog(activity, item);

        itemDialog.titleDivider.setVisibility(View.VISIBLE);// divider

        itemDialog.startReadingView.setVisibility(View.VISIBLE);
        itemDialog.startReadingDivider.setVisibility(View.VISIBLE);// 阅读点

        itemDialog.summaryView.setVisibility(View.VISIBLE);
        itemDialog.summaryDivider.setVisibility(View.VISIBLE);// 详情点

        itemDialog.deleteView.setVisibility(View.VISIBLE);
        itemDialog.deleteView.setText(activity.getString(R.string.delete_chapter));
        itemDialog.deleteDivider.setVisibility(View.VISIBLE);// 删除

        itemDialog.deleteAllView.setVisibility(View.VISIBLE);

        itemDialog.startReadingView.setOnClickListener(dialogClickListener);
        itemDialog.deleteView.setOnClickListener(dialogClickListener);
        itemDialog.deleteAllView.setOnClickListener(dialogClickListener);
    }

    /**
     * Deletes every chapter of the book and type whose status is "3": its files go through
     * cleanupChapter and its info record through DownloadInfoStore, then all their DAO rows are
     * removed in one deleteByIds call.
     */
    public void removeFailedChapters(String bookId, String type) {
        List<AddedToDownloadTO> chapters = downloadManager.findChaptersByBookAndType(bookId, type);
        List<Integer> ids = new ArrayList<Integer>();
        Integer[] idsArray = new Integer[chapters.size()];
        for (int i = 0; i < chapters.size(); i++) {
            AddedToDownloadTO chapter = chapters.get(i);
            String status = chapter.getStatus();
            if ("3".equals(status)) {
                ids.add(chapter.getId());
                cleanupChapter(chapter);
                DownloadInfoStore
                        .deleteInfo(chapter.getResource(), chapter.getBookName(),
                                chapter.getChapterID(),
                                chapter.getRootDir());
            }
        }
        // toArray fills the pre-sized array in place. With 5 chapters of which 2 match,
        // deleteByIds gets a length-5 array holding the 2 ids followed by nulls. With no match it
        // gets an array of nulls, or a length-0 one when the book has no chapters.
        idsArray = (Integer[]) ids.toArray(idsArray);
        downloadManager.deleteByIds(idsArray);
    }

    private void cleanupChapter(AddedToDownloadTO chapter) {
        ChapterContentLoader.removeChapterFiles(chapter);
    }
}
