/*
 * Shows favorited fiction books, sorted by a saved preference, in either a list or a grid; both
 * share one data list and one click handler. onCreate reads the isListView argument, onCreateView
 * binds the views and the store, and onActivityCreated creates the change callback. onResume then
 * builds the chosen view and loads data, so the callback already exists when either adapter is
 * built. retrieveData loads the sorted books through initList, pushes them to whichever adapters
 * exist and toggles the empty label. changeView switches layouts at run time, and refresh or a
 * dialog action reloads the data.
 */
package com.evrivex.manga.intlnew.business.module.favorites.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.favorites.adapter.MangaGridAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.adapter.MangaListAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.util.FavoritesLoader;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFictionFrament extends FavoritesFragment {    

    private List<BookTO> books = new ArrayList<BookTO>();
    
    private ListView listView;
    private GridView gridView;
    private MangaListAdapter listAdapter;
    private MangaGridAdapter gridAdapter;
    private FavoritesManager bookDao;
    /**
     * Grid scroll spot: the grid's scroll listener saves it when scrolling stops, and it is
     * reapplied when the grid is rebuilt.
     */
    private int savedGridFirst = 0;
    private int savedGridTop = 0;
    /**
     * List scroll spot: itemClickListener saves it before opening the detail screen, and it is
     * reapplied when the list is rebuilt.
     */
    private int savedListFirst;
    private int savedListTop;
    /**
     * Decides which layout onResume builds: true gives the list, false the grid.
     */
    private boolean isListView;    
    private TextView emptyView;
    /**
     * Created in onActivityCreated; every adapter and dialog callback reloads the data through it.
     */
    private ChangeListener adapterCallback;

    /**
     * Factory that passes the starting layout as the isListView argument, which onCreate reads.
     */
    public static FavoritesFictionFrament newInstance(boolean isListView) {
        FavoritesFictionFrament fictionFragment = new FavoritesFictionFrament();
        Bundle args = new Bundle();
        args.putBoolean("isListView", isListView);
        fictionFragment.setArguments(args);
        return fictionFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the grid when the fragment has no arguments.
        isListView = false;
        if(getArguments() != null) {
            isListView = getArguments().getBoolean("isListView",false);
       }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View manga = inflater.inflate(R.layout.favorites_manga_fragment, null);
        layoutInflater = inflater;
        initParams(manga);
        return manga;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // add listener for when book state changes
        adapterCallback = new ChangeListener() {
            @Override
            public void onChanged() {
                retrieveData();
            }
        };
    }

    private void initParams(View manga) {
        listView = (ListView) manga.findViewById(R.id.favoritesMangaLV);
        gridView = (GridView) manga.findViewById(R.id.favoritesMangaGV);
        emptyView = (TextView) manga.findViewById(R.id.emptyRecent);
        emptyView.setText(getResources().getString(R.string.noFavoritedFiction));
        emptyView.setVisibility(View.GONE);
        bookDao = new FavoritesManagerImpl(getActivity());
    }

    private void initListView() {       
        // Builds a new adapter on each call, wrapping the current books; initList later pushes the
        // freshly loaded list into it.
        listAdapter = new MangaListAdapter(this.books,getActivity());
        listAdapter.setFavoritesListener(adapterCallback);
        gridView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
                showDialog(position);
                return true;
            }
        });

        // Reapplies the list position saved by the last tap.
        listView.setSelectionFromTop(savedListFirst, savedListTop);
    }
    
    private void initGridView() {
        gridAdapter = new MangaGridAdapter(this.books,getActivity());
        gridAdapter.setFavoritesListener(adapterCallback);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
                showDialog(position);
                return true;
            }
        });
        gridView.setAdapter(gridAdapter);
        gridView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // The grid restores and tracks its scroll spot only when the SDK level is above 11;
        // otherwise no position is restored or saved.
        if (Build.VERSION.SDK_INT > 11) {
            // Scrolls smoothly to the saved row and offset, then setSelection jumps to that row
            // directly.
            gridView.smoothScrollToPositionFromTop(savedGridFirst, savedGridTop);
            gridView.setSelection(savedGridFirst);
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Saved only when scrolling goes idle, so the values reflect where
                        // scrolling stopped.
                        savedGridFirst = gridView.getFirstVisiblePosition();
                        View v = gridView.getChildAt(0);
                        savedGridTop = (v == null) ? 0 : v.getTop();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    /**
     * Builds the item action dialog for the book at the given position and shows its chapters,
     * title divider, delete and download divider parts. Any action reloads the data through
     * adapterCallback.
     */
    private void showDialog(int position) {
        // call up delete dialog
        ItemActionDialog itemActionDialog = new ItemActionDialog(activity, books.get(position));
        itemActionDialog.setCallback(new ItemActionDialog.ActionCallback(){
            @Override
            public void onAction() {
                if (adapterCallback != null) {
                    adapterCallback.onChanged();
                }
            }
        });
        itemActionDialog.chaptersView.setVisibility(View.VISIBLE);
        itemActionDialog.titleDivider.setVisibility(View.VISIBLE);
        itemActionDialog.deleteView.setVisibility(View.VISIBLE);
        itemActionDialog.downloadDivider.setVisibility(View.VISIBLE);
    }

    @SuppressLint("DefaultLocale")
    private void retrieveData() {
        // Shows the empty label when there are no rows and hides it again when rows exist, so the
        // label tracks every reload.
        initList();
        if (books == null || books.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void initList() {
        // Sort choice stored under the favorites sort key; it defaults to the A-to-Z string
        // resource ID and is cast to Integer.
        int savedSortID = (Integer) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_FAVORITES_SORT, R.string.favorites_sort_atoz);
        // Replaces books with a newly sorted list, which the click handler and showDialog then
        // index.
        this.books =  FavoritesLoader.queryFavoritesSorted(context,bookDao, ExtraKeys.EXTRA_TYPE_FICTION, savedSortID);
        // Either adapter can still be null here if its layout has not been built yet.
        if (listAdapter != null) {
            listAdapter.setBooks(books);
        }
        if (gridAdapter != null) {
            gridAdapter.setBooks(books);
        }
    }
    
    /**
     * An argument of true builds the grid and false builds the list. The field ends up as the
     * opposite of the argument, so onResume rebuilds the same layout: changeView(true) shows the
     * grid and leaves isListView false, which onResume maps to initGridView.
     */
    public void changeView(boolean isListView) {
        this.isListView = isListView;        
        if (isListView) {
            initGridView();
        } else {
            initListView();
        }
        this.isListView = !isListView;
        retrieveData();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Saves the list view's scroll position on every click, grid clicks included.
            savedListFirst = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedListTop = (v == null) ? 0 : v.getTop();
            BookTO book = books.get(position);
            Bundle mbundle = new Bundle();
            // The book ID string is parsed as a long, so an ID that is not numeric throws
            // NumberFormatException.
            mbundle.putLong(ExtraKeys.EXTRA_BOOK_ID, Long.parseLong(book.getBookID()));
            mbundle.putString(ExtraKeys.EXTRA_TYPE, book.getType());
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtras(mbundle);
            // Uses plain startActivity, so no result comes back; the reload on return relies on
            // onResume.
            startActivity(intent);            
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the chosen layout, with new adapters, on every resume before reloading the
        // data.
        if (isListView) {
            this.initListView();
        } else {
            this.initGridView();
        }
        retrieveData();
    }

    @Override
    public void refresh() {
        super.refresh();
        retrieveData();
    }
        
}
