/*
 * Shows another user's favorited books in a grid; the books come from the host
 * OtherFavoritesActivity, and each subclass handles one book type. No request is made here:
 * initList copies the host's manga or original list, picked by getBookType, into books and the
 * adapter, and retrieveData then shows or hides the empty text. onResume builds a fresh adapter,
 * restores the scroll spot saved by the scroll listener, then loads the list. The adapter's change
 * listener and refresh both reload from the host. Tapping a cell opens DetailActivity with that
 * book's ID and type.
 */
package com.evrivex.manga.intlnew.business.module.userhome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.favorites.adapter.FavoritesMangaGridAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.fragment.FavoritesFragment;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.userhome.activity.OtherFavoritesActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class OtherFavoritesFragment extends FavoritesFragment {

    /**
     * Replaced by the host's list on each initList. The click listener reads from whichever list
     * was set last.
     */
    private List<BookTO>                books           = new ArrayList<BookTO>();

    private TextView                    emptyText;

    private GridView                    gridView;

    private FavoritesMangaGridAdapter   adapter;

    /**
     * The first visible cell and the pixel top of its view, saved whenever scrolling comes to rest
     * so a rebuilt grid can return to the same spot. Both start at 0, the top.
     */
    private int                         scrollPosition  = 0;
    private int                         scrollOffset    = 0;

    /**
     * Created in onActivityCreated, which runs before onResume, so it is set by the time
     * initGridView hands it to the adapter.
     */
    private ChangeListener              favoritesListener;

    /**
     * The host must be an OtherFavoritesActivity, or the cast in onAttach throws
     * ClassCastException. It supplies both book lists.
     */
    private OtherFavoritesActivity      activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorites_manga_fragment, null);
        // layoutInflater is a field inherited from FavoritesFragment.
        this.layoutInflater = inflater;
        initParams(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (OtherFavoritesActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any change the adapter reports reloads the lists from the host.
        favoritesListener = new ChangeListener() {

            @Override
            public void onChanged() {
                retrieveData();
            }
        };
    }

    private void initParams(View rootView) {
        // The layout holds both a list and a grid, and only the grid is used here.
        rootView.findViewById(R.id.favoritesMangaLV).setVisibility(View.GONE);
        gridView = (GridView) rootView.findViewById(R.id.favoritesMangaGV);
        emptyText = (TextView) rootView.findViewById(R.id.emptyRecent);
        // The type is matched without regard to case. A type that is neither leaves the layout's
        // own empty text in place.
        if (ExtraKeys.EXTRA_TAB_MANGA.equalsIgnoreCase(getBookType())) {
            emptyText.setText(getResources().getString(R.string.noFavoritedManga));
        } else if (ExtraKeys.EXTRA_TAB_ORIGINAL.equalsIgnoreCase(getBookType())) {
            emptyText.setText(getResources().getString(R.string.noFavoritedOriginalManga));
        }
        // The empty text stays hidden until retrieveData checks the loaded list.
        emptyText.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    private void initGridView() {
        adapter = new FavoritesMangaGridAdapter(books, getActivity());
        adapter.setListener(favoritesListener);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setAdapter(adapter);
        gridView.setVisibility(View.VISIBLE);
        // Restoring and tracking the scroll position happen only on versions newer than Honeycomb.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            gridView.smoothScrollToPositionFromTop(scrollPosition, scrollOffset);
            gridView.setSelection(scrollPosition);
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // For example, if scrolling stops with cell 6 first and its top 40 px
                        // above the grid, this saves 6 and -40.
                        scrollPosition = gridView.getFirstVisiblePosition();
                        View v = gridView.getChildAt(0);
                        // With no child views, as in an empty grid, the offset falls back to 0.
                        scrollOffset = (v == null) ? 0 : v.getTop();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {

                }
            });
        }
    }

    @SuppressLint("DefaultLocale")
    private void retrieveData() {
        // books is replaced before the check, so a null or empty list from the host shows the
        // empty text.
        initList();
        if (books != null && books.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    protected abstract String getBookType();

    public void initList() {
        // A type that matches neither tab leaves books unchanged.
        if (ExtraKeys.EXTRA_TAB_MANGA.equalsIgnoreCase(getBookType())) {
            books = activity.getFavoritesMangaList();
        } else if (ExtraKeys.EXTRA_TAB_ORIGINAL.equalsIgnoreCase(getBookType())) {
            books = activity.getFavoritesOriginalList();
        }
        // adapter is null before the first onResume. In that case only books is set, and
        // initGridView picks it up.
        if (adapter != null) {
            adapter.setBooks(books);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid is built before data is loaded, so the initList inside retrieveData also hands
        // the list to the new adapter.
        initGridView();
        retrieveData();
    }

    @Override
    public void refresh() {
        // Lets the base class refresh first, then reads the host's lists again.
        super.refresh();
        retrieveData();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                                                      @Override
                                                      public void onItemClick(AdapterView<?> parent,
                                                              View view, int position, long id) {
                                                          // position indexes books directly; this matches the
                                                          // grid while books is the list last given to the
                                                          // adapter.
                                                          BookTO bookTo = books.get(position);
                                                          Bundle bundle = new Bundle();
                                                          bundle.putLong(ExtraKeys.EXTRA_BOOK_ID,
                                                                  Long.parseLong(bookTo.getBookID()));
                                                          bundle.putString(ExtraKeys.EXTRA_TYPE,
                                                                  bookTo.getType());
                                                          Intent intent = new Intent(getActivity(),
                                                                  DetailActivity.class);
                                                          intent.putExtras(bundle);
                                                          startActivity(intent);

                                                      }
                                                  };

}
