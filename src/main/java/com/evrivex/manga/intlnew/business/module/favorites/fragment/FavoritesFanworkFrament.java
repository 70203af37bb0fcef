/*
 * Lists saved fanwork entries from the favorites store, newest ID first, in a refresh list whose
 * pull actions are switched off, and opens the fanwork detail screen on tap. onCreateView binds
 * the views and the store in initParams, builds the adapter once in initListView, then loads rows
 * in retrieveData. A tap saves the scroll spot and passes the chosen book, its index and a wrapper
 * holding the whole list. When the detail screen returns with result code 101, the adapter is
 * reattached at the saved spot and the data reloaded. The two AsyncTasks do no background work;
 * each ends by calling onUnload.
 */
package com.evrivex.manga.intlnew.business.module.favorites.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.listView.view.RefreshListView;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.fanwork.activity.FanworkDetailActivity;
import com.evrivex.manga.intlnew.business.module.favorites.adapter.FanworkAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoritesFanworkFrament extends FavoritesFragment implements RefreshListView.RefreshListener{

    private List<BookTO> books = new ArrayList<BookTO>();
    private FavoritesManager bookDao;
    private RefreshListView listView;
    private FanworkAdapter adapter;
    private int savedFirstVisible;
    private int savedTopOffset;
    private TextView emptyView;

    /**
     * Wrapper rebuilt on each tap; its child list is the full books list, so the detail screen
     * receives every entry.
     */
    private BookTO selectedBook;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View manga = inflater.inflate(R.layout.favorites_fanwork_fragment, null);
        initParams(manga);
        initListView();
        retrieveData();
        return manga;
    }

    private void initParams(View manga) {
        listView = (RefreshListView) manga.findViewById(R.id.favoritesFanworkLV);
        emptyView = (TextView) manga.findViewById(R.id.emptyRecent);
        emptyView.setVisibility(View.GONE);
        bookDao = new FavoritesManagerImpl(getActivity());

    }

    private void initListView() {
        // Pull refresh and pull load are both disabled, though the fragment still registers itself
        // as the listener.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        // Sets the list's refresh-time label to the current time, in the pattern yyyy/MM/dd
        // hh:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        String dt = sdf.format(new Date());
        listView.setRefreshTime(dt);
        // Built only once, so the adapter and its change listener survive the rebuilds that
        // results trigger.
        if (adapter == null) {
            adapter = new FanworkAdapter(getActivity(), books);
            adapter.setFavoritesListener(new ChangeListener() {
                
                @Override
                public void onChanged() {
                    retrieveData();                    
                }
            });
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);        

        listView.setSelectionFromTop(savedFirstVisible, savedTopOffset);
    }

    /**
     * Stops both list indicators and stamps the refresh time. Both tasks call it from
     * onPostExecute, on the UI thread.
     */
    public void onUnload() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        String dt = sdf.format(new Date());
        listView.setRefreshTime(dt);
    }

    private void retrieveData() {
        // Selects rows whose TYPE equals the fanwork type, ordered by ID descending.
        books = bookDao.query(null,"TYPE=?",new String[]{AppConfig.fanworkType},null,null,"ID desc",null);        
        adapter.setBooks(books);

        // Shows the empty label when the result is null or empty; nothing here hides it again.
        if (books == null || books.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            savedFirstVisible = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedTopOffset = (v == null) ? 0 : v.getTop();
            Intent intent = new Intent(context, FanworkDetailActivity.class);
            Bundle bundle = new Bundle();
            selectedBook = new BookTO();
            selectedBook.setChild(books);
            bundle.putBoolean("isFavorites", true);
            // The clicked position is lowered by one before indexing books, so position 1 maps to
            // books[0] and position 3 to books[2].
            bundle.putSerializable(ExtraKeys.EXTRA_BOOK_TO, books.get(position - 1));
            bundle.putSerializable(ExtraKeys.EXTRA_ALL_FANWORK_BOOK_TO, selectedBook);
            bundle.putInt(ExtraKeys.EXTRA_POSITION, position - 1);
            bundle.putString("updateTime", books.get(position - 1).getUpdateTime());
            intent.putExtras(bundle);
            // Starts the detail screen with request code 1; onActivityResult checks the result
            // code for 101 instead.
            startActivityForResult(intent, 1);
        }
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Keyed on resultCode, so only a detail screen returning 101 triggers the rebuild and
        // reload. Any other result goes straight to the superclass.
        switch (resultCode) {
        case 101:
            initListView();
            retrieveData();
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRefresh() {
        new RefreshTask().execute();
    }

    @Override
    public void onLoadMore() {
        new LoadMoreTask().execute();
    }

    class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // load returns true without doing any work, so this task's result is always true.
            return load(params);
        }
    
        protected Boolean load(Void... params) {
            return true;
        }
    
        @Override
        protected void onPostExecute(Boolean status) {
            // onPostExecute runs on the UI thread, where onUnload can touch the list view.
            onLoaded(status);
        }
    
        protected void onLoaded(Boolean status) {
            onUnload();
        }
    }

    class RefreshTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return refreshInBackground(params);
        }
    
        protected String refreshInBackground(Void... params) {
            // Returns an empty string, which onRefreshed does not use.
            return "";
        }
    
        @Override
        protected void onPostExecute(String result) {
            onRefreshed(result);
        }
    
        protected void onRefreshed(String result) {
            onUnload();
        }
    }
}
