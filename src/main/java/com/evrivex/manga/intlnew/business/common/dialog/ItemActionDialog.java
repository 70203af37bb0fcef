/*
 * A custom dialog shows per-item actions for a book entry: open its chapters or summary, add it to
 * downloads, remove it from favorites or recent history, or clear all history of its type.
 * Construction inflates one shared layout and hides every optional row and divider, leaving only
 * the title and cancel button visible. The dialog is then shown and the click handlers are wired.
 * The row fields are public, so which actions appear is set outside this class. A single click
 * listener handles both the main dialog and a second yes/no confirmation dialog for clearing
 * history. An optional ActionCallback is told after any change to favorites or recents.
 */
package com.evrivex.manga.intlnew.business.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.to.BaseTO;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.download.activity.AddToDownloadActivity;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.recent.manager.RecentManager;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.usertools.sync.QueueSyncManager;

public class ItemActionDialog {
    public TextView titleView;
    public TextView chaptersView;
    public TextView summaryView;
    public TextView downloadView;
    private Button cancelButton;

    public TextView deleteAllView;
    public TextView deleteView;
    public TextView startReadingView;
    public TextView clearHistoryView;

    public TextView editDownloadingView;
    public TextView startDownloadingView;
    public TextView recentDeleteView;

    public View titleDivider;
    public View chaptersDivider;
    public View summaryDivider;
    public View downloadDivider;
    public View startReadingDivider;
    public View clearHistoryDivider;
    public View editDownloadingDivider;
    public View startDownloadingDivider;
    public View deleteDivider;

    private Dialog clearHistoryDialog;
    private RecentManager recentStore;
    private LayoutInflater inflater;

    private String title;
    private BaseTO item;
    private Activity activity;
    private ActionCallback callback;
    private FavoritesManager favoritesStore;

    /**
     * Static, so each new instance replaces it and getDialog returns the one shown most recently.
     * The click handlers dismiss through this field too.
     */
    private static Dialog dialog;

    /**
     * The dialog is built and shown inside the constructor, so a callback set afterwards is
     * already in place before any click can happen.
     */
    public ItemActionDialog(Activity activity, BaseTO item) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.item = item;
        setupDialog();
    }

    public ItemActionDialog(Activity activity, BaseTO item, String title) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.item = item;
        this.title = title;
        setupDialog();
    }

    /**
     * The order matters: views must be bound before they are hidden, and the dialog is shown
     * before the listeners are attached.
     */
    private void setupDialog() {
        View view = inflater.inflate(R.layout.download_alert_dialog_content, null);
        bindViews(view);
        hideAllViews();
        showDialog(view);
        setClickListeners();
    }

    public static Dialog getDialog() {
        return dialog;
    }

    private void bindViews(View view) {
        // The managers are created here with the activity, so each dialog instance gets its own
        // favorites and recent stores.
        favoritesStore = new FavoritesManagerImpl(activity);
        recentStore = new RecentManager(activity);

        cancelButton = (Button) view.findViewById(R.id.canclelBtn);

        titleView = (TextView) view.findViewById(R.id.downloadAlertDialogTitle);
        chaptersView = (TextView) view.findViewById(R.id.downloadAlertDialogChapters);
        summaryView = (TextView) view.findViewById(R.id.downloadAlertDialogSummary);
        downloadView = (TextView) view.findViewById(R.id.downloadAlertDialogDownload);
        deleteView = (TextView) view.findViewById(R.id.downloadAlertDialogDelete);
        deleteAllView = (TextView) view.findViewById(R.id.downloadAlertDialogDeleteAll);
        startReadingView = (TextView) view.findViewById(R.id.downloadAlertDialogStartingReading);

        clearHistoryView = (TextView) view.findViewById(R.id.downloadAlertDialogClearAllHistory);

        editDownloadingView = (TextView) view.findViewById(R.id.downloadAlertDialogEditDownLoading);
        startDownloadingView = (TextView) view.findViewById(R.id.downloadAlertDialogStartDownLoading);
        recentDeleteView = (TextView) view.findViewById(R.id.downloadAlertDialogRecentDelete);

        titleDivider = view.findViewById(R.id.downloadAlertDialogTitleDivider);
        chaptersDivider = view.findViewById(R.id.downloadAlertDialogChaptersDivider);
        summaryDivider = view.findViewById(R.id.downloadAlertDialogSummaryDivider);
        downloadDivider = view.findViewById(R.id.downloadAlertDialogDownloadDivider);
        startReadingDivider = view.findViewById(R.id.downloadAlertDialogStartingReadingDivider);

        clearHistoryDivider = view.findViewById(R.id.downloadAlertDialogClearAllHistoryDivider);
        editDownloadingDivider = view.findViewById(R.id.downloadAlertDialogEditDownLoadingDivider);
        startDownloadingDivider = view.findViewById(R.id.downloadAlertDialogStartDownLoadingDivider);

        deleteDivider = view.findViewById(R.id.downloadAlertDialogDeleteDivider);

        // A non-empty explicit title wins; otherwise the item's own title is used, and a null item
        // gives an empty title.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        else {
            titleView.setText(item == null ? "" : item.getTitle());
        }
    }

    /**
     * This hides every optional row and divider, including the title divider. The title and cancel
     * button stay visible.
     */
    private void hideAllViews() {
        chaptersView.setVisibility(View.GONE);
        summaryView.setVisibility(View.GONE);
        downloadView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
        deleteAllView.setVisibility(View.GONE);
        startReadingView.setVisibility(View.GONE);

        clearHistoryView.setVisibility(View.GONE);

        editDownloadingView.setVisibility(View.GONE);
        startDownloadingView.setVisibility(View.GONE);

        recentDeleteView.setVisibility(View.GONE);

        titleDivider.setVisibility(View.GONE);
        chaptersDivider.setVisibility(View.GONE);
        summaryDivider.setVisibility(View.GONE);
        downloadDivider.setVisibility(View.GONE);
        startReadingDivider.setVisibility(View.GONE);

        clearHistoryDivider.setVisibility(View.GONE);
        editDownloadingDivider.setVisibility(View.GONE);
        startDownloadingDivider.setVisibility(View.GONE);

        deleteDivider.setVisibility(View.GONE);
    }

    /**
     * Outside touches are disabled only after show(), so the dialog closes only through its
     * buttons.
     */
    private void showDialog(View view) {
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(view);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Only these rows get the handler; the delete-all, start-reading, edit-downloading and
     * start-downloading rows stay without click handling here.
     */
    private void setClickListeners() {
        chaptersView.setOnClickListener(clickListener);
        summaryView.setOnClickListener(clickListener);
        downloadView.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        clearHistoryView.setOnClickListener(clickListener);
        deleteView.setOnClickListener(clickListener);
        recentDeleteView.setOnClickListener(clickListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * setupDialog attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                // These two ids belong to the confirmation dialog, which is only built in
                // showClearHistoryDialog. That is why clearHistoryDialog is set whenever these
                // cases run.
                case R.id.alertDialogNo:
                    if (clearHistoryDialog.isShowing()) {
                        clearHistoryDialog.dismiss();
                    }

                    break;

                case R.id.alertDialogYes:
                    // All recent entries of the item's type are removed, not just this item, so
                    // the item must be non-null here.
                    recentStore.deleteRecentsByType(item.getType());
                    if (callback != null) {
                        callback.onAction();
                    }
                    clearHistoryDialog.dismiss();
                    break;

                case R.id.downloadAlertDialogChapters:
                    Intent intent = new Intent(activity, DetailActivity.class);
                    Bundle bundle = new Bundle();

                    // The string book id is parsed to a long for the detail screen; a null item
                    // gives 0. This differs from the summary branch only by EXTRA_INDEX 2.
                    bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, item != null ? Long.valueOf(item.getBookID()) : 0);
                    bundle.putString(ExtraKeys.EXTRA_TYPE, item == null ? "" : item.getType());
                    bundle.putInt(ExtraKeys.EXTRA_INDEX, 2);
                    intent.putExtras(bundle);

                    dialog.dismiss();
                    activity.startActivity(intent);

                    break;

                case R.id.downloadAlertDialogSummary:
                    intent = new Intent(activity, DetailActivity.class);
                    bundle = new Bundle();

                    bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, item != null ? Long.valueOf(item.getBookID()) : 0);
                    bundle.putString(ExtraKeys.EXTRA_TYPE, item == null ? "" : item.getType());
                    intent.putExtras(bundle);

                    dialog.dismiss();
                    activity.startActivity(intent);
                    break;

                case R.id.downloadAlertDialogDownload:
                    intent = new Intent(activity, AddToDownloadActivity.class);
                    bundle = new Bundle();

                    // The download screen takes the book id as a string, unlike the detail screen,
                    // and a null item gives an empty id.
                    bundle.putString(ExtraKeys.EXTRA_BOOK_ID, item == null ? "" : item.getBookID());
                    bundle.putString(ExtraKeys.EXTRA_TYPE, item == null ? "" : item.getType());
                    intent.putExtras(bundle);

                    dialog.dismiss();
                    activity.startActivity(intent);
                    break;

                case R.id.downloadAlertDialogDelete:
                    // The type comparison ignores case. Non-community items are removed by their
                    // local id, while community items are removed by book id.
                    if (!AppConfig.communityType.equalsIgnoreCase(item.getType())) {
                        favoritesStore.delete(item.getId());
                    }
                    else {
                        // community entries are removed under both the image and community types
                        favoritesStore.deleteBook(BookTO.ShelfType.favorites, AppConfig.imageType, item.getBookID());
                        favoritesStore.deleteBook(BookTO.ShelfType.favorites, AppConfig.communityType, item.getBookID());
                    }

                    ToastUtils.showLongToastRes(activity, R.string.prompt_unfavorited);
                    if (callback != null) {
                        callback.onAction();
                    }
                    // The callback and dismiss run before the sync request is queued, so the list
                    // refresh does not wait on the database.
                    dialog.dismiss();

                    final MangaDatabase database = new MangaDatabase(activity, null);

                    // A sync removal is queued for every type except the image type, so community
                    // items are queued too.
                    if (!AppConfig.imageType.equalsIgnoreCase(item.getType())) {
                        QueueSyncManager.removeFavorite(activity, database, item.getBookID(), item.getType());
                    }
                    break;

                case R.id.downloadAlertDialogRecentDelete:
                    // This removes only this item's recent entry by its local id; like the delete
                    // branch it needs a non-null item.
                    recentStore.deleteRecent(item.getId());
                    if (callback != null) {
                        callback.onAction();
                    }
                    dialog.dismiss();
                    break;
                case R.id.downloadAlertDialogClearAllHistory:
                    // The action dialog closes before the confirmation opens, so after "no" the
                    // user is not returned to the action list.
                    dialog.dismiss();
                    showClearHistoryDialog();
                    break;

                case R.id.canclelBtn:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * The confirmation dialog reuses the shared listener, and its yes and no buttons go to the
     * alertDialogYes and alertDialogNo cases above.
     */
    private void showClearHistoryDialog(){
        View view = LayoutInflater.from(activity).inflate(R.layout.alert_dialog, null);
        TextView cleartitleView = (TextView) view.findViewById(R.id.alertDialogTitle);
        TextView cleartContentView = (TextView) view.findViewById(R.id.alertDialogcontent);
        TextView noView = (TextView) view.findViewById(R.id.alertDialogNo);
        TextView yesView = (TextView) view.findViewById(R.id.alertDialogYes);

        cleartitleView.setText(activity.getString(R.string.clear_history_tit));
        cleartContentView.setText(activity.getString(R.string.clear_history_context));
        noView.setText(activity.getString(R.string.no));
        yesView.setText(activity.getString(R.string.dialogPositiveButton));

        noView.setOnClickListener(clickListener);
        yesView.setOnClickListener(clickListener);

        // Each call builds a new confirmation dialog and replaces the field, so the yes and no
        // cases act on the most recent one.
        clearHistoryDialog = new Dialog(activity, R.style.dialog);
        clearHistoryDialog.setContentView(view);
        clearHistoryDialog.show();
        clearHistoryDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The callback is optional; every branch checks it for null before calling onAction.
     */
    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    public interface ActionCallback {
        public void onAction();
    }


}
