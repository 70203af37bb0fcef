/*
 * Shows one manga's chapters in a list, lets the user flip the order or search by the manga title,
 * and opens a chapter in the text or picture reader. onCreate copies the manga's child chapters
 * into chapterList and loads the download records. onCreateView supplies the views, and
 * onActivityCreated wires them. Sorting reverses chapterList in place while mangaInfo.getChild()
 * keeps the source order, so convertPosition maps rows back to source indexes. ChapterAdapter
 * colors each title from the read and download records. onResume and result code 101 reload those
 * records, and a return with request code 1 calls DetailActivity.updatePlayChapter.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.manga.activity.CartoonPictureActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.CartoonTextActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.business.module.search.activity.SearchResultActivity;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 漫画详情页的章节列表
 */
public class DetailChaptersFragment extends BaseFragment {

    private ListView chaptersListView;

    private ImageView sortView;

    private TextView searchView;

    /**
     * Rows in display order. This is a separate list filled from the manga's child list, so
     * reversing it leaves mangaInfo.getChild() in source order.
     */
    private List<JsonTO> chapterList;

    /**
     * True while chapterList holds the reversed order; convertPosition relies on this flag
     * matching the list.
     */
    private boolean sortDescending = false;

    private DownloadChapterDao downloadManager;

    private ReadBookChapterDao readRecordManager;

    private ChapterAdapter chapterAdapter;

    private JsonTO mangaInfo;

    /**
     * Download records with status "3" for this manga, loaded once in onCreate. Both the row
     * colors and the local-file lookup on click read this list.
     */
    private List<AddedToDownloadTO> downloadedChapters;

    /**
     * First visible row saved on each chapter click, reapplied by initListView when the list view
     * is built again.
     */
    private int scrollPosition;

    /**
     * Pixel offset saved with scrollPosition; when both are zero, initListView skips the restore.
     */
    private int scrollOffset;

    private String mangaViews;

    /**
     * Inflater from onCreateView, kept so ChapterAdapter can inflate rows.
     */
    private LayoutInflater layoutInflater3;

    /**
     * onActivityResult calls this when a reader opened from this list returns, so it must be set
     * through setDetailActivity before then.
     */
    private DetailActivity detailActivity;

    public void setDetailActivity(DetailActivity detailActivity) {
        this.detailActivity = detailActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manga comes serialized in the arguments under EXTRA_JSON_TO; its id, type, title and
        // children are used throughout the fragment.
        mangaInfo = (JsonTO) getArguments().get(ExtraKeys.EXTRA_JSON_TO);
        if (mangaInfo != null) {
            mangaViews = mangaInfo.getViews();
        }

        chapterList = new ArrayList<JsonTO>();
        // addAll copies the elements into a new list, which is why sorting does not reorder the
        // manga's own child list.
        chapterList.addAll(populateChapterList());

        downloadManager = new DownloadChapterDao(requestManager);
        readRecordManager = new ReadBookChapterDao(requestManager);

        // Queried by the manga id as a string, status "3" and the manga type.
        downloadedChapters = downloadManager.findChaptersByStatus(mangaInfo.getId().toString(),
                "3", mangaInfo.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manga_detail_chapters_fragment, container, false);
        chaptersListView = (ListView) view.findViewById(R.id.detailChaptersContent);
        sortView = (ImageView) view.findViewById(R.id.detailChaptersSort);
        searchView = (TextView) view.findViewById(R.id.detailChaptersSearch);
        layoutInflater3 = inflater;
        // Kept for the adapter, which exists only after onActivityCreated, once this method has
        // run.
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initListView();

        // Both branches flip the flag and reverse the list, so the two stay in step. For example,
        // [c1,c2,c3] becomes [c3,c2,c1] with sortDescending true, and a second click restores
        // both.
        sortView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sortDescending) {
                    sortDescending = false;
                    convertChapterList();
                } else {
                    sortDescending = true;
                    convertChapterList();
                }

                chapterAdapter.notifyDataSetChanged();
            }
        });

        // Opens search results for the manga title with index 0 and "searchOther" set to 1.
        // Nothing starts when the title is null or empty, although the intent is still built.
        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                Bundle bundle = new Bundle();
                String title = mangaInfo.getTitle();
                bundle.putString(ExtraKeys.EXTRA_INPUT_CRITERIA, title);
                bundle.putInt(ExtraKeys.EXTRA_INDEX, 0);
                bundle.putInt("searchOther", 1);
                intent.putExtras(bundle);

                if (title != null && !"".equals(title)) {
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Returns the manga's child list itself, or a new empty list when it is null, so chapterList
     * is never filled from null.
     */
    private List<JsonTO> populateChapterList() {
        if (mangaInfo.getChild() == null) {
            return new ArrayList<JsonTO>();
        } else {
            return mangaInfo.getChild();
        }
    }

    /**
     * Reverses chapterList in place through a temporary copy. The adapter keeps the same list
     * object, so notifyDataSetChanged is enough to show the new order.
     */
    private void convertChapterList() {
        List<JsonTO> temp = new ArrayList<JsonTO>();
        temp.addAll(chapterList);
        chapterList.clear();

        for (int i = temp.size() - 1; i >= 0; i--) {
            chapterList.add(temp.get(i));
        }
    }

    /**
     * Maps a displayed row to an index in mangaInfo.getChild(). With 10 chapters sorted
     * descending, row 0 gives 9 and row 9 gives 0; in ascending order the row is the index.
     */
    private int convertPosition(int position) {
        if (sortDescending) {
            return chapterList.size() - position - 1;
        } else {
            return position;
        }
    }

    private void initListView() {
        // Building the adapter reads the read-chapter records at once through loadData.
        chapterAdapter = new ChapterAdapter(chapterList);
        // listView滚动条样式
        try {
            // 获取mFastScroller属性
            Field filed = AbsListView.class.getDeclaredField("mFastScroller");
            // Reaches the list view's private fast-scroller object by reflection to replace its
            // thumb with R.drawable.scrollbar_track_vertical.
            if (!filed.isAccessible())
                filed.setAccessible(true);
            Object obj = filed.get(chaptersListView);

            // android4.4之前为mThumbDrawable，android4.4开始为mThumbImage
            if (Build.VERSION.SDK_INT < 19) {
                // Before API 19 the thumb is a Drawable field, which is overwritten with the new
                // drawable.
                Field thumbfiled = filed.getType()
                        .getDeclaredField("mThumbDrawable");
                thumbfiled.setAccessible(true);
                Drawable thumbDrawable = (Drawable) thumbfiled.get(obj);
                thumbfiled.set(obj, getResources().getDrawable(R.drawable.scrollbar_track_vertical));
            } else {
                // From API 19 the thumb is an ImageView; its image is changed and the same view is
                // written back.
                Field thumbfiled = filed.getType()
                        .getDeclaredField("mThumbImage");
                thumbfiled.setAccessible(true);
                ImageView thumbImageView = (ImageView) thumbfiled.get(obj);
                thumbImageView.setImageResource(R.drawable.scrollbar_track_vertical);
                thumbfiled.set(obj, thumbImageView);
            }
        } catch (SecurityException e) {
            // A reflection failure is only printed, and the list keeps its default thumb.
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        chaptersListView.setAdapter(chapterAdapter);
        chaptersListView.setOnItemClickListener(itemClickListener);
        // Restores the scroll spot saved by the last chapter click, so a rebuilt list opens near
        // the same rows.
        if (scrollPosition != 0 || scrollOffset != 0) {
            chaptersListView.setSelectionFromTop(scrollPosition, scrollOffset);
        }
    }

    /**
     * Opens the clicked chapter. It records KEY_FIX_RECENT_INFO as true, saves the scroll spot,
     * chooses the reader by manga type and starts it for result.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean b = true;
            SharedPrefs.putDefaultPreference(activity, PrefKeys.KEY_FIX_RECENT_INFO,
                    b);
            // 排序后对应原始章节列表中的位置
            int chapterPosition = convertPosition(position);

            //书签位置参数
            scrollPosition = chaptersListView.getFirstVisiblePosition();
            View v = chaptersListView.getChildAt(position);
            scrollOffset = (v == null) ? 0 : v.getTop();

            // If the last chapter in the source list has no id, only a "try later" toast is shown
            // and no reader opens.
            if (mangaInfo.getChild().get(mangaInfo.getChild().size() - 1).getId()
                    == null) {
                ToastUtils.showLongToastRes(getActivity(), R.string.prompt_try_later);
            } else {
                final Bundle bundle = new Bundle();
                final Intent intent;
                // Fiction goes to CartoonTextActivity with no local-file check; every other type
                // goes to CartoonPictureActivity.
                if (ExtraKeys.EXTRA_TYPE_FICTION.equals(mangaInfo.getType())) {
                    // 小说
                    intent = new Intent(getActivity(), CartoonTextActivity.class);
                } else {
                    intent = new Intent(getActivity(), CartoonPictureActivity.class);

                    // 漫画
                    JsonTO jsonTO = mangaInfo.getChild().get(chapterPosition);
                    // For a downloaded comic chapter with a non-empty local file list, that list
                    // is set on both the chapter and the manga, and "fromDownloadWithNet" tells
                    // the reader. A download record whose list is null or empty leaves the bundle
                    // unchanged.
                    AddedToDownloadTO chooseChapter = getChooseChapter(jsonTO.getId());
                    if (chooseChapter != null) {
                        // 已经下载
                        List<String> chapterList = getContents(chooseChapter);
                        if (chapterList != null && !chapterList.isEmpty()) {
                            // 有图片则读取本地文件
                            jsonTO.setMangaContent(chapterList);

                            // 替换数据
                            mangaInfo.setMangaContent(chapterList);
                            bundle.putBoolean("fromDownloadWithNet", true);
                        }
                    }
                }

                // Reports one "read" action with the manga type and title.
                AnalyticsReporter.reportAction(
                        getActivity(),
                        mangaInfo.getType(),
                        mangaInfo.getTitle(),
                        1,
                        "read");

                // chapterList is in display order, so position picks the same chapter as
                // chapterPosition picks in mangaInfo.getChild(). For example, with 10 chapters
                // descending, row 2 is chapterList[2] and child[7].
                bundle.putString(ExtraKeys.EXTRA_TITLE, chapterList.get(position).getTitle());
                bundle.putString(ExtraKeys.EXTRA_CARTOON_PICTURE_TITLE, mangaInfo.getTitle());
                bundle.putString(ExtraKeys.EXTRA_TYPE, chapterList.get(position).getType());
                bundle.putLong(ExtraKeys.EXTRA_ID, chapterList.get(position).getId());

                // The reader receives the source-order index, not the display row.
                bundle.putInt(ExtraKeys.EXTRA_POSITION, chapterPosition);

                // The whole manga is passed along, including any local content set above.
                bundle.putSerializable(ExtraKeys.EXTRA_JSON_TO, mangaInfo);
                bundle.putString(ExtraKeys.EXTRA_BOOK_SOURCE, mangaViews);
                intent.putExtras(bundle);

                // onActivityResult matches request code 1 to call updatePlayChapter.
                startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * Adapter over the shared chapterList. It keeps the ids of read chapters, plus a map from
     * chapter id to download record, both filled by loadData.
     */
    class ChapterAdapter extends BaseAdapter {

        private List<JsonTO> chapters;

        List<ReadBookChapter> readChapters;

        Map<String, AddedToDownloadTO> downloadedMap;

        List<String> readChapterIds = new ArrayList<String>();

        List<String> downloadedChapterIds = new ArrayList<String>();

        public ChapterAdapter(List<JsonTO> chapters) {
            this.chapters = chapters;

            // 获取已经查看的章节
            loadData();
        }

        /**
         * Appends the read ids from ReadBookChapterDao for this manga and type, then builds a new
         * downloadedMap from downloadedChapters. The id lists are appended to and not cleared, and
         * contains checks are unaffected by repeats.
         */
        private void loadData() {
            readChapters = readRecordManager.findChapters(mangaInfo.getId().toString(),
                    mangaInfo.getType());
            if (readChapters != null) {
                for (ReadBookChapter readBookChapter : readChapters) {
                    readChapterIds.add(readBookChapter.getChapterID());
                }
            }

            downloadedMap = new HashMap<String, AddedToDownloadTO>();
            for (AddedToDownloadTO addedTo : downloadedChapters) {
                downloadedMap.put(addedTo.getChapterID(), addedTo);
                downloadedChapterIds.add(addedTo.getChapterID());
            }
        }

        /**
         * Called from onResume and on result code 101, so records added since the last load are
         * reflected in the row colors.
         */
        public void updateChapters(List<JsonTO> chapters) {
            this.chapters = chapters;

            loadData();

            this.notifyDataSetChanged();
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
            // The row position doubles as the item id.
            return position;
        }

        /**
         * Reuses row views through the ViewHolder stored as the tag. Rows are inflated with a null
         * parent, which the suppression covers.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = DetailChaptersFragment.this.layoutInflater3.inflate(R.layout.detail_chapters_content_item,
                        null);

                holder = new ViewHolder();
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.detailChapterContentItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            bindView(position, holder);

            return convertView;
        }

        /**
         * Row text is the title, a space, the summary and a trailing space. The color is grey by
         * default and orange when the chapter id is a key of downloadedMap. It turns light gray
         * only when the chapter is read and not downloaded, so a download outranks a read.
         */
        private void bindView(int position, ViewHolder holder) {
            JsonTO chapter = null;

            TextView titleView = holder.titleView;
            if (chapters.size() > 0) {
                chapter = chapters.get(position);
                titleView
                        .setText(chapter.getTitle() + " " + chapter.getSummary() + " ");

                // 设置非下载样式
                titleView
                        .setTextColor(createSelector(1));

                // 已经下载的用另一个样式且不属于已读
                if (downloadedChapters.size() > 0) {
                    // Ids are compared as strings, matching the string chapter ids held in the
                    // download records.
                    if (downloadedMap.containsKey(chapter.getId().toString())) {
                        downloadedChapterIds.add(downloadedMap.get(chapter.getId().toString()).getChapterID());
                        titleView
                                .setTextColor(createSelector(2));
                    }
                }
            }

            // 已经是以读的章节 置灰的颜色设置（不属于下载样式的前提下）
            String chapterId = chapter.getId()
                    .toString();
            // Applies the read color only when the chapter is not in downloadedChapterIds; a
            // downloaded chapter keeps orange even after it is read.
            if (readChapterIds.contains(chapterId)
                    && !downloadedChapterIds
                    .contains(chapterId)) {
                titleView
                        .setTextColor(createSelector(3));
            }
        }
    }

    /**
     * Builds a text color list: type 1 is grey, 2 is orange and 3 is gray_light, each white while
     * pressed. A color whose lookup throws stays 0. States are matched first to last, and every
     * state is either pressed or not, so the first two entries decide the color.
     */
    private ColorStateList createSelector(int type) {
        int colorPressed = 0;
        int colorNormal = 0;
        int colorFocused = 0;
        int colorUnable = 0;
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, // 选中
                new int[]{-android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{-android.R.attr.state_focused}};
        switch (type) {
            case 1:
                try {
                    colorPressed = getResources()
                            .getColor(R.color.white);
                    colorNormal = getResources()
                            .getColor(R.color.grey);
                    colorFocused = getResources()
                            .getColor(R.color.grey);
                    colorUnable = getResources()
                            .getColor(R.color.grey);
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    // 设置已经下载状态的颜色
                    colorPressed = getResources()
                            .getColor(R.color.white);
                    colorNormal = getResources()
                            .getColor(R.color.orange);
                    colorFocused = getResources()
                            .getColor(R.color.orange);
                    colorUnable = getResources()
                            .getColor(R.color.orange);
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    // 设置已经查看但是没有下载的状态下的颜色
                    colorPressed = getResources()
                            .getColor(R.color.white);
                    colorNormal = getResources()
                            .getColor(R.color.gray_light);
                    colorFocused = getResources()
                            .getColor(R.color.gray_light);
                    colorUnable = getResources()
                            .getColor(R.color.gray_light);
                } catch (Exception e) {
                }
            default:
                break;
        }
        int[] colors = new int[]{colorPressed, colorNormal,
                colorFocused, colorUnable};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        return colorStateList;
    }

    /**
     * Holds the row's title view and is stored as the row's tag.
     */
    class ViewHolder {
        TextView titleView;
    }

    private void prepareContentChapterMap() {
        Map<String, List<String>> chapterContentMap = new HashMap<String, List<String>>();
        for (AddedToDownloadTO chapter : downloadedChapters) {
            String chapterId = chapter.getChapterID();
            List<String> contentList = getContents(chapter);
            if (contentList != null) {
                chapterContentMap.put(chapterId, contentList);
            }
        }

        List<JsonTO> chaptersList = mangaInfo.getChild();
        if (chaptersList != null) {
            for (int i = 0; i < chaptersList.size(); i++) {
                String chapterId = chaptersList.get(i)
                        .getId() + "";
                List<String> contents = chapterContentMap.get(chapterId);
                if (contents != null) {
                    chaptersList.get(i).setMangaContent(contents);
                }
            }
        }
    }

    /**
     * Scans downloadedChapters one by one, comparing each record's chapter id with the Long
     * rendered as a string; 1024L matches "1024". Returns null when no record matches.
     */
    private AddedToDownloadTO getChooseChapter(Long jsonTO) {
        for (AddedToDownloadTO downloadTO : downloadedChapters) {
            if (downloadTO.getChapterID()
                    .equals(jsonTO + "")) {
                return downloadTO;
            }
        }

        return null;
    }

    /**
     * Loads the stored file list for a downloaded chapter from its resource, the manga title and
     * the chapter id. Callers check the result for null, and the click handler also checks for an
     * empty list.
     */
    private List<String> getContents(AddedToDownloadTO c) {
        return ChapterContentLoader.loadContents(context,
                c.getResource(), mangaInfo.getTitle(), c.getChapterID());
    }

    /**
     * Request code 1 marks a reader started from a chapter click, and result code 101 reloads the
     * adapter's records; the two switches are checked independently.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                detailActivity.updatePlayChapter();
                break;
        }
        switch (resultCode) {
            case 101:
                chapterAdapter.updateChapters(chapterList);
                ;
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the read and download marks each time the fragment resumes. chapterAdapter is
     * created in onActivityCreated, which runs before the first onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        chapterAdapter.updateChapters(chapterList);
    }
}
