/*
 * Shows saved community topics from the favorites store in a list, newest ID first, and opens a
 * topic's detail screen when a row is tapped or the adapter raises an event. onCreateView runs
 * initParams to bind the views and the store, then initListView to build the adapter once and
 * attach the listeners, then retrieveData to query rows whose TYPE equals the community type. Each
 * tap path saves the first visible row and its pixel offset, then starts the detail screen with
 * request code 1. When that request returns, onActivityResult reattaches the adapter at the saved
 * spot and queries again. The adapter's change listener and the long-press dialog's callback both
 * lead back to retrieveData.
 */
package com.evrivex.manga.intlnew.business.module.favorites.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityDetailActivity;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.favorites.adapter.CommunityItemAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;

import java.util.ArrayList;
import java.util.List;

public class FavoritesCommunityFrament extends FavoritesFragment {

    /**
     * Current query result. Each retrieveData call replaces this list rather than changing it, and
     * both tap paths index into it by position.
     */
    private List<BookTO> books = new ArrayList<BookTO>();
    private FavoritesManager bookDao;
    private ListView listView;
    private CommunityItemAdapter adapter;
    /**
     * First visible row and its top offset in pixels. They are saved just before the detail screen
     * opens and applied by initListView on return.
     */
    private int savedFirstVisible;
    private int savedTopOffset;
    /**
     * Time in milliseconds of the last accepted tap, used by the one-second debounce in
     * itemClickListener. It starts at zero, so the first tap always passes.
     */
    private long lastClickTime = 0;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the inflater does not apply the root's layout params from
        // the XML.
        View communityView = inflater.inflate(R.layout.favorites_community_fragment, null);
        initParams(communityView);
        initListView();
        // Must come after initListView, because it calls setBooks on the adapter created there.
        retrieveData();
        return communityView;
    }

    private void initParams(View communityView) {
        listView = (ListView) communityView.findViewById(R.id.lv_favorites_community);
        emptyView = (TextView) communityView.findViewById(R.id.emptyRecent);
        // Stays hidden until retrieveData finds no rows.
        emptyView.setVisibility(View.GONE);
        bookDao = new FavoritesManagerImpl(getActivity());
    }

    private void initListView() {
        // Loads the emoji pages only when none are loaded yet, so later calls to initListView skip
        // the load.
        if(EmojiManager.getInstance().getPages().size() == 0){
            EmojiManager.getInstance().loadPages(getActivity());
        }
        // The adapter survives view recreation and result callbacks, so it is built only once and
        // attached to each new list view; listeners below are reset every call.
        if (adapter == null) {
            adapter = new CommunityItemAdapter(getActivity(), books);
            adapter.setItemListener(pageCallback);
            adapter.setFavoritesListener(new ChangeListener() {
                @Override
                public void onChanged() {
                    retrieveData();

                }
            });
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
                // Indexes the adapter's own list by the pressed position. The dialog is labelled
                // with the topic string.
                BookTO bookTO = (BookTO)adapter.getBooks().get(position);
                final ItemActionDialog itemActionDialog = new ItemActionDialog(activity, bookTO, activity.getString(R.string.topic_capital));
                itemActionDialog.setCallback(new ItemActionDialog.ActionCallback() {
                    @Override
                    public void onAction() {
                        // An action in the dialog reaches retrieveData through the adapter's
                        // change listener, which reloads the list.
                        if (adapter.getFavoritesListener() != null) {
                            adapter.getFavoritesListener().onChanged();
                        }
                    }
                });
                itemActionDialog.deleteView.setVisibility(View.VISIBLE);
                itemActionDialog.downloadDivider.setVisibility(View.VISIBLE);
                return true;
            }
        });

        // Restores the scroll spot saved by a tap handler. On the first build both values are
        // zero, which is the top of the list.
        listView.setSelectionFromTop(savedFirstVisible, savedTopOffset);
    }

    private void retrieveData() {
        // Selects rows whose TYPE equals the community type, ordered by ID descending, so the
        // highest IDs come first.
        books = bookDao.query(null,"TYPE=?",new String[]{AppConfig.communityType},null,null,"ID desc",null);
        adapter.setBooks(books);
        // Only makes the empty label visible; nothing here hides it again when a later result has
        // rows.
        if (books == null || books.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles item events from the adapter. Only event 1001 is handled: it carries the row
     * position in params[0] and opens the detail screen the way a tap does, but without the
     * debounce.
     */
    private ModuleEventHandler pageCallback = new ModuleEventHandler() {
        @Override
        public void handleEvent(int eventId, Object... params) {
            switch (eventId) {
            case 1001:
                int position = (Integer) params[0];
                savedFirstVisible = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                // With no child rows, the offset falls back to 0.
                savedTopOffset = (v == null) ? 0 : v.getTop();
                BookTO book = books.get(position);
                CommunityJsonTO communityJsonTO = new CommunityJsonTO();
                // The detail screen gets the book ID as its topic ID, along with the row position
                // and isReplyEnter set to true.
                communityJsonTO.setTopicId(book.getBookID());
                Intent intent = new Intent(context, CommunityDetailActivity.class);
                Bundle mbundle = new Bundle();
                mbundle.putSerializable("community",communityJsonTO);
                mbundle.putInt("position",position);
                mbundle.putBoolean("isReplyEnter", true);
                intent.putExtras(mbundle);
                // Request code 1 is the value onActivityResult matches to rebuild the list and
                // reload.
                startActivityForResult(intent, 1);
                break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ignore repeated clicks within one second
            if (System.currentTimeMillis() - lastClickTime > 1000) {
                savedFirstVisible = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                savedTopOffset = (v == null) ? 0 : v.getTop();
                BookTO book = books.get(position);
                CommunityJsonTO communityJsonTO = new CommunityJsonTO();
                communityJsonTO.setTopicId(book.getBookID());
                
                Intent intent = new Intent(context, CommunityDetailActivity.class);
                Bundle mbundle = new Bundle();                
                mbundle.putSerializable("community",communityJsonTO);
                mbundle.putInt("position",position);
                mbundle.putBoolean("isReplyEnter", true);
                intent.putExtras(mbundle);                
                startActivityForResult(intent, 1);

                // Taken after the activity starts, so the debounce window runs from the launch.
                lastClickTime = System.currentTimeMillis();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Keyed on requestCode alone, so any result code from the detail screen, a cancel
        // included, triggers the rebuild.
        switch (requestCode) {
        case 1:
            // Reattaches the kept adapter and reapplies the saved offset before retrieveData
            // refills the list.
            initListView();
            retrieveData();
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
