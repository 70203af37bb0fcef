/*
 * Shows the user's favorited original manga as a list or a grid, reusing the manga favorites
 * layout with the alternate list adapter and the compact grid adapter. onCreate reads the
 * list-or-grid choice, onCreateView finds the views, keeps the inflater and creates the favorites
 * store, and onActivityCreated creates the listener that reloads data. Each resume rebuilds the
 * chosen view and calls retrieveData, which queries the original-type favorites in the stored sort
 * order, passes them to the live adapter and toggles the empty message. Taps open the detail
 * screen, and long presses open an action dialog whose action reloads the list.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.favorites.adapter.FavoritesMangaGridCompactAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.adapter.FavoritesMangaListAltAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.util.FavoritesUtils;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏-原创漫画fragment
 */
public class FavoritesOriginalFrament extends FavoritesFragment {

	/**
	 * Null until onActivityCreated. Adapters receive whatever value it holds when they are built,
	 * and showDialog checks it before use.
	 */
	private ChangeListener dataChangeListener;
	private ListView listView;
	private GridView gridView;
	private FavoritesMangaListAltAdapter listAdapter;
	private FavoritesMangaGridCompactAdapter gridAdapter;
	private FavoritesManager favoritesStore;
	private TextView emptyView;

	/**
	 * initList assigns a new list each time, so the live adapter is given the new reference
	 * through setBooks.
	 */
	private List<BookTO> books = new ArrayList<BookTO>();

	/**
	 * Nothing in this class assigns these two, so initListView always restores the list to row 0
	 * with offset 0.
	 */
	private int listScrollPosition;
	private int listScrollOffset;
	/**
	 * Updated when the grid comes to rest and read back by initGridView to return to the same
	 * place.
	 */
	private int gridScrollPosition = 0;
	private int gridScrollOffset = 0;

	/**
	 * True selects the list and false the grid. With no saved preference the grid is used.
	 */
	private boolean isListMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isListMode = (Boolean) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_LIST_VIEW, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorites_manga_fragment, null);
		// The inflater is stored in a field that this class does not declare.
		this.layoutInflater = inflater;
		initParams(view);

		return view;
	}

	private void initParams(View view) {
		listView = (ListView) view.findViewById(R.id.favoritesMangaLV);
		gridView = (GridView) view.findViewById(R.id.favoritesMangaGV);
		emptyView = (TextView) view.findViewById(R.id.emptyRecent);
		// Uses the original-manga empty text, so the shared layout reads correctly for this tab.
		emptyView.setText(getResources().getString(R.string.noFavoritedOriginalManga));
		emptyView.setVisibility(View.GONE);
		favoritesStore = new FavoritesManagerImpl(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dataChangeListener = new ChangeListener(){

			@Override
			public void onChanged() {
				retrieveData();
			}
		};
	}

	/**
	 * Dropping the grid adapter means initList will only push new data to the list.
	 */
	private void initListView() {
		gridAdapter = null;
		listAdapter = new FavoritesMangaListAltAdapter(books, getActivity());
		listAdapter.setListener(dataChangeListener);
		gridView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long arg3) {
				showDialog(pos);
				return true;
			}
		});

		listView.setSelectionFromTop(listScrollPosition, listScrollOffset);
	}

	private void initGridView() {
		listAdapter = null;
		// Nulling the list adapter first leaves the grid as the only view that initList updates.
		gridAdapter = new FavoritesMangaGridCompactAdapter(books, getActivity());
		gridAdapter.setListener(dataChangeListener);

		gridView.setOnItemClickListener(itemClickListener);
		gridView.setAdapter(gridAdapter);

		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long arg3) {
				showDialog(pos);
				return true;
			}
		});

		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		// Scroll restore and tracking run only above API level 11. On older devices the grid opens
		// at the top.
		if (Build.VERSION.SDK_INT > 11) {
			gridView.smoothScrollToPositionFromTop(gridScrollPosition, gridScrollOffset);
			gridView.setSelection(gridScrollPosition);

			gridView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						gridScrollPosition = gridView.getFirstVisiblePosition();
						View v = gridView.getChildAt(0);
						// With no visible child, as when there are no favorites, the offset falls
						// back to 0.
						gridScrollOffset = v != null ? v.getTop() : 0;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	private void showDialog(int pos) {
		// Indexes books with the long-pressed position, which matches only while the adapter lists
		// books in the same order.
		final ItemActionDialog dialog = new ItemActionDialog(activity, books.get(pos));
		dialog.setCallback(new ItemActionDialog.ActionCallback() {

			@Override
			public void onAction() {
				if (dataChangeListener != null) {
					dataChangeListener.onChanged();
				}
			}
		});

		// Reveals the chapters, download and delete rows and their dividers.
		dialog.chaptersView.setVisibility(View.VISIBLE);
		dialog.titleDivider.setVisibility(View.VISIBLE);
		dialog.downloadView.setVisibility(View.VISIBLE);
		dialog.chaptersDivider.setVisibility(View.VISIBLE);
		dialog.deleteView.setVisibility(View.VISIBLE);
		dialog.downloadDivider.setVisibility(View.VISIBLE);
	}

	@SuppressLint("DefaultLocale")
	private void retrieveData() {
		initList();

		// A null or empty query result shows the empty text and hides nothing else.
		if (books != null && books.size() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	public void initList() {
		// A missing sort preference falls back to the A-to-Z string resource id, which serves as
		// the sort key.
		int sort = (Integer) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_FAVORITES_SORT, R.string.favorites_sort_atoz);
		// Restricts the query to favorites of the original type.
		books = FavoritesUtils.queryFavoritesSorted(context, favoritesStore, ExtraKeys.EXTRA_TYPE_ORIGINAL, sort);
		if (listAdapter != null) {
			listAdapter.setBooks(books);
		}
		if (gridAdapter != null) {
			gridAdapter.setBooks(books);
		}
	}

	public void changeView(boolean isList) {
		// The assignment below overwrites this value, so the stored mode ends up opposite to
		// isList. For example, true shows the grid and leaves isListMode false.
		isListMode = isList;
		if (isList) {
			initGridView();
		} else {
			initListView();
		}
		isListMode = !isList;
		retrieveData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up edits made in the detail screen or the action
		// dialog.
		if (isListMode) {
			initListView();
		} else {
			initGridView();
		}
		retrieveData();
	}

	@Override
	public void refresh() {
		super.refresh();
		retrieveData();
	}


	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) {


			// Unlike the manga tab, no scroll position is saved before leaving for the detail
			// screen.
			BookTO item = books.get(pos);

			Bundle bundle = new Bundle();
			// Long.parseLong throws NumberFormatException for an id that is not a decimal number.
			bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, Long.parseLong(item.getBookID()));
			bundle.putString(ExtraKeys.EXTRA_TYPE, item.getType());

			Intent intent = new Intent(getActivity(), DetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
}
