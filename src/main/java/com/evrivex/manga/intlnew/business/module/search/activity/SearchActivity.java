/*
 * Runs the search screen: a grid of manga categories, a text box that launches searches, and a
 * history panel backed by SearchHistoryDao. onCreate builds the DAO, wires views and listeners in
 * initParams, binds the grid in initGridView, then requests the category list; the grid stays
 * empty until notifyDataSetChanged receives it and filters it by the saved genres preference.
 * Typing, tapping a history row or pressing send all end in gotoSearchResult, which records the
 * query and opens SearchResultActivity. SearchHistoryAdapter calls showHistoryView and
 * hiddenHistoryView from its getItemCount, so the panel's visibility follows the adapter's item
 * count.
 */
package com.evrivex.manga.intlnew.business.module.search.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.cache.keys.CacheKeys;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.input.ClearTouchListener;
import com.evrivex.manga.intlnew.business.input.SearchTextWatcher;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.CategoriesDetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.MangaCategoriesAdapter;
import com.evrivex.manga.intlnew.business.module.search.adapter.SearchHistoryAdapter;
import com.evrivex.manga.intlnew.business.module.setting.activity.MangaSourceActivity;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.KeyboardUtils;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.custom.CustomGridView;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.framework.database.dao.SearchHistoryDao;
import com.evrivex.manga.intlnew.framework.database.entity.SearchHistoryEntity;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements OnClickListener {

    private RelativeLayout rootView;
    private CustomGridView categoriesGrid;
    private MangaCategoriesAdapter categoriesAdapter;
    /**
     * Handed to the grid adapter in initGridView; the item click listener indexes it by grid
     * position, so it must hold the items the grid shows.
     */
    private List<JsonTO> categories;
    private TextView sourceText;
    private TextView changeSourceView;
    private RelativeLayout historyLayout;
    private RecyclerView historyRecyclerView;
    private SearchHistoryAdapter historyAdapter;
    private SearchHistoryDao historyDao;
    /**
     * Result of the latest historyDao.getAll() call, refreshed on every showHistoryView.
     */
    private List<SearchHistoryEntity> historyEntities;

    @Override
    protected int setContentLayout() {
        return R.layout.activity_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initParams, whose listeners lead to showHistoryView and gotoSearchResult,
        // both of which use this DAO.
        historyDao = new SearchHistoryDao(this);
        initParams();
        // Must follow initParams, which creates the categories list and finds the grid view this
        // binds.
        initGridView();
        prepareActionBar();
        RetrieveDataService reportAdMobService = new RetrieveDataService(
                SearchActivity.this);
        // Asks for the category list of the current site path, using the cache key and flag from
        // CacheKeys.
        reportAdMobService
                .fetchData("http://api.comicapp.example/mangaapi/android/manga/categories" + BaseApplication.getInstance().getSitePath(), "0",
                        CacheKeys.mangaCategories, CacheKeys.trueFlag);
        //Report search page visit
        AnalyticsReporter
                .reportAction(SearchActivity.this, "page",
                        "search", 1, "read");

    }

    private void initParams() {
        rootView = (RelativeLayout) findViewById(R.id.search_rootview);
        sourceText = (TextView) findViewById(R.id.search_categories_source);
        changeSourceView = (TextView) findViewById(R.id.search_categories_change_source);
        categoriesGrid = (CustomGridView) findViewById(R.id.searchCategoriesGV);
        categories = new ArrayList<JsonTO>();
        // layoutInflater, searchInput, searchResultIcon and loadingView are not declared here;
        // they are fields of BaseActivity.
        layoutInflater = LayoutInflater.from(this);
        // Drops the first character of the site path before looking up the source name, so the
        // path must be non-empty or substring throws.
        String current = BaseApplication.getInstance().getSitePath().substring(1);
        sourceText.setText(getString(R.string.source) + " " + DeviceInfo.getSourceName(current));
        changeSourceView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, MangaSourceActivity.class);
                startActivity(intent);
            }

        });
        historyLayout = (RelativeLayout) findViewById(R.id.layout_recycler_history);
        historyRecyclerView = (RecyclerView) findViewById(R.id.layout_recycler_history_content);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
        historyAdapter = new SearchHistoryAdapter(SearchActivity.this);
        historyRecyclerView.setAdapter(historyAdapter);

        // All three views report to this activity's onClick, which acts on the clicked view's id.
        historyLayout.setOnClickListener(this);
        searchResultIcon.setOnClickListener(this);
        searchInput.setOnClickListener(this);
        // The keyboard shows a send key; the listener below also accepts a hardware Enter key.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        searchInput.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String criteria = searchInput.getText().toString();
                    // Blank text is not consumed: handled stays false and the editor keeps its
                    // default handling.
                    if (criteria != null && !"".equals(criteria)) {
                        gotoSearchResult();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        searchInput.addTextChangedListener(new SearchTextWatcher(this, searchInput));
        searchInput.setOnTouchListener(new ClearTouchListener(this, searchInput, ""));
        // hasFocus is ignored, so gaining and losing focus both try to open the history panel.
        searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showHistoryView();
            }

        });
    }

    /**
     * Reloads history from the DAO on every call, but only passes it to the adapter when the panel
     * is hidden and at least one entry exists; an empty history leaves the panel closed.
     */
    public void showHistoryView() {
        historyEntities = historyDao.getAll();
        if (historyLayout.getVisibility() != View.VISIBLE) {
            if (historyEntities != null && historyEntities.size() > 0) {
                // The panel is made visible before setHistory, so when the adapter's getItemCount
                // calls back into this method the visibility check stops it at once.
                historyLayout.setVisibility(View.VISIBLE);
                historyAdapter.setHistory(historyEntities);
            }
        }
    }

    /**
     * Called both from onClick and from the adapter whenever its item count drops to zero.
     */
    public void hiddenHistoryView() {
        if (historyLayout.getVisibility() == View.VISIBLE) {
            historyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used by history rows: fills the box with the stored query and searches at once.
     */
    public void setEditText(String contents) {
        searchInput.setText(contents);
        gotoSearchResult();
    }


    /**
     * Empty text does nothing; otherwise the query is stored in history, the panel and keyboard
     * are hidden, and the text goes to SearchResultActivity as EXTRA_INPUT_CRITERIA, which that
     * screen reads as its query.
     */
    private void gotoSearchResult() {
        String criteria = searchInput.getText().toString();
        if (!TextUtils.isEmpty(criteria)) {
            historyDao.addSearch(criteria);
            hiddenHistoryView();
            KeyboardUtils.hideKeyboard(this, rootView);
            Intent intent = new Intent(this, SearchResultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(ExtraKeys.EXTRA_INPUT_CRITERIA, criteria);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void initGridView() {
        categoriesAdapter = new MangaCategoriesAdapter(this, this.categories);
        categoriesGrid.setAdapter(categoriesAdapter);
        categoriesGrid.setOnItemClickListener(onCategoryClickListener);
    }

    /**
     * Opens the detail screen for the tapped category, starting at the default page number.
     */
    private OnItemClickListener onCategoryClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            Intent intent = new Intent(SearchActivity.this, CategoriesDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(ExtraKeys.EXTRA_TITLE, categories.get(position).getTitle());
            // Both title and category extras take the category's title.
            bundle.putString(ExtraKeys.EXTRA_CATEGORY, categories.get(position).getTitle());
            bundle.putInt(ExtraKeys.EXTRA_PAGE_NUM, ExtraKeys.EXTRA_DEFAULT_VALUE);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    private void prepareActionBar() {
        setupActionBarRightIcon(true, false, false, false, true, true);
        setActionTile("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    }

    @Override
    public void notifyDataSetChanged(JsonTO jto, int idx) {
        // A null result, or one without children, adds nothing but still hides the loading view
        // below.
        if (jto != null && jto.getChild() != null) {
            List<JsonTO> showCategories = new ArrayList<JsonTO>();
            List<JsonTO> temp = new ArrayList<JsonTO>();
            String sGenres = (String) SharedPrefs.getDefaultPreference(getActivity(),
                    PrefKeys.KEY_GENRES_SETTING, "");
            // An empty preference means no genre filter, so every child category is shown.
            if (!"".equals(sGenres) && sGenres != null) {
                // A saved value of "0" adds an empty list, so the grid shows no categories.
                if ("0".equals(sGenres)) {
                    categoriesAdapter.addItems(showCategories);
                } else {
                    // Any other value is read as a JSON list of JsonTO whose ids name the genres
                    // to keep.
                    temp = (List<JsonTO>) new Gson().fromJson(sGenres,
                            new TypeToken<List<JsonTO>>() {
                            }.getType());
                    // Keeps the server's order and stops at the first id match, so each child is
                    // added at most once; children with ids 1, 2, 3 and saved ids 3, 1 give 1, 3.
                    for (int i = 0; i < jto.getChild().size(); i++) {
                        for (int j = 0; j < temp.size(); j++) {
                            if (jto.getChild().get(i).getId()
                                    .equals(temp.get(j).getId())) {
                                showCategories.add(jto.getChild().get(i));
                                break;
                            }
                        }
                    }
                    categoriesAdapter.addItems(showCategories);
                }
            } else {
                categoriesAdapter.addItems(jto.getChild());
            }
        }
        // Hidden on every path, including a null or childless result.
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A tap on the history panel's own background closes it.
        switch (v.getId()) {
            case R.id.showSearchResult:
                gotoSearchResult();
                break;
            case R.id.searchInputET:
                showHistoryView();
                break;
            case R.id.layout_recycler_history:
                hiddenHistoryView();
                break;
            default:
                break;
        }
    }

    /**
     * Show soft keyboard
     */
    public void showSoftKeyboard() {
        searchInput.requestFocus();
        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        InputMethodManager inputMethodManager = (InputMethodManager) searchInput
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so a keyboard already showing would be hidden
        // instead.
        inputMethodManager.toggleSoftInput(0,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
