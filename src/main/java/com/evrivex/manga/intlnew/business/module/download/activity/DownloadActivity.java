/*
 * Shows downloaded manga in a tab group whose content area holds a fragment. On creation it loads
 * manga-type chapters with status "3" and their books, attaches the tab listener, then clicks a
 * tab so the listener swaps in the fragment; the listener has to be attached before that click. A
 * popup offers two sort orders, marks the saved one, and on a new choice stores it in shared
 * preferences and asks the current fragment to refresh. The back key sends the user home.
 */
package com.evrivex.manga.intlnew.business.module.download.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadBookDao;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.fragment.DownloadFragmentView;
import com.evrivex.manga.intlnew.business.module.download.fragment.DownloadMangaFragment;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.download.to.DownloadBookTo;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends BaseActivity {

	private RadioGroup tabGroup;
	private FragmentManager fragmentManager;
	private Fragment currentFragment;
	private RadioButton downloadedMangaTab;
	private List<DownloadBookTo> books;
	private PopupWindow sortPopup;
	private TextView sortAtoZText;
	private TextView sortAddedText;
	private ImageView sortAtoZArrow;
	private ImageView sortAddedArrow;

	private DownloadChapterDao chapterDao;
	private DownloadBookDao bookDao;
	private List<AddedToDownloadTO> addedChapters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
		initRadioGroup();
		// The saved sort is a string resource ID and defaults to the A-Z one when nothing is
		// stored.
		initDownloadedSortPopup((Integer) SharedPrefs.getDefaultPreference(this, PrefKeys.KEY_DOWNLOADED_SORT, R.string.favorites_sort_atoz));
	}

	private void prepareActionBar() {
		String title = getResources().getString(R.string.downloaded);
		setupActionBarRightIcon(false, false, true);
		setActionTile(title);
		setDrawerLockModeUnlocked();
		setDrawerItemSelected(R.id.popUpMenuMyCollectionDownload);
		// The sort layout opens the sort popup through sortClickListener.
		favoritesSortLayout.setVisibility(View.VISIBLE);
		favoritesSortLayout.setOnClickListener(sortClickListener);
	}

	private void initParams() {

		tabGroup = (RadioGroup) findViewById(R.id.downloadMainTabGroup);
		fragmentManager = getSupportFragmentManager();
		downloadedMangaTab = (RadioButton) findViewById(R.id.downloadManga);
	}

	/**
	 * Finds chapters with status "3" for the manga type, then the books those chapters belong to.
	 * The size of books decides which tab opens first.
	 */
	private void loadDownloadData() {
		books = new ArrayList<DownloadBookTo>();
		bookDao = new DownloadBookDao(this.requestHelper);
		chapterDao = new DownloadChapterDao(this.requestHelper);
		addedChapters = chapterDao.findChaptersByStatusAndType("3", ExtraKeys.EXTRA_TAB_MANGA);
		books = bookDao.findBooksByAddedItems(addedChapters, ExtraKeys.EXTRA_TAB_MANGA);
	}

	private void initRadioGroup() {
		loadDownloadData();
		// Each change of the checked button builds a fresh fragment and replaces the content area
		// with it.
		tabGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				currentFragment = getInstanceByIndex(checkedId);
				fragmentManager.beginTransaction().replace(R.id.downloadContent, currentFragment).commit();
			}
		});
		boolean isList = !getIsNeedOpenManga();
		showManga(isList);
	}

	/**
	 * In list mode the first tab opens when any downloaded book exists; with none, the manga tab
	 * is hidden and the third child is clicked instead. Otherwise the intent extra picks the tab,
	 * with an empty value meaning manga; a value matching neither key clicks nothing.
	 */
	private void showManga(boolean isList) {
		if (isList) {
			if (books.size() > 0) {
				// performClick checks the button, which fires the listener set in initRadioGroup.
				tabGroup.getChildAt(0).performClick();
			} else {
				downloadedMangaTab.setVisibility(View.GONE);
				tabGroup.getChildAt(2).performClick();
			}
		} else {
			String goToDownloaded = getIntent().getStringExtra(ExtraKeys.EXTRA_GOTO_DOWNLOADED);
			if (TextUtils.isEmpty(goToDownloaded)) {
				goToDownloaded = ExtraKeys.EXTRA_TAB_MANGA;
			}

			if (goToDownloaded.equals(ExtraKeys.EXTRA_TAB_MANGA)) {
				tabGroup.getChildAt(0).performClick();
			} else if (goToDownloaded.equals(ExtraKeys.EXTRA_TAB_ORIGINAL)) {
				tabGroup.getChildAt(2).performClick();
			}
		}

	}

	/**
	 * For any checked ID this returns a new DownloadMangaFragment, tags the first tab true and
	 * sets the search result index to 0.
	 */
	private Fragment getInstanceByIndex(int resId) {
		Fragment newInstance;
		switch (resId) {
		case R.id.downloadManga:
			newInstance = new DownloadMangaFragment();
			tabGroup.getChildAt(0).setTag(true);
			setSearchResultIndex(0);
			break;
		default:
			newInstance = new DownloadMangaFragment();
			tabGroup.getChildAt(0).setTag(true);
			setSearchResultIndex(0);
			break;
		}
		return newInstance;
	}

	/**
	 * Builds the sort popup with two of its rows hidden and shows the arrow beside the sort in
	 * force. An unrecognised value falls back to the A-Z arrow.
	 */
	private void initDownloadedSortPopup(int sortType) {
		View popupWindowView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupwindow_favorites_sort, null);
		sortPopup = new PopupWindow(popupWindowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sortPopup.setFocusable(true);
		popupWindowView.findViewById(R.id.sort_view).setVisibility(View.GONE);
		sortAtoZText = (TextView) popupWindowView.findViewById(R.id.favorites_sort_atoz);
		sortAddedText = (TextView) popupWindowView.findViewById(R.id.favorites_sort_added);
		popupWindowView.findViewById(R.id.sort_update).setVisibility(View.GONE);
		sortAtoZArrow = (ImageView) popupWindowView.findViewById(R.id.favorites_sort_arrow_1);
		sortAddedArrow = (ImageView) popupWindowView.findViewById(R.id.favorites_sort_arrow_2);
		if (sortType == R.string.favorites_sort_atoz) {
			sortAtoZArrow.setVisibility(View.VISIBLE);
			sortAddedArrow.setVisibility(View.INVISIBLE);
		} else if (sortType == R.string.favorites_sort_added) {
			sortAtoZArrow.setVisibility(View.INVISIBLE);
			sortAddedArrow.setVisibility(View.VISIBLE);
		} else {
			sortAtoZArrow.setVisibility(View.VISIBLE);
			sortAddedArrow.setVisibility(View.INVISIBLE);
		}
		sortAtoZText.setOnClickListener(sortClickListener);
		sortAddedText.setOnClickListener(sortClickListener);

		// With a background set and outside touches enabled, a touch outside the popup dismisses
		// it.
		sortPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		sortPopup.setOutsideTouchable(true);

	}

	/**
	 * Shared by the sort button and both popup options.
	 */
	private OnClickListener sortClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.show_favorites_sort:
				if (sortPopup.isShowing()) {
					sortPopup.dismiss();
				} else {
					// Toggles the popup, anchored below the sort layout and shifted sideways by
					// screenWidth minus the popup's width.
					sortPopup.showAsDropDown(favoritesSortLayout, screenWidth - sortPopup.getWidth(), 0);
				}
				break;
			case R.id.favorites_sort_atoz:
				sortPopup.dismiss();
				// Nothing is saved or refreshed when isShown reports that the chosen option's
				// arrow is already displayed. Otherwise the arrows swap, the choice is stored and
				// the current fragment reloads; that fragment must implement DownloadFragmentView.
				if (!sortAtoZArrow.isShown()) {
					sortAtoZArrow.setVisibility(View.VISIBLE);
					sortAddedArrow.setVisibility(View.INVISIBLE);
					SharedPrefs.putDefaultPreference(DownloadActivity.this, PrefKeys.KEY_DOWNLOADED_SORT, R.string.favorites_sort_atoz);
					((DownloadFragmentView) currentFragment).notifyDataSetChangedView();
				}
				break;
			case R.id.favorites_sort_added:
				sortPopup.dismiss();
				if (!sortAddedArrow.isShown()) {
					sortAtoZArrow.setVisibility(View.INVISIBLE);
					sortAddedArrow.setVisibility(View.VISIBLE);
					SharedPrefs.putDefaultPreference(DownloadActivity.this, PrefKeys.KEY_DOWNLOADED_SORT, R.string.favorites_sort_added);
					((DownloadFragmentView) currentFragment).notifyDataSetChangedView();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected int setContentLayout() {
		return R.layout.activity_download;
	}

	/**
	 * A back key press is consumed and turned into goHome; every other key gets the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goHome();
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

}
