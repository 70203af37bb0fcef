/*
 * Shows the manga sources grouped into categories under pinned headers, and saves the one the user
 * picks to shared preferences. On creation it builds the list from the cached source JSON, unless
 * there is no cache or the activity runs in welcome mode; in those cases it requests the list from
 * the server and builds it when the response arrives in notifyDataSetChanged. That callback first
 * settles which source counts as selected, then writes the response to a file before building the
 * list. initListView puts the sources in order, initData groups them by category and works out the
 * offsets, and MangaSourceAdapter draws the result. In welcome mode a button finishes onboarding;
 * otherwise picking a source goes home at once.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.setting.adapter.MangaSourceAdapter;
import com.evrivex.manga.intlnew.custom.pinnedheaderlistview.PinnedHeaderListView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MangaSourceActivity extends BaseActivity {
    private PinnedHeaderListView listView;
    private TextView titleView;
    private Button sourceButton;
    /**
     * Root JSON whose children are the source entries; it comes from the cache or from the server
     * response.
     */
    private JsonTO sourceRoot;
    private MangaSourceAdapter adapter;
    /**
     * Flat, ordered list of sources rebuilt by initListView; its order decides both the category
     * order and the order of entries within each category.
     */
    private List<JsonTO> sources;
    /**
     * Keyword of the chosen source; notifyDataSetChanged may reset it before the list is built.
     */
    private String selectedKeyword;
    private List<String> categoryNames;
    private Map<String, List<JsonTO>> sourcesByCategory;
    /**
     * Index in the flattened list where each category starts, kept parallel to categoryNames.
     */
    private List<Integer> categoryOffsets;
    /**
     * The same start offsets, keyed by category name.
     */
    private Map<String, Integer> categoryPositions;
    private LinearLayout promptLayout;
    private boolean welcomeMode;
    /**
     * Source type whose entries are moved to the front of the list and used for the default
     * choice, in welcome mode only.
     */
    private String welcomeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initParams has to run before the code below, which uses sourceButton and, through
        // initListView, listView.
        initParams();

        welcomeMode = false;
        if (getIntent() != null) {
            welcomeMode = getIntent().getBooleanExtra("isSplashEnter", false);
        }

        welcomeType = DeviceInfo.getDefaultSourceType();
        sourceRoot = DeviceInfo.loadSourceJson(this);
        // Welcome mode always refetches, even when a cache exists; in that branch the list is
        // built only once the response reaches notifyDataSetChanged.
        if (sourceRoot == null || welcomeMode) {
            new RetrieveDataService(this).requestData("https://b.mangasource.example/mangaapi/android/source/allSource", "1");

        }else{
            initListView();
        }

        if(welcomeMode) {
            prepareActionBarWelcome();
            sourceButton.setVisibility(View.VISIBLE);
        }else{
            prepareActionBar();
            sourceButton.setVisibility(View.GONE);
        }
    }

    private void initParams() {
        listView = (PinnedHeaderListView) findViewById(R.id.manga_source_listview);
        sourceButton = (Button) findViewById(R.id.manga_source_btn);
        titleView = (TextView) findViewById(R.id.manga_source_title);
        promptLayout = (LinearLayout) findViewById(R.id.manga_source_prompt);
        sources = new ArrayList<JsonTO>();
        // Falls back to "mangapark" when no selection has been saved yet.
        selectedKeyword = (String) SharedPrefs.getPreference(this, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, "mangapark");

        // This button is visible only in welcome mode; it clears the first-launch flag and leaves.
        sourceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    CommunityHandler.getInstance().updateLanguage(MangaSourceActivity.this, DeviceInfo.getLanguageCode(MangaSourceActivity.this));
                } catch (Exception e) {

                }
                SharedPrefs.putDefaultPreference(MangaSourceActivity.this, PrefKeys.KEY_FIRST_IN, false);
                goHome();
            }
        });

    }

    private void prepareActionBar() {
        String title = getResources().getString(R.string.mangaSources);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
    }

    private void prepareActionBarWelcome() {
        String title = getResources().getString(R.string.welcome_evrivex);
        setupActionBarRightIcon(false, false, false);
        setActionTile(title);
        this.logoIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the ordered list and attaches the adapter. In welcome mode, children of types [a, b,
     * a] with welcomeType a become a1, a2, b, and each group keeps its original order.
     */
    private void initListView() {
        this.promptLayout.setVisibility(View.GONE);
        sources.clear();

        List<JsonTO> sources2 = new ArrayList<JsonTO>();
        // A null child list is treated as empty, which gives an empty list view.
        for(JsonTO source: sourceRoot.getChild() != null ? sourceRoot.getChild() : new ArrayList<JsonTO>()) {
            String type = source.getType();
            // Outside welcome mode every source goes to sources2, so the original order is kept as
            // is.
            if (welcomeMode && type.equals(welcomeType)) {
                sources.add(source);
            } else {
                sources2.add(source);
            }
        }
        sources.addAll(sources2);


        // initData must run before the adapter is made, because the adapter receives the category
        // structures that initData creates.
        initData();
        adapter = new MangaSourceAdapter(this, sources, categoryNames, categoryOffsets, sourcesByCategory);
        listView.setAdapter(adapter);
        listView.setScroll(true);
        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
                // Checked states are keyed by String.valueOf of each JsonTO entry; tapping the
                // source that is already checked does nothing.
                boolean ischecked = adapter.getCheckedStates().get(String.valueOf(sourcesByCategory.get(categoryNames.get(section)).get(position)));
                if(ischecked) {
                } else {
                    final JsonTO selectedSource = sourcesByCategory.get(categoryNames.get(section)).get(position);
                    // Unchecks every entry in every category first, so only the tapped entry stays
                    // checked afterwards.
                    for (int i = 0; i < categoryNames.size(); i++) {
                        for (int j = 0; j < adapter.getCategorySize(i); j++) {
                            adapter.getCheckedStates().put(String.valueOf(sourcesByCategory.get(categoryNames.get(i)).get(j)), false);
                        }
                    }
                    adapter.getCheckedStates().put(String.valueOf(sourcesByCategory.get(categoryNames.get(section)).get(position)), true);

                    SharedPrefs.putPreference(MangaSourceActivity.this, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, selectedSource.getKeyword());
                    // The source type is stored as the language code of the chosen source.
                    SharedPrefs.putPreference(MangaSourceActivity.this, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_CHECKED_SOURCE_LANGUAGE_CODE, selectedSource.getType());
                    adapter.notifyDataSetChanged();
                    // In welcome mode the user stays on this screen and confirms with the button
                    // instead.
                    if (!welcomeMode) {
                        try {
                            CommunityHandler.getInstance().updateLanguage(MangaSourceActivity.this, DeviceInfo.getLanguageCode(MangaSourceActivity.this));
                        } catch (Exception e) {

                        }
                        goHome();
                    }

                }
            }
        });

        if (welcomeMode) {
            // The welcome title is formatted with the number of categories.
            titleView.setText(getString(R.string.welcome_evrivex_select_source_title, categoryNames.size()));
        } else {
            titleView.setText(getString(R.string.mangaSourceTitle));
        }
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_manga_source;
    }


    @Override
    public void notifyDataSetChanged(JsonTO data, int requestType) {
        sourceRoot = (JsonTO)data;

        boolean isNeedCache = true;
        List<JsonTO> childs = sourceRoot.getChild();
        Map<String, String> keywordAndStatusMap = new HashMap<>();
        String firstKword = "";
        String first_source_type = "";
        if (childs != null) {
            for (JsonTO source : childs)
            {
                String keyword = source.getKeyword();
                String status = source.getStatus();

                keywordAndStatusMap.put(keyword, status);
                if (welcomeMode && source.getType().equals(welcomeType) && isNeedCache) {
                    firstKword = keyword;
                    isNeedCache = false;
                    first_source_type = source.getType();
                }

                if ("Y".equalsIgnoreCase(status)) {
                    if (isNeedCache) {
                        firstKword = keyword;
                        first_source_type = source.getType();
                    }

                }

                // Stores each non-empty image URL under the referer key prefix followed by the
                // keyword.
                if (source.getImageUrl() != null && !"".equals(source.getImageUrl())) {
                    SharedPrefs.putPreference(MangaSourceActivity.this, PrefKeys.KEY_CHECKED_SOURCE
                            , PrefKeys.KEY_CHECKED_SOURCE_ADD_REFERER + keyword, source.getImageUrl());
                }

                DeviceInfo.saveSourceTitle(keyword, source.getTitle());
            }
        }
        // The saved choice is cleared when its keyword is missing from the new list, or, in
        // welcome mode, when it differs from firstKword (ignoring case).
        if (!TextUtils.isEmpty(selectedKeyword)) {
            String status = keywordAndStatusMap.get(selectedKeyword);
            if (status == null) {
                selectedKeyword = "";
            } else if (welcomeMode && !selectedKeyword.equalsIgnoreCase(firstKword)){
                selectedKeyword = "";
            }
        }

        // An empty selection takes firstKword together with its type; if no source qualified, both
        // saved values are empty strings.
        if (TextUtils.isEmpty(selectedKeyword)) {
            selectedKeyword = firstKword;
            SharedPrefs.putPreference(MangaSourceActivity.this, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, firstKword);
            SharedPrefs.putPreference(MangaSourceActivity.this, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_CHECKED_SOURCE_LANGUAGE_CODE, first_source_type);
        }


        // The cache file is written only when the network is available, and the old file is
        // deleted before the new content is written.
        if(NetworkChecker.isNetworkAvailable(this)) {
            try {
                String path = getFilesDir() + "/" + "source/";
                File f = new File(path);
                // if directory not exists, create it
                if (!f.exists()) {
                    f.mkdirs();
                }
                File file = new File(f, "source.txt");
                FileUtils.deleteFile(file.getAbsolutePath());
                BookInfoStore.saveBookInfoFile(sourceRoot, file);
            } catch(Exception ex) {
                // nothing to do
            }

        }

        // initialize data
        initListView();
    }

    /**
     * Groups sources by category in the order each first appears; a null or empty category counts
     * as "English". Categories English (3 entries) and French (2 entries) give offsets 0 and 3.
     */
    private void initData() {
        categoryNames = new ArrayList<String>();
        sourcesByCategory = new HashMap<String, List<JsonTO>>();
        categoryOffsets = new ArrayList<Integer>();
        categoryPositions = new HashMap<String, Integer>();


        for(JsonTO source: sources){
            String category = source.getCategory();
            if(category == null || "".equals(category)){
                category = "English";
            }
            if (categoryNames.contains(category)) {
                sourcesByCategory.get(category).add(source);
            } else {
                categoryNames.add(category);
                List<JsonTO> singleCategorySources = new ArrayList<JsonTO>();
                singleCategorySources.add(source);
                sourcesByCategory.put(category, singleCategorySources);
            }
        }
        int offset = 0;
        for (int i = 0; i < categoryNames.size(); i++) {
            categoryPositions.put(categoryNames.get(i), offset);
            categoryOffsets.add(offset);
            offset += sourcesByCategory.get(categoryNames.get(i)).size();
        }

    }

    @Override
    public void onRequestFailed(String requesType) {
        if (welcomeMode) {
            SharedPrefs.putPreference(MangaSourceActivity.this, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, "mangapark");
            SharedPrefs.putPreference(MangaSourceActivity.this, PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_CHECKED_SOURCE_LANGUAGE_CODE, "en");
            goHome();
        }
    }
}
