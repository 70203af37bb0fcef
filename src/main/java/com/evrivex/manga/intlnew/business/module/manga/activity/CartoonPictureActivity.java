/*
 * Shows one manga chapter's pages and moves between chapters. onCreate reads the orientation and
 * mode preferences, takes the book and chapter from the intent or from saved state, and calls
 * loadChapter. loadChapter uses page files the book already carries; otherwise it fetches the
 * chapter, and the answer arrives in notifyDataSetChanged or onRequestFailed. showPages names each
 * page's file, starts the page downloads and the bullet list, records the read, and hands the page
 * keys, the shared maps and the pending list to a fresh adapter in bindPages. releasePages runs
 * before every new chapter, and the previous/next buttons and both pull gestures lead to
 * openChapter.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.CartoonContentAdapter;
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.CartoonPagerAdapter;
import com.evrivex.manga.intlnew.business.module.manga.cache.PageDownloader;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.manga.dialog.DanmuEditDialog;
import com.evrivex.manga.intlnew.business.module.recent.manager.RecentManager;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;
import com.evrivex.manga.intlnew.business.module.search.activity.SearchResultActivity;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.custom.PathView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import master.flame.danmaku.a.f;

/**
 * 漫画阅读页：左右翻页（ViewPager）或上下滚动（ListView）两种模式。
 * Chapters are indexed in reverse in the book's child list: "next" moves toward index 0.
 */
public class CartoonPictureActivity extends BaseActivity {

	/** 是否锁定横屏（同 PrefKeys.KEY_LANDSCAPE） */
	public boolean isLandscape = false;
	/** The next chapter shown opens at its first page / at its last page. */
	public boolean loadFirstPage = false;
	/**
	 * showPages reads loadLastPage to open at the last page and then clears both flags;
	 * showNextChapter and showPreviousChapter clear the flag they were given when no chapter is
	 * left.
	 */
	public boolean loadLastPage = false;
	/**
	 * The refreshable view inside pagerLayout, found in initParams.
	 */
	public ViewPager viewPager;

	/**
	 * Only one of the two pull layouts is visible at a time; bindPages swaps them by pageMode.
	 */
	private PullToRefreshViewPager pagerLayout;
	private PullToRefreshListView listLayout;
	private ListView listView;
	private RelativeLayout topBarLayout;
	private LinearLayout bottomBarLayout;
	private LinearLayout loadingBar;
	private LinearLayout networkPromptLayout;
	private TextView titleView;
	private TextView pageInfoView;
	private ImageView danmuButton;
	/**
	 * Tracks whether the top and bottom bars show; it starts true, but onCreate hides the bars at
	 * once, which sets it false.
	 */
	private boolean barsVisible = true;
	/** true: 左右翻页, false: 上下滚动 */
	private boolean pageMode = true;

	/**
	 * The book; its child list holds the chapters that chapterIndex points into.
	 */
	private JsonTO mangaInfo;
	/**
	 * Position in mangaInfo's child list, also sent as the fetch task code, so it must be set
	 * before the fetch for a new chapter starts.
	 */
	private int chapterIndex;
	private long chapterId;
	/**
	 * With chapterId, builds both the fetch path and the chapter's cache folder.
	 */
	private String chapterType;
	private String chapterTitle;
	/**
	 * Shown in the page counter in place of the title when it is set.
	 */
	private String chapterNumber;
	private String mangaTitle;
	private String bookSource;

	/** Page image urls (or local files of a downloaded chapter) of the chapter shown. */
	private List<String> pageKeys = new ArrayList<String>();
	/** page key -> local file; written by the page loaders on their threads */
	private Map<String, String> pathMap = new ConcurrentHashMap<String, String>();
	/** page keys being downloaded */
	private List<String> pendingKeys = new CopyOnWriteArrayList<String>();
	/**
	 * Page key to file name by page index, as built in showPages: page 0 gets 0000.jpg and page 12
	 * gets 0012.jpg.
	 */
	private Map<String, String> fileNames = new HashMap<String, String>();
	/**
	 * Folder for the chapter's pages: type manga and id 42 give cartoon/manga_42.
	 */
	private String cacheDir;
	/**
	 * At most one adapter is live, because releaseAdapters drops the old one before bindPages
	 * makes another.
	 */
	private CartoonPagerAdapter pagerAdapter;
	private CartoonContentAdapter contentAdapter;

	private ReadBookChapterDao chapterRecorder;
	private RecentManager recentManager;

	@Override
	protected int setContentLayout() {
		return R.layout.activity_cartoon_picture;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar so pages take the whole screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The preference helper returns an Object, so the stored flags are cast back to Boolean.
		isLandscape = (Boolean) SharedPrefs.getDefaultPreference(this, PrefKeys.KEY_LANDSCAPE, false);
		pageMode = (Boolean) SharedPrefs.getDefaultPreference(this, PrefKeys.KEY_READ_PAGE_MODE_LEFT_RIGHT, true);
		setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// initParams must run first: it finds the views and reads the chapter that
		// registerListeners, the title and loadChapter all use.
		initParams(savedInstanceState);
		registerListeners();
		actionBar.setVisibility(View.GONE);
		titleView.setText(Html.fromHtml(mangaTitle == null ? "" : mangaTitle));
		// The bars start hidden, which also sets barsVisible to false.
		hiddenTopAndBottomBar();
		loadChapter();
	}

	private void initParams(Bundle savedInstanceState) {
		pagerLayout = (PullToRefreshViewPager) findViewById(R.id.cartoonViewPager);
		viewPager = (ViewPager) pagerLayout.getRefreshableView();
		listLayout = (PullToRefreshListView) findViewById(R.id.cartoonListView);
		listView = listLayout.getRefreshableView();
		topBarLayout = (RelativeLayout) findViewById(R.id.cartoonTopBar);
		bottomBarLayout = (LinearLayout) findViewById(R.id.cartoonBottomBar);
		loadingBar = (LinearLayout) findViewById(R.id.appLoadingProgressBar);
		networkPromptLayout = (LinearLayout) findViewById(R.id.default_network_prompt_view);
		titleView = (TextView) findViewById(R.id.cartoon_title);
		pageInfoView = (TextView) findViewById(R.id.currentPageInfo);
		danmuButton = (ImageView) findViewById(R.id.cartoonDanmuWrite);
		// Binds the shared DanmuManager to this screen's bullet view, counter and write button;
		// onDestroy resets and releases it.
		DanmuManager.getInstance().bind((f) findViewById(R.id.cartoonDanmaku),
				(PathView) findViewById(R.id.cartoonDanmuCount), danmuButton, this);
		// The pages are on screen: the counter shows as soon as a page's bullets are ready.
		DanmuManager.getInstance().shown = true;

		// Without extras the fields keep their defaults: chapterIndex 0, chapterId 0 and null
		// strings.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mangaInfo = (JsonTO) extras.get(ExtraKeys.EXTRA_JSON_TO);
			chapterIndex = extras.getInt(ExtraKeys.EXTRA_POSITION);
			chapterId = extras.getLong(ExtraKeys.EXTRA_ID);
			chapterType = extras.getString(ExtraKeys.EXTRA_TYPE);
			chapterTitle = extras.getString(ExtraKeys.EXTRA_TITLE);
			chapterNumber = extras.getString(ExtraKeys.EXTRA_CURRENT_DOWNLOAD_CHAPTER);
			mangaTitle = extras.getString(ExtraKeys.EXTRA_CARTOON_PICTURE_TITLE);
			bookSource = extras.getString(ExtraKeys.EXTRA_BOOK_SOURCE);
		}
		// Recreated after an orientation change: go on with the chapter that was shown.
		if (savedInstanceState != null) {
			chapterIndex = savedInstanceState.getInt(ExtraKeys.EXTRA_POSITION);
			chapterId = savedInstanceState.getLong(ExtraKeys.EXTRA_ID);
			chapterType = savedInstanceState.getString(ExtraKeys.EXTRA_TYPE);
			chapterTitle = savedInstanceState.getString(ExtraKeys.EXTRA_TITLE);
			chapterNumber = savedInstanceState.getString(ExtraKeys.EXTRA_CURRENT_DOWNLOAD_CHAPTER);
		}
		JsonTO chapter = currentChapter();
		// Without a number from the caller, the chapter's own position is used; the number stays
		// null when chapterIndex falls outside the child list.
		if (chapterNumber == null && chapter != null) {
			chapterNumber = chapter.getPosition();
		}
		chapterRecorder = new ReadBookChapterDao(requestHelper);
		recentManager = new RecentManager(this);
	}

	private void registerListeners() {
		// Every button shares one listener, which tells them apart by view id.
		int[] buttons = { R.id.read_back, R.id.cartoon_title, R.id.cartoonPrePage, R.id.cartoonForwrdPage,
				R.id.cartoonDanmuWrite, R.id.cartoonReadMode, R.id.cartoonLandscape,
				R.id.default_network_prompt_refresh_btn };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(buttonClickListener);
		}
		// Pulling past the first page opens the previous chapter at its end, past the last page the
		// next chapter.
		PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				loadLastPage = true;
				showPreviousChapter();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadFirstPage = true;
				showNextChapter();
			}
		};
		// BOTH turns on pulling at the top and at the bottom, which the listener maps to the
		// previous and next chapter.
		pagerLayout.setMode(PullToRefreshBase.Mode.BOTH);
		pagerLayout.setOnRefreshListener(refreshListener);
		listLayout.setMode(PullToRefreshBase.Mode.BOTH);
		listLayout.setOnRefreshListener(refreshListener);

		// In page mode the counter and bullets follow the selected page.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updatePageInfo(position);
				prepareBullets();
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only list mode takes its page from the scroll position; page mode is handled by
				// onPageSelected.
				if (!pageMode) {
					updatePageInfo(currentPage());
					prepareBullets();
				}
			}
		});
	}

	private OnClickListener buttonClickListener = new OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.read_back:
			case R.id.cartoon_title:
				// Result 101 matches the one the back key sets.
				setResult(101);
				finish();
				break;
			// 上一章
			case R.id.cartoonPrePage:
				showPreviousChapter();
				break;
			// 下一章
			case R.id.cartoonForwrdPage:
				showNextChapter();
				break;
			// 发弹幕
			case R.id.cartoonDanmuWrite:
				String pageKey = currentPageKey();
				// No key means the counter is past the page list, so no dialog opens there.
				if (pageKey != null) {
					// Bullets pause while the edit dialog is open.
					DanmuManager.getInstance().pause(CartoonPictureActivity.this);
					DanmuEditDialog.newInstance(pageKey).show(getSupportFragmentManager(), "danmu");
				}
				break;
			// 切换翻页/滚动模式
			case R.id.cartoonReadMode:
				// currentPage must be read before pageMode flips, because it reads the pager or
				// the list according to pageMode; the new mode then opens at the same page.
				int page = currentPage();
				pageMode = !pageMode;
				SharedPrefs.putDefaultPreference(CartoonPictureActivity.this, PrefKeys.KEY_READ_PAGE_MODE_LEFT_RIGHT, pageMode);
				bindPages(page);
				break;
			// 锁定/解除横屏：屏幕方向改变时页面重建
			case R.id.cartoonLandscape:
				isLandscape = !isLandscape;
				SharedPrefs.putDefaultPreference(CartoonPictureActivity.this, PrefKeys.KEY_LANDSCAPE, isLandscape);
				// The new orientation recreates the activity; onSaveInstanceState keeps the
				// chapter, and onCreate reads isLandscape back from the preference just written.
				setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case R.id.default_network_prompt_refresh_btn:
				// Retries the chapter from the network prompt.
				loadChapter();
				break;
			}
		}
	};

	/**
	 * Events of the page adapters: 1001 reload the chapter, 1002 search the book in other sources.
	 */
	private ModuleEventHandler pageEventHandler = new ModuleEventHandler() {
		@Override
		public void handleEvent(int eventTag, Object... params) {
			if (eventTag == 1001) {
				loadChapter();
			} else if (eventTag == 1002 && mangaTitle != null) {
				Intent intent = new Intent(CartoonPictureActivity.this, SearchResultActivity.class);
				intent.putExtra(ExtraKeys.EXTRA_INPUT_CRITERIA, mangaTitle);
				intent.putExtra(ExtraKeys.EXTRA_INDEX, 0);
				intent.putExtra("searchOther", 1);
				startActivity(intent);
			}
		}
	};

	private JsonTO currentChapter() {
		// Returns null when there is no book, no child list, or chapterIndex lies outside it;
		// callers treat null as having no chapter list.
		if (mangaInfo == null || mangaInfo.getChild() == null || chapterIndex < 0
				|| chapterIndex >= mangaInfo.getChild().size()) {
			return null;
		}
		return mangaInfo.getChild().get(chapterIndex);
	}

	/**
	 * Pages of a downloaded chapter are local files put in the book by the caller (in the chapter,
	 * or in the book itself when no chapter list is known); any other chapter is fetched.
	 */
	private void loadChapter() {
		// The old chapter's downloads and adapter go first, so nothing keeps writing into the maps
		// the new chapter will use.
		releasePages();
		networkPromptLayout.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		JsonTO chapter = currentChapter();
		// Uses the chapter's own pages, or the book's when the chapter cannot be found.
		List<String> localPages = chapter != null ? chapter.getMangaContent()
				: (mangaInfo != null ? mangaInfo.getMangaContent() : null);
		if (localPages != null && !localPages.isEmpty()) {
			showPages(localPages);
		} else {
			// The chapter's index comes back as the task code, so an answer for a chapter left since
			// is dropped.
			new RetrieveDataService(this).fetchData("http://api.manga.example/mangaapi/android/common/chapter/"
					+ chapterType + "/" + chapterId, String.valueOf(chapterIndex));
		}
	}

	@Override
	public void notifyDataSetChanged(JsonTO jsonResult, int taskCode) {
		if (taskCode != chapterIndex) {
			return;
		}
		// An answer with no pages is handled like a failed request, which shows the network
		// prompt.
		if (jsonResult.getMangaContent() == null || jsonResult.getMangaContent().isEmpty()) {
			onRequestFailed("");
		} else {
			showPages(jsonResult.getMangaContent());
		}
	}

	@Override
	public void onRequestFailed(String errorMessage) {
		loadingBar.setVisibility(View.GONE);
		networkPromptLayout.setVisibility(View.VISIBLE);
		// Ends a pull gesture that started this load, so its spinner stops.
		refreshComplete();
	}

	private void showPages(List<String> pages) {
		// A copy, so the list the caller passed is not the one the adapters and downloader hold.
		pageKeys = new ArrayList<String>(pages);
		cacheDir = "cartoon/" + chapterType + "_" + chapterId;
		// Every loader names a page file by its index, so a page keeps one file whoever saves it.
		DecimalFormat formatter = new DecimalFormat("#0000");
		for (int i = 0; i < pageKeys.size(); i++) {
			String key = pageKeys.get(i);
			fileNames.put(key, formatter.format(i) + ".jpg");
			// Keys that do not start with http are local files of a downloaded chapter; they map
			// to themselves and need no download.
			if (!key.startsWith("http")) {
				pathMap.put(key, key);
			}
		}
		// The downloader gets the same map and list objects that bindPages passes to the adapter.
		PageDownloader.getInstance().download(pageKeys, pathMap, this, cacheDir, pendingKeys, fileNames);
		// Stays null when no book is known.
		String bookId = mangaInfo == null ? null : String.valueOf(mangaInfo.getId());
		DanmuManager.getInstance().loadBulletList(pageKeys, chapterType, bookId, String.valueOf(chapterId),
				bookSource, false);
		recordRead();

		loadingView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		// Opens at page 0, or at the last page after a pull past the first page: 20 pages give
		// page 19.
		bindPages(loadLastPage ? pageKeys.size() - 1 : 0);
		// Clearing the flags makes the next chapter open at its start unless a pull sets one
		// again.
		loadFirstPage = false;
		loadLastPage = false;
	}

	/**
	 * Shows the pages in the current mode, starting at the given page.
	 */
	private void bindPages(int page) {
		// The old adapter must go before the new one takes the view.
		releaseAdapters();
		if (pageMode) {
			listLayout.setVisibility(View.GONE);
			pagerLayout.setVisibility(View.VISIBLE);
			pagerAdapter = new CartoonPagerAdapter(this, this, pageKeys, pathMap, pendingKeys, cacheDir, null,
					false, fileNames);
			pagerAdapter.setListener(pageEventHandler);
			viewPager.setAdapter(pagerAdapter);
			// false jumps straight to the page, without a scroll animation.
			viewPager.setCurrentItem(page, false);
		} else {
			pagerLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
			contentAdapter = new CartoonContentAdapter(this, this, pageKeys, pathMap, pendingKeys, cacheDir, null,
					fileNames);
			contentAdapter.setListener(pageEventHandler);
			listLayout.setAdapter(contentAdapter);
			// List rows follow the pull header rows, so page 3 with one header is row 4.
			listView.setSelection(page + listView.getHeaderViewsCount());
		}
		updatePageInfo(page);
		prepareBullets();
		// The write button shows only when bullets are enabled and the network is up.
		danmuButton.setVisibility(DanmuManager.getInstance().isDanmuEnabled(this)
				&& NetworkChecker.isNetworkAvailable(this) ? View.VISIBLE : View.GONE);
		refreshComplete();
	}

	private void releaseAdapters() {
		if (pagerAdapter != null) {
			pagerAdapter.destroy();
			// Detaching the adapter stops the pager from asking the destroyed adapter for pages.
			viewPager.setAdapter(null);
			pagerAdapter = null;
		}
		if (contentAdapter != null) {
			contentAdapter.release();
			contentAdapter = null;
		}
	}

	/**
	 * Stops the downloads of the chapter shown and starts the next one with empty page maps, so
	 * late answers for the old pages land in the old maps.
	 */
	private void releasePages() {
		// Cancel runs before pageKeys is replaced, because it needs the old keys.
		PageDownloader.getInstance().cancel(pageKeys);
		releaseAdapters();
		pageKeys = new ArrayList<String>();
		pathMap = new ConcurrentHashMap<String, String>();
		pendingKeys = new CopyOnWriteArrayList<String>();
		fileNames = new HashMap<String, String>();
	}

	private void refreshComplete() {
		pagerLayout.onRefreshComplete();
		listLayout.onRefreshComplete();
	}

	/**
	 * Marks the chapter read (queued for the server when the book is a signed-in user's favorite)
	 * and makes the book the most recent read.
	 */
	private void recordRead() {
		// Without a book id nothing is recorded, neither the chapter nor the recent entry.
		if (mangaInfo == null || mangaInfo.getId() == null) {
			return;
		}
		String bookId = String.valueOf(mangaInfo.getId());
		// The book's type wins; the chapter's type is used only when the book has none.
		String bookType = mangaInfo.getType() == null ? chapterType : mangaInfo.getType();
		chapterRecorder.recordChapter(this, bookId, String.valueOf(chapterId), bookType);

		RecentTO recentTO = new RecentTO();
		recentTO.setAuthor(mangaInfo.getAuthor());
		recentTO.setTitle(mangaInfo.getTitle() == null ? mangaTitle : mangaInfo.getTitle());
		recentTO.setType(bookType);
		recentTO.setImageUrl(mangaInfo.getImageUrl());
		recentTO.setBookID(bookId);
		recentTO.setLatestReadedChapter(chapterTitle);
		recentTO.setChapterID(String.valueOf(chapterId));
		recentTO.setWhen_updated(DateFormatter.formatDate(new Date(), ""));
		recentManager.saveRecent(recentTO);
	}

	/** Loads and shows the bullet comments of the page shown. */
	private void prepareBullets() {
		String pageKey = currentPageKey();
		if (pageKey != null) {
			DanmuManager.getInstance().prepare(this, pageKey, true);
		}
	}

	/** The page shown; rows of the scrolling list come after the pull header. */
	private int currentPage() {
		// Row 0 is the pull header, so with one header a first visible row of 3 gives page 2, and
		// rows 0 and 1 both give page 0.
		return pageMode ? viewPager.getCurrentItem()
				: Math.max(0, listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
	}

	/** The key of the page shown; null on the advert page. */
	private String currentPageKey() {
		int page = currentPage();
		return page >= 0 && page < pageKeys.size() ? pageKeys.get(page) : null;
	}

	private void updatePageInfo(int page) {
		// Uses the chapter number when known, else the title, else nothing.
		String chapter = chapterNumber != null ? getString(R.string.chapterLower) + " " + chapterNumber
				: (chapterTitle == null ? "" : chapterTitle);
		int count = pageKeys.size();
		// The min keeps the counter in range past the last page: with 20 pages, page 20 shows
		// 20/20; with no pages it shows 0/0.
		pageInfoView.setText(chapter + "  " + Math.min(page + 1, count) + "/" + count);
	}

	/**
	 * ShowNextChapter
	 */
	public void showNextChapter() {
		// Next means toward index 0, so at index 0 or without a chapter list only a toast shows,
		// the pull ends and its flag is cleared.
		if (currentChapter() == null || chapterIndex <= 0) {
			loadFirstPage = false;
			refreshComplete();
			ToastUtils.showToastRes(this, R.string.prompt_no_more_chapter);
		} else {
			openChapter(chapterIndex - 1);
		}
	}

	/**
	 * ShowPreviousChapter
	 */
	public void showPreviousChapter() {
		// A non-null currentChapter guarantees mangaInfo and its child list, so the size can be
		// read; the last index has no previous chapter.
		if (currentChapter() == null || chapterIndex >= mangaInfo.getChild().size() - 1) {
			loadLastPage = false;
			refreshComplete();
			ToastUtils.showToastRes(this, R.string.prompt_no_prev_chapter);
		} else {
			openChapter(chapterIndex + 1);
		}
	}

	private void openChapter(int index) {
		chapterIndex = index;
		// Both callers have checked that the index is inside the child list.
		JsonTO chapter = mangaInfo.getChild().get(index);
		chapterId = chapter.getId();
		// A chapter without a type takes the book's.
		chapterType = chapter.getType() == null ? mangaInfo.getType() : chapter.getType();
		chapterTitle = chapter.getTitle();
		chapterNumber = chapter.getPosition();
		loadChapter();
	}

	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
	}

	public void scrollBy(int distance) {
		// Scrolls the list smoothly by the given pixels over 300 ms.
		listView.smoothScrollBy(distance, 300);
	}

	public boolean getFlag() {
		return barsVisible;
	}

	public void clearFlag() {
		// Only clears the flag; the bars' views keep their visibility.
		barsVisible = false;
	}

	public void hideAllMenu() {
		// Hides only when the flag says the bars are shown.
		if (barsVisible) {
			hiddenTopAndBottomBar();
		}
	}

	public void showTopAndBottomBar() {
		topBarLayout.setVisibility(View.VISIBLE);
		bottomBarLayout.setVisibility(View.VISIBLE);
		barsVisible = true;
		// The animation is set after the visibility change, so it plays when the bars next draw.
		topBarLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.header_appear));
		bottomBarLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
	}

	public void hiddenTopAndBottomBar() {
		topBarLayout.setVisibility(View.GONE);
		bottomBarLayout.setVisibility(View.GONE);
		barsVisible = false;
		topBarLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.header_disappear));
		bottomBarLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in initParams and override the intent's extras.
		outState.putInt(ExtraKeys.EXTRA_POSITION, chapterIndex);
		outState.putLong(ExtraKeys.EXTRA_ID, chapterId);
		outState.putString(ExtraKeys.EXTRA_TYPE, chapterType);
		outState.putString(ExtraKeys.EXTRA_TITLE, chapterTitle);
		outState.putString(ExtraKeys.EXTRA_CURRENT_DOWNLOAD_CHAPTER, chapterNumber);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled here; repeated events from a held key go on to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(101);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DanmuManager.getInstance().resume();
	}

	@Override
	protected void onPause() {
		// Bullets are paused before the base class pauses.
		DanmuManager.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the chapter's downloads and adapter before the bullet manager is reset and
		// released.
		releasePages();
		DanmuManager.getInstance().reset(this);
		DanmuManager.getInstance().release();
		super.onDestroy();
	}
}
