/*
 * Lets the user pick chapters of one book and queue them for download. The book comes either as a
 * JsonTO in the intent extras or, when only type and ID extras are present, is fetched through
 * RetrieveDataService and handed back through notifyDataSetChanged. populateData drops chapters
 * already stored for the book, and ChapterAdapter shows the rest with checkboxes; their ticks live
 * in checkedStates and the chosen chapters collect in selectedChapters. The download icon saves
 * the book and the chosen chapters on a background thread, starts the download queue and then
 * finishes the activity, first showing an interstitial ad to unverified users when one is ready.
 */
package com.evrivex.manga.intlnew.business.module.download.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadBookDao;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.download.to.DownloadBookTo;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddToDownloadActivity extends BaseActivity {

    /**
     * Holds a row's title and checkbox in the row view's tag, so a recycled row skips
     * findViewById.
     */
    class ViewHolder {
        TextView title = null;
        CheckBox checkBox = null;
    }

    /**
     * Adapter over the chapters list. Row checkboxes read and write the shared checkedStates map,
     * keyed by convertPosition rather than by the displayed row.
     */
    class ChapterAdapter extends BaseAdapter {
        /**
         * Empties selectedChapters and puts false for each index from 0 to size-1. This gives
         * getView an entry for every index when it unboxes the map value.
         */
        public void clearSelections() {
            selectedChapters.clear();
            for (int i = 0; i < chapters.size(); i++)
                getCheckedMap().put(i, false);
        }

        @Override
        public int getCount() {
            return chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            ViewHolder viewHolder = null;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in its tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.add_to_download_content_item,
                        null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.addToDownloadContentTX);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.addToDownloadContentCB);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (chapters.size() > 0) {
                JsonTO chapter = chapters.get(position);
                viewHolder.title.setText(chapter.getTitle());

                // The map key for this row is the position in ascending order and is mirrored when
                // descending. For example, with 10 chapters sorted descending, row 0 uses key 9.
                final int index = convertPosition(position);
                // A fresh listener is set on every bind. Without it, a recycled checkbox would
                // keep the listener, and so the position, of the row it showed before.
                viewHolder.checkBox.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // By the time onClick runs the checkbox has already toggled, so isChecked
                        // is the new state. The chapter is added to or removed from
                        // selectedChapters, its map entry is updated and checkedCount moves by
                        // one.
                        if (((CheckBox) v).isChecked()) {
                            handleDownloadList(position, true);
                            getCheckedMap().put(index, true);
                            checkedCount++;
                        } else {
                            handleDownloadList(position, false);
                            getCheckedMap().put(index, false);
                            checkedCount--;
                        }
                        // Keeps the select-all box in step: it is ticked only when every displayed
                        // chapter is checked, for example 3 of 3.
                        if (checkedCount == chapters.size()) {
                            selectAllBox.setChecked(true);
                        } else {
                            selectAllBox.setChecked(false);
                        }
                    }
                });

                // setChecked does not fire the OnClickListener, so restoring a recycled row's
                // state here leaves the selection list and the counter untouched.
                viewHolder.checkBox.setChecked(getCheckedMap().get(index));
            }
            return convertView;
        }

        /**
         * Returns the static checkedStates map itself, not a copy owned by the adapter.
         */
        public HashMap<Integer, Boolean> getCheckedMap() {
            return checkedStates;
        }
    }

    private LayoutInflater inflater;
    private JsonTO book;
    private List<JsonTO> chapters;
    private ListView chapterListView;
    private CheckBox selectAllBox;
    private ImageView sortIcon;
    private Bundle extras;
    /**
     * Count of checked rows, compared with chapters.size() to decide whether the select-all box is
     * ticked.
     */
    private int checkedCount;
    /**
     * Static, so every instance of this activity shares one map; initParams replaces it with a new
     * empty map on each creation.
     */
    private static HashMap<Integer, Boolean> checkedStates;
    private ChapterAdapter adapter;
    /**
     * Chapters the user has ticked, in click order; download() saves these.
     */
    private List<AddedToDownloadTO> selectedChapters;
    /**
     * Snapshot of selectedChapters.size() taken on the download click and read by the toast in
     * doDownload.
     */
    private int selectedCount;
    /**
     * True while chapters is held in reversed order; convertPosition and the sort toggle read it.
     */
    private boolean sortDescending = false;
    private TextView titleText;

    private DownloadChapterDao downloadChapterDao;
    private List<AddedToDownloadTO> allChapters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        prepareActionBar();
        registerListeners();
    }

    /**
     * Writes the book record before its chapters. Both steps run on the worker thread started by
     * doDownload.
     */
    private void download() {
        saveDownloadBook();
        saveDownloadBookChapters();
    }

    /**
     * Inserts the book row and saves its book info only when no record exists for the same ID
     * string and type. Later downloads from the same book therefore add chapters without a second
     * book row.
     */
    private void saveDownloadBook() {
        DownloadBookTo downloadBookTo = new DownloadBookTo();
        DownloadBookDao dbDownloadedItem = new DownloadBookDao(
                this.requestHelper);
        if (!dbDownloadedItem.exists(book.getId()
                .toString(), book.getType())) {
            downloadBookTo.setBookID(book.getId()
                    .toString());
            downloadBookTo.setAuthor(book.getAuthor());
            downloadBookTo.setImageUrl(book.getImageUrl());
            downloadBookTo.setTitle(book.getTitle());
            downloadBookTo.setType(book.getType());
            downloadBookTo.setSummary(book.getSummary());
            downloadBookTo.setCategory(book.getCategory());
            dbDownloadedItem.insert(downloadBookTo);
            saveDownloadBookInfo();
        }
    }

    private void saveDownloadBookInfo() {
        BookInfoStore.saveBookInfo(book, book.getType());
    }

    /**
     * Saves every entry of selectedChapters against the current book through a new DAO bound to
     * requestHelper.
     */
    private void saveDownloadBookChapters() {
        DownloadChapterDao downloadChapterDao = new DownloadChapterDao(
                this.requestHelper);
        downloadChapterDao.insertChapters(selectedChapters, book);
    }

    /**
     * With extras but no book object, the book has to be fetched, and the title and select-all box
     * stay hidden until notifyDataSetChanged gets the result. Otherwise the list is rebuilt from
     * the book already held.
     */
    private void retrieveData() {

        if (this.extras != null && this.book == null) {
            titleText.setVisibility(View.GONE);
            selectAllBox.setVisibility(View.GONE);
            new RetrieveDataService(this).fetchData("http://api.mangaserver.example/mangaapi/android/common/book/"
                    + extras.getString(ExtraKeys.EXTRA_TYPE) + "/"
                    + extras.getString(ExtraKeys.EXTRA_BOOK_ID));

        } else {
            populateData();
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("UseSparseArrays")
    private void initParams() {
        chapterListView = (ListView) findViewById(R.id.addToDownloadContent);
        inflater = LayoutInflater.from(this);
        selectedChapters = new ArrayList<AddedToDownloadTO>();
        titleText = (TextView) findViewById(R.id.addToDownloadTitleTX);
        selectAllBox = (CheckBox) findViewById(R.id.addToDownloadTitleCB);
        sortIcon = (ImageView) findViewById(R.id.addToDownloadTitleSort);
        chapters = new ArrayList<JsonTO>();
        extras = getIntent().getExtras();

        // The book extra may be absent even when extras exist. book then stays null and
        // retrieveData fetches it.
        if (extras != null) {
            book = (JsonTO) extras.get(ExtraKeys.EXTRA_JSON_TO);
        }
        checkedStates = new HashMap<Integer, Boolean>();
    }

    private void prepareActionBar() {
        String title = getResources().getString(R.string.addToDownload);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
        // Shows the action bar download icon; registerListeners attaches clickListener to it.
        downloadIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds chapters from the book's child list minus the chapters already stored for this book
     * and type, then resets all selections. Does nothing while book is null.
     */
    public void populateData() {
        if (book != null) {
            this.downloadChapterDao = new DownloadChapterDao(
                    this.requestHelper);
            // Chapters already recorded for this book and type; a null result is treated as none.
            this.allChapters = this.downloadChapterDao.findChaptersByBookAndType(book.getId()
                    .toString(), book.getType());
            List<String> alreadyExistChapterIds = new ArrayList<String>();
            if (this.allChapters != null) {
                for (AddedToDownloadTO addedToDownloadTO : this.allChapters) {
                    alreadyExistChapterIds.add(addedToDownloadTO.getChapterID());
                }
            }
            JsonTO title = new JsonTO();
            title.setTitle(book.getTitle());
            titleText.setText(book.getTitle());
            this.chapters = new ArrayList<JsonTO>();
            // Copies the child list into a new ArrayList, so removing stored chapters below does
            // not touch the book's own list.
            this.chapters.addAll(this.book.getChild());
            if (this.chapters != null && this.chapters.size() > 0) {
                // skip chapters that are already queued for download
                for (int i = this.chapters.size() - 1; i >= 0; --i) {
                    // Walking from the end means a removal only shifts entries already visited.
                    // For example, removing index 4 of 6 still leaves indices 0 to 3 to check.
                    if (alreadyExistChapterIds.contains(this.chapters.get(i)
                            .getId()
                            .toString())) {
                        this.chapters.remove(i);
                    }
                }
                // Selections are reset after filtering so the map keys 0 to size-1 match the new
                // list. With an empty list they are left as they were.
                adapter.clearSelections();
            }

        }
    }

    /**
     * Builds a new adapter on each resume. It then swaps the fast-scroll thumb for the app's
     * drawable through reflection into AbsListView's private mFastScroller.
     */
    private void initListView() {
        adapter = new ChapterAdapter();
        chapterListView.setAdapter(adapter);

        // replace the fast-scroll thumb image through reflection
        Field mScrollCacheField = null;
        try {
            mScrollCacheField = AbsListView.class.getDeclaredField("mFastScroller");
            // mFastScroller
            if (!mScrollCacheField.isAccessible()) {
                mScrollCacheField.setAccessible(true);
            }
            Object obj = mScrollCacheField.get(chapterListView);
            // The scroller's fields differ by platform version. Before KitKat the thumb is a
            // Drawable field that is replaced directly; from KitKat on it is an ImageView whose
            // image is changed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Field mScrollCacheField2 = mScrollCacheField.getType().getDeclaredField("mThumbDrawable");
                mScrollCacheField2.setAccessible(true);
                Drawable oldDrawable = (Drawable) mScrollCacheField2.get(obj);
                mScrollCacheField2.set(obj, getResources().getDrawable(R.drawable.scrollbar_track_vertical));
            } else {
                Field mScrollCacheField2 = mScrollCacheField.getType().getDeclaredField("mThumbImage");
                mScrollCacheField2.setAccessible(true);
                ImageView thumbView = (ImageView) mScrollCacheField2.get(obj);
                thumbView.setImageResource(R.drawable.scrollbar_track_vertical);
                mScrollCacheField2.set(obj, thumbView);
            }
        } catch (SecurityException e) {
            // The four caught reflection exceptions are only printed, leaving the default thumb in
            // place.
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three views share clickListener, which tells them apart by view ID.
     */
    private void registerListeners() {
        downloadIcon.setOnClickListener(clickListener);
        selectAllBox.setOnClickListener(clickListener);
        sortIcon.setOnClickListener(clickListener);
    }

    /**
     * Callback for the fetch started in retrieveData; the tag is not read. The fetched book
     * replaces the current one, the list is rebuilt and the header views hidden earlier are shown
     * again.
     */
    @Override
    public void notifyDataSetChanged(final JsonTO data, final int tag) {
        this.book = data;
        populateData();
        titleText.setVisibility(View.VISIBLE);
        selectAllBox.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps selectedChapters in step with a checkbox, using the chapter at this position in the
     * current, possibly reversed, list. Unchecking removes the first entry with a matching chapter
     * ID. Checking appends a new entry without looking for an existing one, which is why
     * select-all clears the list first.
     */
    private void handleDownloadList(int position, boolean isChecked) {
        JsonTO chapterTO = this.chapters.get(position);
        // remove chapter from list if being unselected
        if (!isChecked) {
            for (int i = 0; i < selectedChapters.size(); i++) {
                AddedToDownloadTO addedToDownloadTO = selectedChapters.get(i);
                if (addedToDownloadTO != null
                        && chapterTO.getId()
                        .toString()
                        .equals(addedToDownloadTO.getChapterID())) {
                    selectedChapters.remove(i);
                    break;
                }
            }
        } else {
            AddedToDownloadTO selectedChapter = new AddedToDownloadTO();
            selectedChapter.setIschecked(isChecked);
            selectedChapter.setTitle(chapterTO.getTitle());
            selectedChapter.setChapterID(chapterTO.getId()
                    .toString());
            selectedChapter.setType(chapterTO.getType());
            // The chapter number comes from the chapter's own position field, not from its row.
            selectedChapter.setChapterNumber(chapterTO.getPosition());
            selectedChapters.add(selectedChapter);
        }
    }

    private void dataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the download icon, the sort icon and the select-all box.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.showDownloadIcon:
                // Nothing happens when no chapter is selected. The count is stored before
                // doDownload because its toast reads it.
                selectedCount = selectedChapters.size();
                if (selectedCount != 0) {
                    doDownload();

                    // The download thread has already started at this point. The interstitial is
                    // shown only when it is ready and the user is not verified, and the activity
                    // finishes when the ad is hidden; otherwise it finishes at once.
                    if (AppLovinInterstitialAd.isAdReadyToDisplay(AddToDownloadActivity.this) && !UserApi.isVerified(AddToDownloadActivity.this)) {
                        AppLovinInterstitialAdDialog interstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(AddToDownloadActivity.this), AddToDownloadActivity.this);
                        interstitialAdDialog.show();
                        interstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                            @Override
                            public void adDisplayed(AppLovinAd appLovinAd) {

                            }

                            @Override
                            public void adHidden(AppLovinAd appLovinAd) {
                                finish();
                            }
                        });
                    } else {
                        finish();
                    }
                }
                break;
            case R.id.addToDownloadTitleSort:
                // Both branches reverse the list, since a reversal undoes itself; only the flag
                // differs.
                if (!sortDescending) {
                    sortDescending = true;
                    convertChapterList();
                } else {
                    sortDescending = false;
                    convertChapterList();
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.addToDownloadTitleCB:
                // select all
                if (selectAllBox.isChecked()) {
                    // Clearing first keeps handleDownloadList, which appends, from adding a
                    // chapter twice. Every index is then marked and checkedCount set to the full
                    // size.
                    selectedChapters.clear();
                    for (int i = 0; i < chapters.size(); i++) {
                        adapter.getCheckedMap()
                                .put(i, true);
                        handleDownloadList(i, true);
                    }
                    checkedCount = chapters.size();
                    dataChanged();
                } else {
                    // Only rows currently marked are unchecked and removed, with one decrement
                    // each. For example, 5 marked rows out of 8 give 5 removals.
                    for (int i = 0; i < chapters.size(); i++) {
                        if (adapter.getCheckedMap()
                                .get(i)) {
                            adapter.getCheckedMap()
                                    .put(i, false);
                            handleDownloadList(i, false);
                            checkedCount--;
                        }
                    }
                    dataChanged();
                }
                break;
            default:
                break;
            }

        }
    };

    /**
     * Shows the count toast, then on a new thread saves the book and chapters, starts the download
     * queue for the book and reports the action. The icon is made unclickable so a second tap
     * cannot queue the same selection again.
     */
    private void doDownload() {
        ToastUtils.showToast(this,getString(R.string.prompt_add_download_count, selectedCount));
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
                DownloadInfoStore.startQueue(AddToDownloadActivity.this, book.getId()
                        .toString(), "first_download", requestHelper, book.getType());
                AnalyticsReporter.reportAction(AddToDownloadActivity.this, book.getType(), book.getTitle(), 1, "download");
            }
        }).start();

        // Reset only after the toast above has read it.
        selectedCount = 0;
        downloadIcon.setClickable(false);
    }

    /**
     * Reverses chapters in place through a copy, for example [a, b, c] becomes [c, b, a].
     */
    private void convertChapterList() {
        List<JsonTO> tempList = new ArrayList<JsonTO>();
        tempList.addAll(chapters);
        chapters.clear();
        for (int i = tempList.size() - 1; i >= 0; --i) {
            chapters.add(tempList.get(i));
        }
    }

    // maps a displayed row back to its index in the original chapter order
    private int convertPosition(int position) {
        // With 5 chapters in descending order, row 1 maps to 5 - 1 - 1 = 3; in ascending order the
        // row comes back unchanged.
        int value = position;
        if (sortDescending) {
            value = chapters.size() - position - 1;
        }
        return value;
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_add_to_download;
    }

    /**
     * initListView must run before retrieveData, because both retrieveData and populateData call
     * into the adapter. Running both here rebuilds the list and clears the selections on every
     * return to the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initListView();
        retrieveData();
    }
}
