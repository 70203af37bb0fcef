/*
 * Book detail screen. retrieveData loads the book from a forward URL, from the book API or, when
 * offline, from the info stored with its downloads. notifyDataSetChanged installs the book, drops
 * the fragments of any earlier load and selects the remembered tab by clicking it. Clicks route
 * through clickListener to showFragment, which adds the summary or chapters fragment once per load
 * and afterwards only hides and shows them. The favourite icons mirror the local shelf, and each
 * change to it is also queued for the server.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.download.activity.AddToDownloadActivity;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.manga.fragment.DetailChaptersFragment;
import com.evrivex.manga.intlnew.business.module.manga.fragment.DetailSummaryFragment;
import com.evrivex.manga.intlnew.business.module.recent.manager.RecentManager;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.custom.share.CustomSharePanel;
import com.evrivex.manga.intlnew.custom.share.ShareContent;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.sync.QueueSyncManager;

import java.util.Date;
import java.util.List;

/**
 * 书籍详情页：简介、章节两个tab，评论tab打开评论页。
 * Tab children are picked by index: 0 summary, 2 chapters, 4 comments (1 and 3 are dividers).
 */
public class DetailActivity extends BaseActivity {

	/** The detail screen created last; the comment adapter reads it from the comment screen. */
	private static DetailActivity instance;

	private RadioGroup tabGroup;
	private LinearLayout networkPromptLayout;
	private FragmentManager fragmentManager;
	private DetailSummaryFragment summaryFragment;
	private DetailChaptersFragment chaptersFragment;
	/** Index of the tab shown (0 or 2); the comments tab opens another screen and keeps it. */
	private int currentIndex = 0;

	/**
	 * Comes from the intent and is replaced by the loaded book's id when it has one; it is used to
	 * build the request and to find stored info.
	 */
	private long bookId;
	private String bookType;
	private String latestChapter;
	private String forwardUrl;
	/**
	 * Null until the first load succeeds; showFragment and showComments return early while it is
	 * null.
	 */
	private JsonTO mangaInfo;
	/**
	 * Zero means there is no comment to scroll to; it is reset after each opening of the comments
	 * screen.
	 */
	private long commentDetailId = 0;
	private FavoritesManager favoritesManager;

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.detailTopMenuSummary:
				showFragment(0);
				break;
			case R.id.detailTopMenuChapters:
			case R.id.detailSumImg:
				// The detailSumImg view also selects tab index 2.
				showFragment(2);
				break;
			case R.id.detailTopMenuComments:
				showComments();
				break;
			case R.id.showFavoritesUnIcon:
				addFavorite();
				break;
			case R.id.showFavoritesIcon:
				removeFavorite();
				break;
			case R.id.showDownloadIcon:
				Intent intent = new Intent(DetailActivity.this, AddToDownloadActivity.class);
				// Besides its id and type, the download screen gets the whole loaded book.
				intent.putExtra(ExtraKeys.EXTRA_BOOK_ID, String.valueOf(mangaInfo.getId()));
				intent.putExtra(ExtraKeys.EXTRA_TYPE, mangaInfo.getType());
				intent.putExtra(ExtraKeys.EXTRA_JSON_TO, mangaInfo);
				startActivity(intent);
				break;
			case R.id.showShareIcon:
				share();
				break;
			case R.id.default_network_prompt_refresh_btn:
				networkPromptLayout.setVisibility(View.GONE);
				retrieveData();
				break;
			default:
				break;
			}
		}
	};

	public static DetailActivity getInstance() {
		// The field is set in onCreate and never cleared here, so this returns the last created
		// screen, or null if none has been created.
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		initParams();
		prepareActionBar();
		retrieveData();
	}

	private void initParams() {
		tabGroup = (RadioGroup) findViewById(R.id.detailMainTabGroup);
		networkPromptLayout = (LinearLayout) findViewById(R.id.detail_default_network_prompt_view);
		findViewById(R.id.default_network_prompt_refresh_btn).setOnClickListener(clickListener);
		findViewById(R.id.detailTopMenuSummary).setOnClickListener(clickListener);
		findViewById(R.id.detailTopMenuChapters).setOnClickListener(clickListener);
		findViewById(R.id.detailTopMenuComments).setOnClickListener(clickListener);
		fragmentManager = getSupportFragmentManager();
		// After a recreation the fragment manager restores fragments by tag; they are given this
		// activity again, since the one they held belongs to the old instance.
		summaryFragment = (DetailSummaryFragment) fragmentManager.findFragmentByTag("summary");
		chaptersFragment = (DetailChaptersFragment) fragmentManager.findFragmentByTag("chapters");
		if (summaryFragment != null) {
			summaryFragment.setDetailActivity(this);
		}
		if (chaptersFragment != null) {
			chaptersFragment.setDetailActivity(this);
		}
		favoritesManager = new FavoritesManagerImpl(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bookId = extras.getLong(ExtraKeys.EXTRA_BOOK_ID);
			bookType = extras.getString(ExtraKeys.EXTRA_TYPE);
			latestChapter = extras.getString(ExtraKeys.EXTRA_LATEST_UPDATE_CHAPTER);
			forwardUrl = extras.getString(AppConfig.bigEyeForwardUrlKey);
			// Tab to select after loading: 0 for summary or 2 for chapters, 0 by default.
			currentIndex = extras.getInt(ExtraKeys.EXTRA_INDEX, 0);
		}
	}

	private void prepareActionBar() {
		setupActionBarRightIcon(true, true, false);
		setActionTile("");
		favoritesIcon.setOnClickListener(clickListener);
		favoritesUnIcon.setOnClickListener(clickListener);
		downloadIcon.setOnClickListener(clickListener);
		shareIcon.setOnClickListener(clickListener);
	}

	/**
	 * A link from the home banners names the book URL itself; otherwise the URL is built from type
	 * and id. Offline, the book info stored with its downloads is shown.
	 */
	private void retrieveData() {
		tabGroup.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		// Stored info is used only offline and only without a forward URL; when nothing is stored,
		// the request is sent anyway.
		if (!NetworkChecker.isNetworkAvailable(this) && forwardUrl == null) {
			JsonTO stored = (JsonTO) BookInfoStore.readBookInfo(String.valueOf(bookId), bookType);
			if (stored != null) {
				// Goes through the same path as a network answer.
				notifyDataSetChanged(stored, 0);
				return;
			}
		}
		String url = forwardUrl != null ? forwardUrl
				: "http://b.comicapi.example/mangaapi/android/common/book/" + bookType + "/" + bookId;
		new RetrieveDataService(this).fetchData(url);
	}

	@Override
	public void notifyDataSetChanged(JsonTO result, int index) {
		mangaInfo = result;
		// Keeps the intent's id when the answer has none.
		bookId = mangaInfo.getId() == null ? bookId : mangaInfo.getId();
		bookType = mangaInfo.getType();
		setActionTile(mangaInfo.getTitle() == null ? "" : mangaInfo.getTitle());
		downloadIcon.setVisibility(View.VISIBLE);
		shareIcon.setVisibility(View.VISIBLE);
		updateFavoriteIcon();
		networkPromptLayout.setVisibility(View.GONE);
		tabGroup.setVisibility(View.VISIBLE);
		// Fragments of an earlier load hold the old book; they are rebuilt with the new one.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (summaryFragment != null) {
			ft.remove(summaryFragment);
		}
		if (chaptersFragment != null) {
			ft.remove(chaptersFragment);
		}
		// commitAllowingStateLoss lets the commit run even after the state is saved, where a plain
		// commit would throw.
		ft.commitAllowingStateLoss();
		summaryFragment = null;
		chaptersFragment = null;
		// Clicking the tab routes through clickListener to showFragment, which builds the fragment
		// with the new book; an index of 4 from the intent would open the comments screen instead.
		setFragment(currentIndex);
	}

	@Override
	public void onRequestFailed(String errorMsg) {
		loadingView.setVisibility(View.GONE);
		networkPromptLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Selects the tab at the given child index of the tab group, as if the user had tapped it.
	 */
	public void setFragment(int index) {
		// getChildAt returns null past the last child, so an out-of-range index does nothing.
		View tab = tabGroup.getChildAt(index);
		if (tab != null) {
			tab.performClick();
		}
	}

	private void showFragment(int index) {
		// Tabs do nothing before a book has loaded.
		if (mangaInfo == null) {
			return;
		}
		currentIndex = index;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (summaryFragment != null) {
			ft.hide(summaryFragment);
		}
		if (chaptersFragment != null) {
			ft.hide(chaptersFragment);
		}
		Fragment shown;
		// Any index other than 2 shows the summary.
		if (index == 2) {
			if (chaptersFragment == null) {
				chaptersFragment = new DetailChaptersFragment();
				chaptersFragment.setDetailActivity(this);
				chaptersFragment.setArguments(createArguments());
				ft.add(R.id.detailContent, chaptersFragment, "chapters");
			}
			shown = chaptersFragment;
		} else {
			if (summaryFragment == null) {
				summaryFragment = new DetailSummaryFragment();
				summaryFragment.setDetailActivity(this);
				summaryFragment.setArguments(createArguments());
				ft.add(R.id.detailContent, summaryFragment, "summary");
			}
			shown = summaryFragment;
		}
		ft.show(shown);
		ft.commitAllowingStateLoss();
		// Runs the transaction now, so the fragment is attached before the tab is checked and the
		// loading view is hidden.
		fragmentManager.executePendingTransactions();
		// check marks the tab without a click, so showFragment is not entered again.
		tabGroup.check(index == 2 ? R.id.detailTopMenuChapters : R.id.detailTopMenuSummary);
		// Creating a fragment shows the shared loading view; these fragments load nothing more.
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Fragments get the book when they are created; a later load rebuilds them rather than
	 * updating these arguments.
	 */
	private Bundle createArguments() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(ExtraKeys.EXTRA_JSON_TO, mangaInfo);
		bundle.putString(ExtraKeys.EXTRA_LATEST_UPDATE_CHAPTER, latestChapter);
		return bundle;
	}

	/**
	 * The comments live in their own screen; the tab shown here stays selected.
	 */
	private void showComments() {
		// Tapping the comments button checks it; this puts the check back on the tab actually
		// shown before the other screen opens.
		tabGroup.check(currentIndex == 2 ? R.id.detailTopMenuChapters : R.id.detailTopMenuSummary);
		if (mangaInfo == null) {
			return;
		}
		Intent intent = new Intent(this, DetailCommentActivity.class);
		intent.putExtra(ExtraKeys.EXTRA_JSON_TO, mangaInfo);
		intent.putExtra("language", DeviceInfo.getCommentKey(this, mangaInfo.getViews(), mangaInfo.getType()));
		intent.putExtra("commentHotStatus", 1);
		intent.putExtra("commentDetailId", commentDetailId);
		intent.putExtra("bookImgUrl", mangaInfo.getImageUrl());
		startActivity(intent);
		// Reset so that only the next opening after setCommentDetailId scrolls to that comment.
		commentDetailId = 0;
	}

	/**
	 * The comment screen opened next scrolls to this comment.
	 */
	public void setCommentDetailId(long commentDetailId) {
		this.commentDetailId = commentDetailId;
	}

	/**
	 * Called when the reader returns. A chapter opened from a list marks the recent entry to be
	 * completed: the reader may have saved it without the book's cover and author.
	 */
	public void updatePlayChapter() {
		boolean fixRecent = (Boolean) SharedPrefs.getDefaultPreference(this, PrefKeys.KEY_FIX_RECENT_INFO, false);
		// If no book has loaded yet, the flag stays set for a later call; otherwise it is cleared
		// below whether or not a recent entry was found.
		if (!fixRecent || mangaInfo == null) {
			return;
		}
		RecentManager recentManager = new RecentManager(this);
		RecentTO recent = recentManager.getRecentByBookId(mangaInfo.getType(), String.valueOf(mangaInfo.getId()));
		if (recent != null) {
			recent.setTitle(mangaInfo.getTitle());
			recent.setAuthor(mangaInfo.getAuthor());
			recent.setImageUrl(mangaInfo.getImageUrl());
			recentManager.saveRecent(recent);
		}
		SharedPrefs.putDefaultPreference(this, PrefKeys.KEY_FIX_RECENT_INFO, false);
	}

	private boolean isFavorited() {
		// Looks only at the local favourites shelf; a null result counts as not favourited.
		List<BookTO> books = favoritesManager.findBooks(mangaInfo.getType(), String.valueOf(mangaInfo.getId()),
				BookTO.ShelfType.favorites);
		return books != null && books.size() > 0;
	}

	private void updateFavoriteIcon() {
		boolean favorited = isFavorited();
		favoritesIcon.setVisibility(favorited ? View.VISIBLE : View.GONE);
		favoritesUnIcon.setVisibility(favorited ? View.GONE : View.VISIBLE);
	}

	private void addFavorite() {
		BookTO book = new BookTO();
		book.setBookID(String.valueOf(mangaInfo.getId()));
		book.setType(mangaInfo.getType());
		book.setTitle(mangaInfo.getTitle());
		book.setAuthor(mangaInfo.getAuthor());
		book.setImageUrl(mangaInfo.getImageUrl());
		book.setSummary(mangaInfo.getSummary());
		book.setModuleType(BookTO.ShelfType.favorites);
		if (mangaInfo.getChild() != null && mangaInfo.getChild().size() > 0) {
			// The first child's position is stored as the latest update chapter; a book without
			// chapters leaves it unset.
			book.setLatestUpdatedChapter(mangaInfo.getChild().get(0).getPosition());
		}
		book.setWhen_updated(DateFormatter.formatDate(new Date(), ""));
		// The book is inserted locally first and the server change queued after; the icon is then
		// read back from the shelf, not assumed.
		favoritesManager.insert(book);
		QueueSyncManager.addFavorite(this, requestHelper, book.getBookID(), book.getType());
		updateFavoriteIcon();
	}

	private void removeFavorite() {
		// Deletes locally and queues the removal, mirroring addFavorite, then refreshes the icon
		// from the shelf.
		favoritesManager.deleteBook(BookTO.ShelfType.favorites, mangaInfo.getType(), String.valueOf(mangaInfo.getId()));
		QueueSyncManager.removeFavorite(this, requestHelper, String.valueOf(mangaInfo.getId()), mangaInfo.getType());
		ToastUtils.showLongToastRes(this, R.string.prompt_unfavorited);
		updateFavoriteIcon();
	}

	private void share() {
		ShareContent shareContent = new ShareContent();
		shareContent.setPanelMode(ShareContent.SharePanelMode.Normal);
		shareContent.setContentMode(ShareContent.ShareContentMode.link);
		shareContent.setTitle(mangaInfo.getTitle());
		shareContent.setDescription(getString(R.string.share_manga_content_description, mangaInfo.getTitle()));
		// The shared link comes from the app's resources and is the same for every book; only the
		// title, description and image are book-specific.
		shareContent.setLink(getString(R.string.share_app_content_url));
		shareContent.setImageUrl(mangaInfo.getImageUrl());
		new CustomSharePanel(this, this, shareContent, R.string.share_manga, null).show();
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_detail;
	}
}
