/*
 * Builds the settings screen and writes each change straight to preferences. onCreate calls
 * initParams to bind views, restore the switch states and attach one shared checked listener and
 * one shared click listener. It then reads the storage paths, builds a display name for each at
 * the same index, and only after that creates the storage popup, whose list uses those names.
 * onResume sets isLogin and the account row each time the screen comes back, and the click
 * listener uses isLogin to open either the account screen (request 204) or the login screen
 * (request 203). onActivityResult starts the favourites sync after a successful login.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.common.dao.DaoCacheImpl;
import com.evrivex.manga.intlnew.business.config.AppConstants;
import com.evrivex.manga.intlnew.business.module.common.SettingKeys;
import com.evrivex.manga.intlnew.business.module.favorites.data.sync.FavouritesMerger;
import com.evrivex.manga.intlnew.business.module.manga.data.ReadRecordStore;
import com.evrivex.manga.intlnew.business.module.setting.dialog.SyncFavouritesDialog;
import com.evrivex.manga.intlnew.business.service.NotificationService;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.PathUtil;
import com.evrivex.manga.intlnew.business.util.PreferenceUtil;
import com.evrivex.manga.intlnew.business.util.StorageHelper;
import com.evrivex.manga.intlnew.business.util.StringUtil;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;
import com.evrivex.manga.intlnew.usertools.account.FavoritesSync;
import com.evrivex.manga.intlnew.usertools.account.ReadRecordSync;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings screen: account, language, manga source, storage and reading
 * options.
 */
public class SettingActivity extends BaseActivity {

	// Account Setting;
	private TextView accountText;
	// Language Setting;
	private TextView languageText;
	private TextView languageShowText;
	// Manga Resource Setting;
	private TextView mangaSourceText;
	private TextView mangaSourceShowText;
	// Storage Setting;
	private TextView storageText;
	private TextView storageShowText;
	// MangaSourceDivide line;
	private View mangaSourceDivider;
	// DownloadStorageDivide line;
	private View storageDivider;
	// Option switches;
	private CheckBox danmuCheck;
	private CheckBox notificationCheck;
	private CheckBox nightModeCheck;
	private CheckBox navigationBarCheck;
	private CheckBox syncReadingRecordCheck;
	private TextView accountShowText;
	private RoundImageView avatarImage;
	// choose change storage location;
	private PopupWindow storagePopupWindow;
	// Storage path helper;
	private StorageHelper storageHelper;
	// Store the path of all external storage area;
	private List<String> storagePaths;
	private String[] storagePathNames;
	// Current selected storage area;
	private String currentStoragePath;
	// Language sort option names;
	private String[] languageOptions;
	// User login status;
	private boolean isLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
		// Collect the available storage paths;
		storageHelper = new StorageHelper(this);
		storagePaths = storageHelper.getStoragePaths();

		// Show the language sort option for the saved index;
		languageOptions = getResources().getStringArray(R.array.language_sort_options);
		// The saved index is used directly as an array position in language_sort_options.
		final int localIndex = (Integer) PreferenceUtil.get(this,
				SettingKeys.LANGUAGE_INDEX, 0);
		// The array comes from resources on each creation, so a label change in
		// language_sort_options shows here without touching the stored index.
		languageShowText.setText(languageOptions[localIndex]);

		// The source label is worked out from the application's current site name, not from a
		// preference, so it follows whatever MangaSourceActivity last set.
		mangaSourceShowText.setText(StringUtil.getMangaSourceName(BaseApplication.getInstance()
				.getSiteName()));

		currentStoragePath = (String) PreferenceUtil.get(this,
				AppConstants.STORAGE_PATH, "");
		// An empty saved path skips this block, so the storage row keeps the layout's own text and
		// nothing is written back.
		if (!TextUtils.isEmpty(currentStoragePath)) {
			// Fall back to the default path when the saved one is gone;
			if (!PathUtil.containsPath(currentStoragePath, storagePaths)) {
				currentStoragePath = BaseApplication.getInstance().getDefaultStoragePath();
				PreferenceUtil.put(this,
						AppConstants.STORAGE_PATH,
						currentStoragePath);
			}
			// The label is set after any fallback, so it always shows the path actually stored in
			// STORAGE_PATH.
			setSettingStorageText(currentStoragePath);
		}
		// Build the display names of all storage paths;
		if (storagePaths != null) {
			storagePathNames = new String[storagePaths.size()];
			// The set holds only the paths found now, and writing it replaces the stored
			// STORAGE_PATHS list, so paths from earlier runs are dropped unless they are still
			// found.
			Set<String> set = new HashSet<String>();
			for (int i = 0; i < storagePaths.size(); i++) {
				String path = storagePaths.get(i);
				set.add(path);
				// Each name is the storage root plus "/EvriVex" and the helper's suffix, and stays
				// at the same index as storagePaths so a list position maps back to its path.
				storagePathNames[i] = path + "/EvriVex" + storageHelper.getDirSuffix(path);
			}
			// This write must come before initStorageChangePopWindow, which reads STORAGE_PATHS
			// back as the set it adds picked paths to.
			PreferenceUtil.put(this, AppConstants.STORAGE_PATHS, set);
		}
		// The popup's adapter takes storagePathNames when it is built, so this call has to stay
		// after the names are filled in.
		initStorageChangePopWindow();

	}

	/**
	 * Bind the views and restore the stored settings;
	 */
	private void initParams() {
		accountText = (TextView) findViewById(R.id.settingAccount);
		accountShowText = (TextView) findViewById(R.id.settingAccountShow);
		avatarImage = (RoundImageView) findViewById(R.id.settingAccountAvatar);

		languageText = (TextView) findViewById(R.id.settingLanguage);
		languageShowText = (TextView) findViewById(R.id.settingLanguageShow);

		mangaSourceText = (TextView) findViewById(R.id.settingMangaSource);
		mangaSourceShowText = (TextView) findViewById(R.id.settingMangaSourceShow);

		storageText = (TextView) findViewById(R.id.settingStorage);
		storageShowText = (TextView) findViewById(R.id.settingStorageShow);

		mangaSourceDivider = findViewById(R.id.settingMangaSourceDivider);
		storageDivider = findViewById(R.id.settingStorageDivider);

		danmuCheck = (CheckBox) findViewById(R.id.settingDanmuCheck);
		notificationCheck = (CheckBox) findViewById(R.id.settingNotificationCheck);

		// Each switch gets its saved state before its listener is attached, so restoring the state
		// does not call onCheckedChanged and write the same value straight back.
		nightModeCheck = (CheckBox) findViewById(R.id.settingModeNightCheck);
		// Determine status;
		nightModeCheck.setChecked((Boolean) PreferenceUtil.get(this,
				SettingKeys.NIGHT_MODE, false));
		nightModeCheck.setOnCheckedChangeListener(checkedChangeListener);

		navigationBarCheck = (CheckBox) findViewById(R.id.settingNavigationBarCheck);
		navigationBarCheck.setChecked((Boolean) PreferenceUtil.get(this,
				SettingKeys.NAVIGATION_BAR, false));
		navigationBarCheck.setOnCheckedChangeListener(checkedChangeListener);

		syncReadingRecordCheck = (CheckBox) findViewById(R.id.settingSynchronousReadingRecordCheck);
		syncReadingRecordCheck.setChecked((Boolean) PreferenceUtil.get(this,
				SettingKeys.SYNC_READING_RECORD, true));
		// Reading-record sync defaults to on (true) when nothing is saved, while night mode and
		// the navigation bar default to off.
		syncReadingRecordCheck.setOnCheckedChangeListener(checkedChangeListener);

		// When the base class says manga opening is not needed, the label, value and divider are
		// all hidden together, so the storage row sits directly under the language row.
		if (!getIsNeedOpenManga()) {
			mangaSourceText.setVisibility(View.GONE);
			mangaSourceShowText.setVisibility(View.GONE);
			mangaSourceDivider.setVisibility(View.GONE);
		}
		// Set up Language;
		languageText.setOnClickListener(clickListener);
		languageShowText.setOnClickListener(clickListener);
		// Setting Manga Resource;
		mangaSourceText.setOnClickListener(clickListener);
		mangaSourceShowText.setOnClickListener(clickListener);
		// Storage Setting;
		storageText.setOnClickListener(clickListener);
		storageShowText.setOnClickListener(clickListener);
		// Acount;
		accountText.setOnClickListener(clickListener);
		accountShowText.setOnClickListener(clickListener);
		// user avatar;
		avatarImage.setOnClickListener(clickListener);

		// Danmu state;
		danmuCheck.setChecked(DanmuManager.getInstance().isDanmuEnabled(getActivity()));
		// Danmu state is read from DanmuManager rather than from a preference, and the switch
		// change goes back through the same manager.
		danmuCheck.setOnCheckedChangeListener(checkedChangeListener);
		notificationCheck.setChecked((Boolean) PreferenceUtil.get(this,
				SettingKeys.NOTIFICATION_ENABLED, true));
		notificationCheck.setOnCheckedChangeListener(checkedChangeListener);

		// Offer the favourites sync when it is pending and the network is available;
		if ((Integer) PreferenceUtil.get(getActivity(),
				SettingKeys.SYNC_FAVOURITES_STATE, 0) == 1 && NetworkChecker.isNetworkAvailable(this)) {
			UserApi.startSync(this);
			SyncFavouritesDialog d = new SyncFavouritesDialog();
			d.setCancelable(false);
			d.show(getSupportFragmentManager(), "");
			PreferenceUtil.put(getActivity(),
					SettingKeys.SYNC_FAVOURITES_STATE,
					(int) 2);
		}
	}

	private void prepareActionBar() {
		String actionTitle = getResources().getString(R.string.settingTitle);
		setupActionBarRightIcon(false, false, true, false);
		setActionTile(actionTitle);
		setDrawerLockModeUnlocked();
		setDrawerItemSelected(R.id.popUpMangaTubeMangaSetting);
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_setting;
	}

	/**
	 * One listener serves all five switches and picks the action by view id; every case except
	 * danmu saves the new value under its SettingKeys key.
	 */
	private CheckBox.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			switch (v.getId()) {
			// Turn the danmu on/off;
			case R.id.settingDanmuCheck:
				if (isChecked) {
					DanmuManager.getInstance().enableDanmu(getActivity());
				} else {
					DanmuManager.getInstance().disableDanmu(getActivity());
				}
				break;
			// Start or stop the update notification service;
			case R.id.settingNotificationCheck:
				// Switching on always starts the service, but switching off only stops it when
				// MainActivity reports it running by its full class name; the preference is saved
				// in both cases.
				if (isChecked) {
					startService(new Intent(SettingActivity.this,
							NotificationService.class));
				} else if (MainActivity.isServiceRunning(
						SettingActivity.this,
						"com.evrivex.manga.intlnew.business.service.NotificationService")) {
					stopService(new Intent(SettingActivity.this,
							NotificationService.class));
				}
				PreferenceUtil.put(SettingActivity.this,
						SettingKeys.NOTIFICATION_ENABLED,
						isChecked);
				break;
			// Switch to night mode;
			case R.id.settingModeNightCheck:
				// The theme changes through the base class first and the choice is saved after, so
				// NIGHT_MODE shows the new state the next time initParams reads it.
				if (isChecked) {
					showNightMode();
				} else {
					showDayMode();
				}
				PreferenceUtil.put(SettingActivity.this,
						SettingKeys.NIGHT_MODE,
						isChecked);
				break;
			// Full screen mode open/close;
			case R.id.settingNavigationBarCheck:
				PreferenceUtil.put(SettingActivity.this,
						SettingKeys.NAVIGATION_BAR,
						isChecked);
				break;
			// Reading history synchronous opening / closing;
			case R.id.settingSynchronousReadingRecordCheck:
				PreferenceUtil.put(SettingActivity.this,
						SettingKeys.SYNC_READING_RECORD,
						isChecked);
				break;
			}

		}
	};

	// Click handler of the setting entries;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Account Setting;
			case R.id.settingAccountAvatar:
			case R.id.settingAccount:
			case R.id.settingAccountShow:
				// isLogin is the value from the last onResume; request codes 204 and 203 are the
				// ones onActivityResult matches for the account and login screens.
				if (isLogin) {
					Intent intent = new Intent(SettingActivity.this,
							AccountSettingActivity.class);
					startActivityForResult(intent, 204);
				} else {
					Intent intent = new Intent(SettingActivity.this,
							LoginActivity.class);
					startActivityForResult(intent,
							203);
				}
				break;
			// Manga Resource Setting;
			case R.id.settingMangaSource:
			case R.id.settingMangaSourceShow:
				Intent mangaSource = new Intent(SettingActivity.this,
						MangaSourceActivity.class);
				startActivity(mangaSource);
				break;
			case R.id.settingLanguage:
			case R.id.settingLanguageShow:
				Intent language = new Intent(SettingActivity.this,
						LanguageActivity.class);
				startActivity(language);
				break;
			case R.id.settingStorage:
			case R.id.settingStorageShow:
				// The same row works as a toggle: a second tap while the list is open closes it
				// instead of showing it twice.
				if (storagePopupWindow.isShowing()) {
					storagePopupWindow.dismiss();
				} else {
					// The list drops down under the storage divider with a 2 pixel vertical offset
					// and no horizontal offset.
					storagePopupWindow.showAsDropDown(storageDivider, 0, 2);
				}
				break;
			}
		}
	};

	/**
	 * Initialize the path selection window of the data;
	 */
	@SuppressLint("InflateParams")
	private void initStorageChangePopWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popUpView = inflater.inflate(
				R.layout.setting_storage_popupwindow, null);
		ListView lv = (ListView) popUpView
				.findViewById(R.id.setting_storage_popup_list);
		storagePopupWindow = new PopupWindow(popUpView);
		storagePopupWindow.setFocusable(true);
		// Get locally selected list;
		final Set<String> set = (Set<String>) PreferenceUtil
				.get(this,
						AppConstants.STORAGE_PATHS, new HashSet<String>());
		lv.setAdapter(new ArrayAdapter<String>(this,
				R.layout.setting_storage_popupwindow_list_item,
				R.id.setting_storage_popupwindow_list_item_txt, storagePathNames));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position maps straight to storagePaths because each name in
				// storagePathNames was built at the same index as its path.
				String setPath = storagePaths.get(position);
				setSettingStorageText(setPath);
				// The picked path becomes the new STORAGE_PATH, which onCreate checks against the
				// found paths on the next launch.
				PreferenceUtil.put(SettingActivity.this,
						AppConstants.STORAGE_PATH, setPath);
				set.add(setPath);
				PreferenceUtil.put(SettingActivity.this,
						AppConstants.STORAGE_PATHS, set);
				storagePopupWindow.dismiss();
			}
		});
		// Measuring with a 0 spec (unspecified) lets the list take its natural size before the
		// popup's width and height are set.
		lv.measure(0, 0);
		storagePopupWindow.setWidth(LayoutParams.MATCH_PARENT);
		storagePopupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		// A background drawable, here fully transparent, together with setOutsideTouchable lets a
		// touch outside the list close the popup.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		storagePopupWindow.setBackgroundDrawable(dw);
		storagePopupWindow.setOutsideTouchable(true);
	}

	/**
	 * Set the location to choose to show;
	 * 
	 * @param path
	 *            The full path;
	 */
	private void setSettingStorageText(String path) {
		// For a path P the row shows P + "/EvriVex" + the helper's suffix for P, the same form as
		// the popup's entries, so the row matches the entry that was picked.
		storageShowText.setText(path + "/EvriVex" + storageHelper.getDirSuffix(path));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through goHome and reports the key as handled, so this screen is not simply
		// finished; every other key goes to the default handling.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goHome();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK answer leads to any work; a cancelled login leaves the sync state as it
		// is.
		if (resultCode == RESULT_OK) {
			switch (resultCode) {
			case 204:
				isLogin = false;
				break;
			}
			switch (requestCode) {
			case 203:
				int type = data.getIntExtra("type", 0);
				// Every "type" value reaches the default case, so after any successful login the
				// sync starts, the non-cancelable dialog is shown and the state is set to 2, the
				// same steps initParams takes for a waiting sync.
				switch (type) {
				default:
					UserApi.startSync(SettingActivity.this);
					SyncFavouritesDialog d = new SyncFavouritesDialog();
					d.setCancelable(false);
					d.show(getSupportFragmentManager(), "");
					PreferenceUtil.put(getActivity(), SettingKeys.SYNC_FAVOURITES_STATE, (int) 2);
					break;
				}
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs each time the screen returns, including after login or account screens, so the
		// account row and avatar match the current user.
		UserInfoEntity info = UserApi.getCurrentUser(this);
		isLogin = info == null ? false : true;
		if (isLogin) {
			accountShowText.setText(getString(R.string.account_show_login,
					info.getUserName()));
			UserApi.loadAvatar(this, info.getImageUrl(), avatarImage);
		} else {
			accountShowText.setText(R.string.account_show_unLogin);
			avatarImage.setImageResource(R.drawable.avatar);
		}
	}

	/**
	 * Sends two requests: the favourites result goes to FavouritesMerger with the isMerge flag,
	 * and the fetched read records are saved to the local ReadRecordStore. Only when isMerge is
	 * true are the local read records also read and uploaded. Any exception thrown while the
	 * requests are set up is caught here and goes no further.
	 */
	public void syncFavourites(final boolean isMerge) {
		try {
			FavoritesSync.syncFavorites(getActivity(), new DataCallback() {

				@Override
				public void notifyData(Object obj) {
					notifyFavouritsData((UserJsonTO) obj);
				}

				@Override
				public void onRequestFailed(Exception e) {

				}

				public void notifyFavouritsData(UserJsonTO json) {
					new FavouritesMerger(getActivity()).merge(json, isMerge);
				}

			});

			ReadRecordSync.fetchReadRecords(this, new DataCallback() {

				@Override
				public void notifyData(Object obj) {
					notifyFavouritsData((UserJsonTO) obj);
				}

				@Override
				public void onRequestFailed(Exception e) {
					Logger.error(e.getMessage(), e);
				}

				public void notifyFavouritsData(UserJsonTO json) {
					List<UserJsonTO> jos = json.getChild();
					if (json == null || jos == null || jos.isEmpty()) {
						return;
					}
					// The store is given the application context, not this activity.
					ReadRecordStore db = new ReadRecordStore(
							new DaoCacheImpl(getApplicationContext(), null));
					// Only the child entries of the response are saved; the top-level object
					// carries no record of its own here.
					db.saveRecords(jos);
				}

			});
			if (isMerge) {
				ReadRecordSync.uploadReadRecordsAsync(this,
						new ReadRecordStore(
								new DaoCacheImpl(getApplicationContext(), null))
								.getRecords());
			}
		} catch (Exception e) {
		}

	}

}
