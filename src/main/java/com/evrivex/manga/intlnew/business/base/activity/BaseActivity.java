/*
 * Builds the shared screen for the app's activities: an action bar, a left navigation drawer, a
 * night-mode overlay and a content frame that holds the subclass layout followed by a loading view
 * and a default-text view. onCreate inflates the base layout, then initParamsBase finds the
 * content and drawer views, initActionBar finds the action-bar views and hides them, and
 * registerListenrsBase routes every click to one listener that starts other activities. The drawer
 * listener keeps the drawerOpened flag and refreshes the login section and favorites badge.
 * onResume reapplies the saved night-mode setting, and many visibility choices depend on
 * getIsNeedOpenManga.
 */
package com.evrivex.manga.intlnew.business.base.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.rating.RateAppLauncher;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.aboutus.activity.AboutUsActivity;
import com.evrivex.manga.intlnew.business.module.aboutus.activity.PostActivity;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivity;
import com.evrivex.manga.intlnew.business.module.download.activity.DownloadActivity;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.DownLoadQueueActivity;
import com.evrivex.manga.intlnew.business.module.favorites.activity.FavoritesActivity;
import com.evrivex.manga.intlnew.business.module.favorites.tracker.FavoritesTracker;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivity;
import com.evrivex.manga.intlnew.business.module.message.MessageNotificationActivity;
import com.evrivex.manga.intlnew.business.module.original.OriginalActivity;
import com.evrivex.manga.intlnew.business.module.purchase.PurchaseActivity;
import com.evrivex.manga.intlnew.business.module.recent.activity.RecentActivity;
import com.evrivex.manga.intlnew.business.module.search.activity.SearchActivity;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.setting.activity.SettingActivity;
import com.evrivex.manga.intlnew.business.module.userhome.activity.UserHomeActivity;
import com.evrivex.manga.intlnew.business.service.NotificationService;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.DeviceUtils;
import com.evrivex.manga.intlnew.business.util.FavoritesManager;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.custom.share.CustomSharePanel;
import com.evrivex.manga.intlnew.custom.share.ShareContent;
import com.evrivex.manga.intlnew.custom.share.ShareContent.ShareContentMode;
import com.evrivex.manga.intlnew.custom.share.ShareContent.SharePanelMode;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.notification.NotificationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base activity<br>
 * it includes base layout,title,popMenu<br>
 * you should implement setContentLayout()
 */
public abstract class BaseActivity extends FragmentActivity {
	/**
	 * Static, so it is shared by all instances and overwritten with the display width in pixels by
	 * each onCreate; onCreateForSplash does not set it.
	 */
	public static int screenWidth;

	/** you can set your own layout */
	protected abstract int setContentLayout();

	/**
	 * Set in both startup paths before any layout is inflated into the content frame.
	 */
	protected LayoutInflater layoutInflater;
	public View loadingView; // loading Layout
	public View defaultTextLayout; // defaultTextLayout
	public View defaultTextView; // default text label
	/**
	 * Created with a null second argument in both onCreate and onCreateForSplash.
	 */
	protected MangaDatabase requestHelper;

	/**
	 * Holds the device id from DeviceUtils.getDeviceId, despite its name; assigned only in
	 * onCreate.
	 */
	protected String channelName;

	/**
	 * Static display height in pixels, set together with screenWidth in onCreate.
	 */
	public static int screenHeight;
	public View baseLayout;
	public RelativeLayout actionBar; // action bar layout
	private ImageView emailIcon;

	private TextView actionTitle; // action bar title
	private TextView homeMenuItem; // pop menu "home"
	private TextView mangaMenuItem; // pop menu "manga"
	private TextView communityMenuItem; // pop menu "community"
	private LinearLayout favoritesMenuItem; // pop menu "Favorites"
	private TextView favoritesLabel; // pop menu "Favorites"
	private TextView favoritesNoticeText;
	private TextView downloadMenuItem; // pop menu "download"
	private TextView recentsMenuItem; // pop menu "recent"
	private TextView settingMenuItem; // pop menu "setting"
	private TextView aboutUsMenuItem; // pop menu "about us"
	private TextView downloadQueueMenuItem; // pop menu "download queue"
	private TextView rateReviewMenuItem; // pop menu "rate review"
	private TextView purchaseMenuItem; // pop menu "purchase"
	private TextView shareMenuItem; // pop menu "share"
	private LinearLayout contentFrame;
	protected ImageView menuIcon; // menu icon of the action bar
	/**
	 * Locked closed at startup in both paths; only setDrawerLockModeUnlocked lets the user swipe
	 * it open.
	 */
	public HackyDrawerLayout drawerLayout;
	public ImageView logoIcon; // logo of the action bar
	public ImageView backIcon; // back icon, hidden by default
	/**
	 * Full-screen view toggled by showNightMode and showDayMode; both startup paths assign it, so
	 * onResume can use it either way.
	 */
	private View nightModeOverlay;
	public ImageView searchIcon; // search icon of the action bar
	public ImageView searchResultIcon; // search result icon of the action bar
	public ImageView downloadTrashIcon;
	public ImageView settingsIcon;
	public ImageView downloadInfoIcon;
	public EditText searchInput; // input search text layout
	public TextView searchCriteriaText;
	public ImageView refreshIcon;
	public ImageView favoritesIcon;
	public ImageView favoritesSortIcon;
	public ImageView categoriesSortIcon;
	public ImageView favoritesUnIcon;
	public ImageView shareIcon;
	public ImageView downloadIcon;
	public LinearLayout favoritesSortLayout;
	public LinearLayout categoriesSortLayout;
	public ImageView purchaseRankIcon;
	public RelativeLayout messageNotificationBar;
	public ImageView actionMessageDot;
	public TextView doneText;
	/**
	 * Updated only by drawerListener's opened and closed callbacks and read by the menu button to
	 * choose between opening and closing.
	 */
	private boolean drawerOpened = false;
	/**
	 * Per-instance map from string keys to JsonTO results; nothing in this class reads or writes
	 * it.
	 */
	public Map<String, JsonTO> jsonCache = new HashMap<String, JsonTO>();

	private RelativeLayout loggedInLayout;
	private LinearLayout loggedOutLayout;
	private LinearLayout loginGoLayout;
	private LinearLayout signUpLayout;
	private ImageView loginImage;
	private ImageView userAvatar;
	private LinearLayout settingLayout;
	private TextView userNameText;
	private TextView userEmailText;
	private RelativeLayout messageNotificationLayout;
	private ImageView messageNotificationDot;
	/**
	 * Created in onCreate and fed every activity result by onActivityResult.
	 */
	private CallbackManager callbackManager;
	public int selectedIndex = 0;

	public TextView getActionTitleTX() {
		return actionTitle;
	}

	public BaseActivity getActivity() {
		return this;
	}

	/**
	 * A lighter startup path that builds only the content frame, loading view, default-text view
	 * and drawer, and skips action-bar lookups, listeners, screen metrics and the drawer listener.
	 * Methods that touch action-bar or menu fields, such as cleanActionBar,
	 * setupActionBarRightIcon and setDrawerItemSelected, depend on the full onCreate path having
	 * run.
	 */
	protected void onCreateForSplash(Bundle savedInstanceState) {
		// The activity is registered with the application before super.onCreate, the same order
		// onCreate uses.
		BaseApplication.getInstance().registerActivity(this);
		super.onCreate(savedInstanceState);
		getLayoutInflater();
		baseLayout = LayoutInflater.from(this).inflate(R.layout.base_activity, null);
		setContentView(baseLayout);
		layoutInflater = LayoutInflater.from(this);
		contentFrame = (LinearLayout) findViewById(R.id.content_frame);
		actionBar = (RelativeLayout) findViewById(R.id.actionBarView);
		nightModeOverlay = findViewById(R.id.view_base_mode);
		// The subclass layout is inflated without attaching, then added first, so it sits above
		// the loading and default-text views in the LinearLayout.
		View childView = layoutInflater.inflate(setContentLayout(), contentFrame, false);
		contentFrame.addView(childView);

		drawerLayout = (HackyDrawerLayout) findViewById(R.id.drawer_layout);

		loadingView = layoutInflater.inflate(R.layout.app_loading_icon, contentFrame, false);
		contentFrame.addView(loadingView);

		defaultTextLayout = layoutInflater.inflate(R.layout.default_text, contentFrame, false);
		contentFrame.addView(defaultTextLayout);
		defaultTextView = (TextView) findViewById(R.id.default_text);

		// Starts locked closed; this path attaches no drawer listener, so drawerOpened stays false
		// here.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		requestHelper = new MangaDatabase(this, null);
	}

	/**
	 * Order matters: the base layout must be the content view before initParamsBase and
	 * initActionBar look up views, and registerListenrsBase needs fields from both, such as
	 * menuIcon, actionTitle and messageNotificationBar from initActionBar; calling it earlier
	 * would dereference null fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BaseApplication.getInstance().registerActivity(this);
		super.onCreate(savedInstanceState);
		DeviceInfo.update(this);
		callbackManager = CallbackManager.Factory.create();
		getLayoutInflater();
		baseLayout = LayoutInflater.from(this).inflate(R.layout.base_activity, null);
		setContentView(baseLayout);

		// Sets the custom title feature to the action_bar_title layout after setContentView.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_title);

		// Finds content and drawer views and inflates the subclass layout, then initActionBar
		// finds action-bar views and hides them all through cleanActionBar.
		initParamsBase();
		initActionBar();
		registerListenrsBase();
		// Reads the default display's pixel size into the static screenWidth and screenHeight, so
		// the last BaseActivity created decides both values.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		requestHelper = new MangaDatabase(this, null);
		// channelName gets the device id, not a channel string.
		channelName = DeviceUtils.getDeviceId(this);

		// The drawer stays locked until a subclass calls setDrawerLockModeUnlocked; the listener
		// keeps drawerOpened and the menu header in step with it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.setDrawerListener(drawerListener);
	}

	/**
	 * Lets the user swipe the drawer open; the menu button can open it even while it is locked.
	 */
	public void setDrawerLockModeUnlocked() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * initialize variables
	 */
	private void initParamsBase() {
		// Views are looked up on the whole activity, so every id below must exist in base_activity
		// or in the inflated subclass layout.
		layoutInflater = LayoutInflater.from(this);
		contentFrame = (LinearLayout) findViewById(R.id.content_frame);
		actionBar = (RelativeLayout) findViewById(R.id.actionBarView);
		nightModeOverlay = findViewById(R.id.view_base_mode);
		// If inflating or adding the subclass layout throws, the exception is dropped and the
		// frame holds only the loading and default-text views.
		try {
			View childView = layoutInflater.inflate(setContentLayout(), contentFrame, false);
			contentFrame.addView(childView);
		} catch (Exception e) {

		}

		// Added after the subclass content, so in the vertical LinearLayout these appear below it;
		// subclasses show or hide them through the public fields.
		loadingView = layoutInflater.inflate(R.layout.app_loading_icon, contentFrame, false);
		contentFrame.addView(loadingView);

		defaultTextLayout = layoutInflater.inflate(R.layout.default_text, contentFrame, false);
		contentFrame.addView(defaultTextLayout);

		// The drawer and its menu items come from base_activity; these references are used by
		// registerListenrsBase, setDrawerItemSelected and the drawer listener.
		drawerLayout = (HackyDrawerLayout) findViewById(R.id.drawer_layout);
		homeMenuItem = (TextView) findViewById(R.id.popUpMenuGeneralHome);
		mangaMenuItem = (TextView) findViewById(R.id.popUpMenuGeneralManga);
		communityMenuItem = (TextView) findViewById(R.id.popUpMenuGeneralCommunity);
		favoritesMenuItem = (LinearLayout) findViewById(R.id.popUpMenuMyCollectionFavorites);
		favoritesLabel = (TextView) findViewById(R.id.popUpMenuMyCollectionFavoritesTxt);
		favoritesNoticeText = (TextView) findViewById(R.id.popUpMenuMyCollectionFavoritesNotice);
		downloadMenuItem = (TextView) findViewById(R.id.popUpMenuMyCollectionDownload);
		recentsMenuItem = (TextView) findViewById(R.id.popUpMenuMyCollectionRecents);
		settingMenuItem = (TextView) findViewById(R.id.popUpMangaTubeMangaSetting);
		aboutUsMenuItem = (TextView) findViewById(R.id.popUpMangaTubeAboutUs);
		downloadQueueMenuItem = (TextView) findViewById(R.id.popUpMangaTubeDownloadQueue);
		rateReviewMenuItem = (TextView) findViewById(R.id.popUpMangaTubeRateReview);
		purchaseMenuItem = (TextView) findViewById(R.id.popUpMangaTubePurchase);
		shareMenuItem = (TextView) findViewById(R.id.popUpMangaTubeShare);
		// backIcon, emailIcon and searchIcon are found here on the whole window and then
		// reassigned from the actionBar subtree in initActionBar, so the later lookup wins if the
		// ids repeat.
		backIcon = (ImageView) findViewById(R.id.showBack);
		emailIcon = (ImageView) findViewById(R.id.showEmail);
		searchIcon = (ImageView) findViewById(R.id.showSearch);
		searchResultIcon = (ImageView) findViewById(R.id.showSearchResult);
		defaultTextView = (TextView) findViewById(R.id.default_text);
		loggedOutLayout = (LinearLayout) findViewById(R.id.popUpMenuNoLoginLinear);
		loginGoLayout = (LinearLayout) findViewById(R.id.popUpMenuNoLoginGo);
		signUpLayout = (LinearLayout) findViewById(R.id.popUpMenuNoLoginSign);
		loggedInLayout = (RelativeLayout) findViewById(R.id.popUpMenuYesLoginLinear);
		settingLayout = (LinearLayout) findViewById(R.id.popUpMenuYesLoginSetting);
		userAvatar = (ImageView) findViewById(R.id.popUpMenuYesLoginImg);
		userNameText = (TextView) findViewById(R.id.popUpMenuYesLoginUserName);
		userEmailText = (TextView) findViewById(R.id.popUpMenuYesLoginUserEmail);
		loginImage = (ImageView) findViewById(R.id.popUpMenuNoLoginImg);
		messageNotificationLayout = (RelativeLayout) findViewById(R.id.popUpMenuMessageNotification);
		messageNotificationDot = (ImageView) findViewById(R.id.popUpMenuMessageNotificationDot);

		// Sets the favorites badge once at creation; onDrawerOpened repeats it each time the
		// drawer opens.
		setpPopUpMenuMyCollectionFavoritesNotice();
		/*
		 * Hide general links if is the original app************
		 */
		if (!getIsNeedOpenManga()) {
			// When getIsNeedOpenManga is false the home, manga, community and message-notification
			// entries and the search icon are removed with GONE, so they take no space.
			homeMenuItem.setVisibility(View.GONE);
			mangaMenuItem.setVisibility(View.GONE);
			searchIcon.setVisibility(View.GONE);
			communityMenuItem.setVisibility(View.GONE);

			messageNotificationLayout.setVisibility(View.GONE);
			messageNotificationDot.setVisibility(View.GONE);
		}
		// The font asset is loaded on every creation, but it is applied only below KitKat (API
		// 19); on newer versions the menu items keep their layout fonts.
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			homeMenuItem.setTypeface(type);
			mangaMenuItem.setTypeface(type);
			communityMenuItem.setTypeface(type);
			favoritesLabel.setTypeface(type);
			downloadMenuItem.setTypeface(type);
			recentsMenuItem.setTypeface(type);
			settingMenuItem.setTypeface(type);
			aboutUsMenuItem.setTypeface(type);
			downloadQueueMenuItem.setTypeface(type);
			rateReviewMenuItem.setTypeface(type);
			purchaseMenuItem.setTypeface(type);
			shareMenuItem.setTypeface(type);
		}
	}

	/**
	 * Clears the selected state of all twelve menu entries so that exactly one can be marked
	 * afterwards.
	 */
	private void setDrawerItemSelectNormal() {
		homeMenuItem.setSelected(false);
		mangaMenuItem.setSelected(false);
		communityMenuItem.setSelected(false);
		favoritesMenuItem.setSelected(false);
		downloadMenuItem.setSelected(false);
		recentsMenuItem.setSelected(false);
		settingMenuItem.setSelected(false);
		aboutUsMenuItem.setSelected(false);
		downloadQueueMenuItem.setSelected(false);
		rateReviewMenuItem.setSelected(false);
		purchaseMenuItem.setSelected(false);
		shareMenuItem.setSelected(false);
	}

	/**
	 * Set drawer item selected
	 * 
	 * The implementer should pass the view id of the selected item.
	 * 
	 * @param selectedItemViewId
	 */
	public void setDrawerItemSelected(int selectedItemViewId) {
		// Each known id clears all entries and then selects one; an id with no matching case
		// changes nothing, leaving the previous selection in place.
		switch (selectedItemViewId) {
		case R.id.popUpMenuGeneralHome:
			setDrawerItemSelectNormal();
			homeMenuItem.setSelected(true);
			break;
		case R.id.popUpMenuGeneralManga:
			setDrawerItemSelectNormal();
			mangaMenuItem.setSelected(true);
			break;
		case R.id.popUpMenuGeneralCommunity:
			setDrawerItemSelectNormal();
			communityMenuItem.setSelected(true);
			break;
		case R.id.popUpMenuMyCollectionFavorites:
			setDrawerItemSelectNormal();
			favoritesMenuItem.setSelected(true);
			break;
		case R.id.popUpMenuMyCollectionDownload:
			setDrawerItemSelectNormal();
			downloadMenuItem.setSelected(true);
			break;
		case R.id.popUpMenuMyCollectionRecents:
			setDrawerItemSelectNormal();
			recentsMenuItem.setSelected(true);
			break;
		case R.id.popUpMangaTubeMangaSetting:
			setDrawerItemSelectNormal();
			settingMenuItem.setSelected(true);
			break;
		case R.id.popUpMangaTubeDownloadQueue:
			setDrawerItemSelectNormal();
			downloadQueueMenuItem.setSelected(true);
			break;
		case R.id.popUpMangaTubeRateReview:
			setDrawerItemSelectNormal();
			rateReviewMenuItem.setSelected(true);
			break;
		case R.id.popUpMangaTubePurchase:
			setDrawerItemSelectNormal();
			purchaseMenuItem.setSelected(true);
			break;
		case R.id.popUpMangaTubeShare:
			setDrawerItemSelectNormal();
			shareMenuItem.setSelected(true);
			break;
		case R.id.popUpMangaTubeAboutUs:
			setDrawerItemSelectNormal();
			aboutUsMenuItem.setSelected(true);
			break;
		}
	}

	/**
	 * initialize action bar
	 */
	private void initActionBar() {
		// All lookups are scoped to the actionBar subtree, so only views inside it are found.
		actionTitle = (TextView) actionBar.findViewById(R.id.action_title);
		menuIcon = (ImageView) actionBar.findViewById(R.id.popUpMenu);
		logoIcon = (ImageView) actionBar.findViewById(R.id.showLogo);
		backIcon = (ImageView) actionBar.findViewById(R.id.showBack);
		emailIcon = (ImageView) actionBar.findViewById(R.id.showEmail);
		searchIcon = (ImageView) actionBar.findViewById(R.id.showSearch);
		searchResultIcon = (ImageView) actionBar.findViewById(R.id.showSearchResult);
		refreshIcon = (ImageView) actionBar.findViewById(R.id.showRefreshIcon);
		favoritesIcon = (ImageView) actionBar.findViewById(R.id.showFavoritesIcon);
		favoritesUnIcon = (ImageView) actionBar.findViewById(R.id.showFavoritesUnIcon);
		shareIcon = (ImageView) actionBar.findViewById(R.id.showShareIcon);
		searchInput = (EditText) actionBar.findViewById(R.id.searchInputET);
		downloadIcon = (ImageView) actionBar.findViewById(R.id.showDownloadIcon);
		purchaseRankIcon = (ImageView) actionBar.findViewById(R.id.showPurchaseRankIcon);
		searchCriteriaText = (TextView) actionBar.findViewById(R.id.showSearchCriteria);
		favoritesSortLayout = (LinearLayout) actionBar.findViewById(R.id.show_favorites_sort);
		favoritesSortIcon = (ImageView) actionBar.findViewById(R.id.show_favorites_sort_iv);
		categoriesSortLayout = (LinearLayout) actionBar.findViewById(R.id.show_categories_sort);
		categoriesSortIcon = (ImageView) actionBar.findViewById(R.id.show_categories_sort_txt);
		messageNotificationBar = (RelativeLayout) actionBar.findViewById(R.id.showMessageNotification);
		actionMessageDot = (ImageView) actionBar.findViewById(R.id.showMessageNotificationDot);
		downloadTrashIcon = (ImageView) actionBar.findViewById(R.id.showDownloadTrash);
		settingsIcon = (ImageView) actionBar.findViewById(R.id.showsettings);
		downloadInfoIcon = (ImageView) actionBar.findViewById(R.id.showDownloadInfo);
		doneText = (TextView) actionBar.findViewById(R.id.action_done);

		// Every action-bar control starts hidden; subclasses then switch on what they need,
		// usually through setupActionBarRightIcon.
		cleanActionBar();
	}

	/**
	 * register base listeners
	 */
	private void registerListenrsBase() {
		// One shared listener handles all these views and switches on the view id, so each view
		// here needs a matching case in menuClickListener to do anything on click.
		homeMenuItem.setOnClickListener(menuClickListener);
		mangaMenuItem.setOnClickListener(menuClickListener);
		communityMenuItem.setOnClickListener(menuClickListener);
		favoritesMenuItem.setOnClickListener(menuClickListener);
		downloadMenuItem.setOnClickListener(menuClickListener);
		recentsMenuItem.setOnClickListener(menuClickListener);
		settingMenuItem.setOnClickListener(menuClickListener);
		aboutUsMenuItem.setOnClickListener(menuClickListener);
		downloadQueueMenuItem.setOnClickListener(menuClickListener);
		rateReviewMenuItem.setOnClickListener(menuClickListener);
		purchaseMenuItem.setOnClickListener(menuClickListener);
		shareMenuItem.setOnClickListener(menuClickListener);
		// actionTitle is registered but menuClickListener has no case for its id, so a title click
		// has no effect here.
		backIcon.setOnClickListener(menuClickListener);
		emailIcon.setOnClickListener(menuClickListener);
		searchIcon.setOnClickListener(menuClickListener);
		menuIcon.setOnClickListener(menuClickListener);
		actionTitle.setOnClickListener(menuClickListener);
		userAvatar.setOnClickListener(menuClickListener);
		settingLayout.setOnClickListener(menuClickListener);
		loginGoLayout.setOnClickListener(menuClickListener);
		signUpLayout.setOnClickListener(menuClickListener);
		loginImage.setOnClickListener(menuClickListener);
		messageNotificationLayout.setOnClickListener(menuClickListener);
		messageNotificationBar.setOnClickListener(menuClickListener);
	}

	/**
	 * set action bar title
	 * 
	 * @param title
	 */
	public void setActionTile(String title) {
		// The title is parsed as HTML, so markup such as a bold tag is rendered, and literal '<'
		// or '&' characters in plain titles are read as markup.
		actionTitle.setText(Html.fromHtml(title));
	}

	/**
	 * set action bar's title
	 * 
	 * @param resId
	 */
	public void setActionTile(int resId) {
		// Sets a string resource directly, with no HTML parsing.
		actionTitle.setText(resId);
	}

	/**
	 * determine if action bar is displayed
	 * 
	 * @return default true
	 */
	public boolean displayActionBar() {
		// Returns true unless a subclass overrides it; nothing in this class reads the value.
		return true;
	}

	/**
	 * visibility action bar
	 */
	public void visibilityActionBar() {
		// Removes the whole action bar with GONE, so the content frame can take its space; nothing
		// here shows it again.
		actionBar.setVisibility(View.GONE);
	}

	/**
	 * set action bar normal
	 */
	public void cleanActionBar() {
		// Hides every control in the action bar except the title, the logo dot and the sort icons
		// inside the sort layouts; the sort icons disappear with their layouts.
		menuIcon.setVisibility(View.GONE);
		logoIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.GONE);
		searchIcon.setVisibility(View.GONE);
		emailIcon.setVisibility(View.GONE);
		searchInput.setVisibility(View.GONE);
		searchResultIcon.setVisibility(View.GONE);
		refreshIcon.setVisibility(View.GONE);
		favoritesIcon.setVisibility(View.GONE);
		favoritesUnIcon.setVisibility(View.GONE);
		shareIcon.setVisibility(View.GONE);
		downloadIcon.setVisibility(View.GONE);
		purchaseRankIcon.setVisibility(View.GONE);
		searchCriteriaText.setVisibility(View.GONE);
		downloadTrashIcon.setVisibility(View.GONE);
		settingsIcon.setVisibility(View.GONE);
		doneText.setVisibility(View.GONE);
		downloadInfoIcon.setVisibility(View.GONE);
		favoritesSortLayout.setVisibility(View.GONE);
		categoriesSortLayout.setVisibility(View.GONE);
		messageNotificationBar.setVisibility(View.GONE);
	}

	/**
	 * set action bar's right icon
	 * 
	 * @param hasBackButton
	 *            has back buttn or not
	 * @param hasSearchButton
	 *            has search button or not
	 * @param hasPopupMenuButton
	 *            has popup menu button or not
	 */
	public void setupActionBarRightIcon(boolean hasBackButton, boolean hasSearchButton, boolean hasPopupMenuButton) {
		// Shorthand overloads fill the missing flags with false and all end in the ten-argument
		// version.
		setupActionBarRightIcon(hasBackButton, hasSearchButton, hasPopupMenuButton, false);
	}

	public void setupActionBarRightIcon(boolean hasBackButton, boolean hasSearchButton, boolean hasPopupMenuButton,
			boolean hasEmailButton) {
		setupActionBarRightIcon(hasBackButton, hasSearchButton, hasPopupMenuButton, hasEmailButton, false, false);
	}

	public void setupActionBarRightIcon(boolean hasBackButton, boolean hasSearchButton, boolean hasPopupMenuButton,
			boolean hasEmailButton, boolean hasSearchInput, boolean hasSearchResultButoon) {
		setupActionBarRightIcon(hasBackButton, hasSearchButton, hasPopupMenuButton, hasEmailButton, hasSearchInput,
				hasSearchResultButoon, false, false, false);
	}

	public void setupActionBarRightIcon(boolean hasBackButton, boolean hasSearchButton, boolean hasPopupMenuButton,
			boolean hasEmailButton, boolean hasSearchInput, boolean hasSearchResultButoon, boolean doneText,
			boolean settingsIcon) {
		// Passes false for the refresh flag in the seventh position before doneText and
		// settingsIcon, so this overload can never show the refresh icon.
		setupActionBarRightIcon(hasBackButton, hasSearchButton, hasPopupMenuButton, hasEmailButton, hasSearchInput,
				hasSearchResultButoon, false, doneText, settingsIcon, false);
	}

	public void setupActionBarRightIcon(boolean hasBackButton, boolean hasSearchButton, boolean hasPopupMenuButton,
			boolean hasEmailButton, boolean hasSearchInput, boolean hasSearchResultButoon, boolean doneText,
			boolean settingsIcon, boolean categoriesSort) {
		setupActionBarRightIcon(hasBackButton, hasSearchButton, hasPopupMenuButton, hasEmailButton, hasSearchInput,
				hasSearchResultButoon, false, doneText, settingsIcon, categoriesSort);
	}

	/**
	 * Sets back, search, menu, email, search input, search result, refresh, done, settings and
	 * category-sort visibility; the logo, favorites, share, download and other icons keep whatever
	 * state they had. For example, (true, true, false) shows back, shows search only when
	 * getIsNeedOpenManga is true, and hides the other eight.
	 */
	public void setupActionBarRightIcon(boolean hasBackButton, boolean hasSearchButton, boolean hasPopupMenuButton,
			boolean hasEmailButton, boolean hasSearchInput, boolean hasSearchResultButoon, boolean hasRefreshButoon,
			boolean doneText, boolean settingsIcon, boolean categoriesSort) {
		if (hasBackButton) {
			backIcon.setVisibility(View.VISIBLE);
		} else {
			backIcon.setVisibility(View.GONE);
		}
		// The search icon needs both the caller's flag and getIsNeedOpenManga, matching
		// initParamsBase hiding search in the other case.
		if (getIsNeedOpenManga() && hasSearchButton) {
			searchIcon.setVisibility(View.VISIBLE);
		} else {
			searchIcon.setVisibility(View.GONE);
		}

		if (hasPopupMenuButton) {
			menuIcon.setVisibility(View.VISIBLE);
		} else {
			menuIcon.setVisibility(View.GONE);
		}

		if (hasEmailButton) {
			emailIcon.setVisibility(View.VISIBLE);
		} else {
			emailIcon.setVisibility(View.GONE);
		}
		if (hasSearchInput) {
			searchInput.setVisibility(View.VISIBLE);
		} else {
			searchInput.setVisibility(View.GONE);
		}
		if (hasSearchResultButoon) {
			searchResultIcon.setVisibility(View.VISIBLE);
		} else {
			searchResultIcon.setVisibility(View.GONE);
		}

		if (hasRefreshButoon) {
			refreshIcon.setVisibility(View.VISIBLE);
		} else {
			refreshIcon.setVisibility(View.GONE);
		}

		// The doneText and settingsIcon parameters shadow the fields of the same names, so the
		// fields are reached through this.
		if (doneText) {
			this.doneText.setVisibility(View.VISIBLE);
		} else {
			this.doneText.setVisibility(View.GONE);
		}
		if (settingsIcon) {
			this.settingsIcon.setVisibility(View.VISIBLE);
		} else {
			this.settingsIcon.setVisibility(View.GONE);
		}

		if (categoriesSort) {
			this.categoriesSortLayout.setVisibility(View.VISIBLE);
		} else {
			this.categoriesSortLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Holds the mapped index, not the value passed in; it is written to shared preferences on
	 * every set.
	 */
	private int searchResultIndex;

	/**
	 * The first assignment is always overwritten by the switch. The mapping is 0 to 0, 1 to 2, 2
	 * to 2, 3 to 4, and any other value, including negatives, to 0; for example an input of 3
	 * stores 4. The result is committed synchronously to the private preferences file named
	 * EXTRA_SEARCH_RESULT_INDEX.
	 */
	public void setSearchResultIndex(int searchResultIndex) {
		this.searchResultIndex = searchResultIndex;
		// map the search navigation index to the stored search result index
		switch (searchResultIndex) {
		case 0:
			this.searchResultIndex = 0;
			break;
		case 1:
			this.searchResultIndex = 2;
			break;
		case 2:
			this.searchResultIndex = 2;
			break;
		case 3:
			this.searchResultIndex = 4;
			break;
		default:
			this.searchResultIndex = 0;
		}
		// The same constant names both the preferences file and, with the _KEY suffix, the key
		// inside it.
		SharedPreferences sp = getSharedPreferences(ExtraKeys.EXTRA_SEARCH_RESULT_INDEX, Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(ExtraKeys.EXTRA_SEARCH_RESULT_INDEX_KEY, this.searchResultIndex);
		editor.commit();
	}

	/**
	 * close menu pop window
	 */
	public void closeDrawer() {
		// Closes with Gravity.LEFT, while the menu button opens and closes with Gravity.START.
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Reads the static FavoritesManager.lastTotalUnread; a value of 5 shows the text "5", while
	 * zero or negative hides the badge with INVISIBLE, which keeps its space in the row.
	 */
	private void setpPopUpMenuMyCollectionFavoritesNotice() {

		if (FavoritesManager.lastTotalUnread > 0) {
			favoritesNoticeText.setVisibility(View.VISIBLE);
			favoritesNoticeText.setText("" + FavoritesManager.lastTotalUnread);
		} else {
			favoritesNoticeText.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Notify Data Set Changed, does nothing by default
	 */
	public void notifyDataSetChanged(JsonTO mjt, int selectedIndex) {
		
	}
	/**
	 * show default text when a request fails
	 */
	public void onRequestFailed(String errorMsg) {
		// Only shows the default-text layout and label; errorMsg is not displayed, and any
		// exception, such as a null view from onCreateForSplash, is swallowed.
		try {
			defaultTextLayout.setVisibility(View.VISIBLE);
		defaultTextView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		
	}

	/**
	 * Runs on every return to the screen, so a night-mode change made on another screen is applied
	 * here when this activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Pending notifications are cancelled only when this app's package owns the top task;
		// isRunningForeground returns false on any error.
		if (isRunningForeground(this)) {
			NotificationService.cancleNotification(this);
		}
		// The stored value defaults to false, so with no saved setting the screen uses day mode.
		boolean isNightMode = (Boolean) SharedPrefs.getDefaultPreference(this, PrefKeys.KEY_MODE, false);
		if (isNightMode) {
			showNightMode();
		} else {
			showDayMode();
		}
		DeviceInfo.update(this);
	}

	/**
	 * Show day mode.
	 */
	public void showDayMode() {
		nightModeOverlay.setVisibility(View.GONE);
	}

	/**
	 * Show night mode.
	 */
	public void showNightMode() {
		nightModeOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Asks for the single most recent task and compares its top activity's package with this
	 * app's; an empty or missing list or a SecurityException is caught and yields false.
	 */
	private boolean isRunningForeground(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// get(0) throws when no tasks are returned; the catch turns that into false.
			String currentPackageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
			if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName())) {
				return true;
			}
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Swaps in an empty layout so the base view tree is detached before unregistering and before
	 * super.onDestroy runs.
	 */
	@Override
	protected void onDestroy() {
		setContentView(R.layout.action_empty);
		BaseApplication.getInstance().unregisterActivity(this);
		System.gc();
		super.onDestroy();
	}

	/**
	 * add "back" and "home" onClickListener
	 */
	private OnClickListener menuClickListener = new OnClickListener() {

		// Dispatches on the clicked view's id; most drawer entries close the drawer first and then
		// start their target activity, while back finishes this activity and unmatched ids do
		// nothing.
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.showBack:
				finish();
				break;
			case R.id.showSearch:
				Intent intent = new Intent(BaseActivity.this, SearchActivity.class);
				startActivity(intent);
				break;
			case R.id.showEmail: {
				Intent emailIntent = new Intent(BaseActivity.this, PostActivity.class);
				startActivity(emailIntent);
				break;
			}
			case R.id.showMessageNotification:
			case R.id.popUpMenuMessageNotification:
				closeDrawer();
				Intent messageNotificationIntent = new Intent(BaseActivity.this, MessageNotificationActivity.class);
				startActivity(messageNotificationIntent);
				break;
			// Toggles with the drawerOpened flag kept by drawerListener; under onCreateForSplash
			// there is no listener, so the flag stays false and each click tries to open.
			case R.id.popUpMenu:
				if (!drawerOpened) {
					drawerLayout.openDrawer(Gravity.START);
				} else {
					drawerLayout.closeDrawer(Gravity.START);
				}
				break;
			// The drawer listener shows these logged-in views only when a current user exists;
			// when getIsNeedOpenManga is false the click does nothing and the drawer stays open.
			case R.id.popUpMenuYesLoginImg:
			case R.id.popUpMenuYesLoginSetting:
				// Opens the signed-in user's own home page by passing the email and isSelf set to
				// true.
				if (getIsNeedOpenManga()) {
					closeDrawer();
					UserInfoEntity currentUser = UserApi.getCurrentUser(getActivity());
					Intent userhomeIntent = new Intent(BaseActivity.this, UserHomeActivity.class);
					userhomeIntent.putExtra("email", currentUser.getEmail());
					userhomeIntent.putExtra("isSelf", true);
					startActivity(userhomeIntent);
				}
				break;
			case R.id.popUpMenuNoLoginGo:
				closeDrawer();
				Intent loginIntent = new Intent(BaseActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				break;
			// Sign-up and login both open LoginActivity; sign-up adds the extra TAG with value 1,
			// while the login entries add no extra.
			case R.id.popUpMenuNoLoginSign:
				closeDrawer();
				Intent signupIntent = new Intent(BaseActivity.this, LoginActivity.class);
				signupIntent.putExtra("TAG", 1);
				startActivity(signupIntent);
				break;
			case R.id.popUpMenuNoLoginImg:
				closeDrawer();
				Intent intentLogin1 = new Intent(BaseActivity.this, LoginActivity.class);
				startActivity(intentLogin1);
				break;

			// CLEAR_TOP removes activities above an existing MainActivity, and isPublishPass is
			// called with true before the start, the same call refresh makes.
			case R.id.popUpMenuGeneralHome:
				closeDrawer();
				Intent intentHome = new Intent(BaseActivity.this, MainActivity.class);
				intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BookInfoStore.isPublishPass(BaseActivity.this, true);
				startActivity(intentHome);
				break;

			// The community screen is opened with communityGroupBy set to "community" and
			// CLEAR_TOP, like the manga entry.
			case R.id.popUpMenuGeneralCommunity:
				closeDrawer();
				Intent intenGoCommunity = new Intent(BaseActivity.this, CommunityActivity.class);
				intenGoCommunity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intenGoCommunity.putExtra("communityGroupBy", "community");
				startActivity(intenGoCommunity);
				break;
			case R.id.popUpMenuGeneralManga:
				closeDrawer();
				Intent intenGoManga = new Intent(BaseActivity.this, MangaActivity.class);
				intenGoManga.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intenGoManga);
				break;
			case R.id.popUpMenuMyCollectionFavorites:
				closeDrawer();
				Intent intentFavorites = new Intent(BaseActivity.this, FavoritesActivity.class);
				startActivity(intentFavorites);
				break;
			case R.id.popUpMenuMyCollectionDownload:
				closeDrawer();
				Intent intentDownload = new Intent(BaseActivity.this, DownloadActivity.class);
				startActivity(intentDownload);
				break;
			case R.id.popUpMenuMyCollectionRecents:
				closeDrawer();
				Intent intentRecents = new Intent(BaseActivity.this, RecentActivity.class);
				startActivity(intentRecents);
				break;
			case R.id.popUpMangaTubeMangaSetting: {
				closeDrawer();
				Intent intent1 = new Intent(BaseActivity.this, SettingActivity.class);
				startActivity(intent1);
				break;
			}
			case R.id.popUpMangaTubeDownloadQueue: {
				closeDrawer();
				Intent intent1 = new Intent(BaseActivity.this, DownLoadQueueActivity.class);
				startActivity(intent1);
				break;
			}
			case R.id.popUpMangaTubeRateReview:
				closeDrawer();
				RateAppLauncher rateAppLaunch = new RateAppLauncher(BaseActivity.this);
				rateAppLaunch.rateApp();
				break;
			case R.id.popUpMangaTubePurchase:
				closeDrawer();
				Intent purchaseIntent = new Intent(BaseActivity.this, PurchaseActivity.class);
				startActivity(purchaseIntent);
				break;
			// Builds a link share from string resources and shows it in CustomSharePanel instead
			// of starting an activity.
			case R.id.popUpMangaTubeShare:
				closeDrawer();

				// The panel is in Normal mode and the content in link mode, with title,
				// description, link and image URL all taken from string resources.
				ShareContent shareContent = new ShareContent();
				shareContent.setPanelMode(SharePanelMode.Normal);
				shareContent.setContentMode(ShareContentMode.link);
				shareContent.setTitle(getString(R.string.share_app_content_title));
				shareContent.setDescription(getString(R.string.share_app_content_description));
				shareContent.setLink(getString(R.string.share_app_content_url));
				shareContent.setImageUrl(getString(R.string.share_app_imageurl_icon));
				CustomSharePanel panel = new CustomSharePanel(BaseActivity.this, BaseActivity.this, shareContent,
						R.string.share_app, null);
				panel.show();
				break;
			case R.id.popUpMangaTubeAboutUs:
				closeDrawer();
				Intent intentDis = new Intent(BaseActivity.this, AboutUsActivity.class);
				startActivity(intentDis);
				break;
			}
		}
	};

	/**
	 *  Drawer listener
	 */
	private DrawerListener drawerListener = new DrawerListener() {

		// Acts only on STATE_SETTLING, which occurs as the drawer starts moving in either
		// direction, so the login header is rebuilt before the drawer finishes opening or closing.
		@Override
		public void onDrawerStateChanged(int newState) {
			// Both login layouts are hidden first and exactly one is then shown, so a logout or
			// login since the last opening is reflected.
			if (newState == DrawerLayout.STATE_SETTLING) {
				UserInfoEntity currentUser = UserApi.getCurrentUser(getActivity());
				loggedInLayout.setVisibility(View.GONE);
				loggedOutLayout.setVisibility(View.GONE);
				if (currentUser == null) {
					loggedOutLayout.setVisibility(View.VISIBLE);
				} else {
					loggedInLayout.setVisibility(View.VISIBLE);
					userNameText.setText(currentUser.getUserName());
					userEmailText.setText(currentUser.getEmail());
					// The unread-message dot needs both an unread notification and
					// getIsNeedOpenManga, matching initParamsBase hiding the notification entry
					// otherwise.
					if (NotificationManager.getInstance().hasUnreadNotification(BaseActivity.this) && getIsNeedOpenManga()) {
						messageNotificationDot.setVisibility(View.VISIBLE);
					} else {
						messageNotificationDot.setVisibility(View.GONE);
					}
					UserApi.loadAvatar(getActivity(), currentUser.getImageUrl(), userAvatar);
				}
			}
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {

		}

		// Sets the flag read by the menu button, refreshes FavoritesTracker and then redraws the
		// favorites badge from FavoritesManager.lastTotalUnread.
		@Override
		public void onDrawerOpened(View drawerView) {
			drawerOpened = true;
			FavoritesTracker.getInstance().refresh(getActivity());
			setpPopUpMenuMyCollectionFavoritesNotice();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			drawerOpened = false;
		}
	};

	/**
	 * Chooses the home screen by getIsNeedOpenManga: MainActivity without flags, or
	 * OriginalActivity with CLEAR_TOP; either way this activity then finishes.
	 */
	public void goHome() {
		if (getIsNeedOpenManga()) {
			startActivity(new Intent(BaseActivity.this, MainActivity.class));
		} else {
			Intent homeIntent = new Intent(BaseActivity.this, OriginalActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
		}
		finish();
	}

	/**
	 * Calls BookInfoStore.isPublishPass with false; the result controls which drawer entries,
	 * search icon and notification dot are shown and where goHome goes.
	 */
	public boolean getIsNeedOpenManga() {
		return BookInfoStore.isPublishPass(BaseActivity.this, false);
	}

	/**
	 * Calls isPublishPass with true before starting the given class, and does not finish this
	 * activity, so it stays on the back stack.
	 */
	public void refresh(Context context, Class<?> activityClass) {
		Intent refreshIntent = new Intent(context, activityClass);
		BookInfoStore.isPublishPass(context, true);
		startActivity(refreshIntent);
	}

	/**
	 * Passes every result to the CallbackManager after the framework handling; it is the instance
	 * created in onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a clear icon at the right of searchInput while it has text and removes it when empty;
	 * clearHidden tracks the current state so the drawable is set only on a change, not on each
	 * keystroke.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {
		// Starts true because the field is assumed to start empty with no right drawable.
		private boolean clearHidden = true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Typing the first character swaps in txt_search_clear and sets clearHidden to false;
		// deleting the last character clears all compound drawables and sets it back to true.
		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				if (!clearHidden) {
					searchInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					clearHidden = true;
				}
			} else {
				if (clearHidden) {
					searchInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
							R.drawable.txt_search_clear), null);
					clearHidden = false;
				}
			}
		}
	};
	/**
	 * Treats a finger lift near the right edge as a tap on the clear icon that the text watcher
	 * shows.
	 */
	private OnTouchListener searchTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A 38-pixel strip at the right edge counts as the clear icon; for a field 400 pixels
			// wide, a lift at x greater than 362 qualifies.
			final int PADDING = 38;
			boolean suc = false;

			// Only ACTION_UP is checked, so the clear happens when the finger lifts, not when it
			// goes down.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// right drawable
				int x = (int) event.getX();

				if (x > (v.getWidth() - PADDING)) {
					if (!TextUtils.isEmpty(searchInput.getText())) {
						searchInput.setText("");
						// The current input type is saved, set to TYPE_NULL while the event is
						// passed to the field's own onTouchEvent, and restored right after.
						int oldType = searchInput.getInputType();
						searchInput.setInputType(InputType.TYPE_NULL);
						searchInput.onTouchEvent(event);
						searchInput.setInputType(oldType);
						suc = true;
					}
				}
				break;
			}
			// Returns true only when the text was cleared, consuming the event; otherwise false
			// lets the touch reach normal handling.
			return suc;
		}
	};
}
