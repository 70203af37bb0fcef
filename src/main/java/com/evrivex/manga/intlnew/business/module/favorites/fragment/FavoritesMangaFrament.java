/*
 * Shows the user's favorited manga as either a list or a grid, switching between two views inside
 * one inflated layout over a shared list of BookTO entries. onCreate reads the saved list-or-grid
 * choice, onCreateView finds the views and creates the favorites store, and onActivityCreated
 * creates the change listener that reloads data. onResume then builds whichever view is chosen and
 * loads the books. Every reload goes through retrieveData, which queries the sorted manga
 * favorites, hands the new list to the adapter on screen and shows or hides the empty message.
 * Taps open the detail screen, and long presses open an action dialog whose action triggers the
 * same reload.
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
import com.evrivex.manga.intlnew.business.module.favorites.adapter.FavoritesMangaGridAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.adapter.FavoritesMangaListAdapter;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.util.FavoritesUtils;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class FavoritesMangaFrament extends FavoritesFragment {

	/**
	 * Reloads the data when fired. It is null until onActivityCreated runs, so showDialog checks
	 * it before use.
	 */
	private ChangeListener dataChangeListener;
	private ListView listView;
	private GridView gridView;
	private FavoritesMangaListAdapter listAdapter;
	private FavoritesMangaGridAdapter gridAdapter;
	private FavoritesManager favoritesStore;
	private TextView emptyView;

	/**
	 * Replaced rather than mutated by each initList call, so any adapter built earlier must be
	 * given the new list through setBooks.
	 */
	private List<BookTO> books = new ArrayList<BookTO>();

	/**
	 * First visible row and its pixel offset in the list view. They are saved on each item tap and
	 * restored when initListView rebuilds the list.
	 */
	private int listScrollPosition;
	private int listScrollOffset;
	/**
	 * Grid position and offset, updated each time the grid stops scrolling and used to restore it
	 * on the next initGridView.
	 */
	private int gridScrollPosition = 0;
	private int gridScrollOffset = 0;

	/**
	 * True shows the list and false shows the grid. It is read from preferences in onCreate and
	 * flipped by changeView.
	 */
	private boolean isListMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to false, so with no stored preference the grid is shown on first resume.
		isListMode = (Boolean) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_LIST_VIEW, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorites_manga_fragment, null);
		initParams(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In the fragment lifecycle this runs before onResume, so the listener already exists when
		// onResume first builds an adapter.
		dataChangeListener = new ChangeListener(){

			@Override
			public void onChanged() {
				retrieveData();
			}
		};
	}

	private void initParams(View view) {
		listView = (ListView) view.findViewById(R.id.favoritesMangaLV);
		gridView = (GridView) view.findViewById(R.id.favoritesMangaGV);
		emptyView = (TextView) view.findViewById(R.id.emptyRecent);
		emptyView.setText(getResources().getString(R.string.noFavoritedManga));
		emptyView.setVisibility(View.GONE);
		favoritesStore = new FavoritesManagerImpl(getActivity());
	}

	private void initListView() {
		// Only one adapter is kept non-null at a time, so initList updates only the view that is
		// on screen.
		gridAdapter = null;
		listAdapter = new FavoritesMangaListAdapter(books, getActivity());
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

		// Restores the row saved at the last item tap. Both values are zero before any tap.
		listView.setSelectionFromTop(listScrollPosition, listScrollOffset);
	}

	@SuppressLint("NewApi")
	private void initGridView() {
		listAdapter = null;
		gridAdapter = new FavoritesMangaGridAdapter(books, getActivity());
		gridAdapter.setListener(dataChangeListener);

		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long arg3) {
				showDialog(pos);
				return true;
			}
		});

		gridView.setAdapter(gridAdapter);

		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		// The smooth scroll and the idle-scroll tracking run only on API levels above 11. Below
		// that level the grid starts at the top and its position is not recorded.
		if (Build.VERSION.SDK_INT > 11) {
			gridView.smoothScrollToPositionFromTop(gridScrollPosition, gridScrollOffset);
			gridView.setSelection(gridScrollPosition);

			gridView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						gridScrollPosition = gridView.getFirstVisiblePosition();
						View v = gridView.getChildAt(0);
						// getChildAt(0) is null when the grid has no visible children, as with an
						// empty favorites list, and the offset then falls back to 0.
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
		// pos comes from the long press and is used directly as an index into books, so the
		// adapter must show the books in the same order.
		final ItemActionDialog dialog = new ItemActionDialog(activity, books.get(pos));
		dialog.setCallback(new ItemActionDialog.ActionCallback() {

			@Override
			public void onAction() {
				// When the listener is set, the dialog's action reloads the favorites so that any
				// change shows at once.
				if (dataChangeListener != null) {
					dataChangeListener.onChanged();
				}
			}
		});

		// Makes the chapters, download and delete rows and their dividers visible in the dialog.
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
		// A null or empty result shows the empty message, which initParams set to the
		// no-favorited-manga text.
		if (books != null && books.size() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 刷新数据
	 */
	public void initList() {
		// The stored sort key is an int. With none saved, the A-to-Z string resource id is used as
		// the default key.
		int sort = (Integer) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_FAVORITES_SORT, R.string.favorites_sort_atoz);
		// Only favorites of the manga type are queried.
		books = FavoritesUtils.queryFavoritesSorted(context, favoritesStore, ExtraKeys.EXTRA_TYPE_MANGA, sort);
		if (listAdapter != null) {
			listAdapter.setBooks(books);
		}
		if (gridAdapter != null) {
			gridAdapter.setBooks(books);
		}
	}

	/**
	 * isList names the current mode, not the target. Passing true builds the grid and stores
	 * false, and passing false builds the list and stores true. The preference itself is not
	 * written here.
	 */
	public void changeView(boolean isList) {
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
		// Views and data are rebuilt on every resume, so returning from the detail screen shows
		// any changes made there and restores the saved scroll positions.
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
			// Saves the list view's first visible row and its top offset so that initListView can
			// restore them after the detail screen closes.
			listScrollPosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			listScrollOffset = v != null ? v.getTop() : 0;

			BookTO item = books.get(pos);

			Bundle bundle = new Bundle();
			// The book id string is parsed to a long. Long.parseLong throws NumberFormatException
			// if it is not a plain decimal number.
			bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, Long.parseLong(item.getBookID()));
			bundle.putString(ExtraKeys.EXTRA_TYPE, item.getType());

			Intent intent = new Intent(getActivity(), DetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	};
}
