/*
 * Shows the splash layout and, during onCreate, prepares storage preferences and a .nomedia
 * marker, starts account syncs when a session is cached, and fires requests for the source list
 * and adverts. The codes 1, 2 and 3 passed to requestData are the same type values that
 * notifyDataSetChanged branches on to store sources or adverts. Three seconds after init,
 * delayHandler routes to MainActivity or OriginalActivity and finishes the splash. mangaSource is
 * shared between getMangaSource and the type 1 branch, which checks it against the returned list.
 */
package com.evrivex.manga.intlnew.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.activity.MainActivity;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.download.activity.DownloadActivity;
import com.evrivex.manga.intlnew.business.module.favorites.tracker.FavoritesTracker;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.original.OriginalActivity;
import com.evrivex.manga.intlnew.business.module.setting.activity.MangaSourceActivity;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.StorageHelper;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.FavoritesSync;
import com.evrivex.manga.intlnew.usertools.account.ReadRecordSync;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;
import com.evrivex.manga.intlnew.usertools.notification.NotificationManager;
import com.evrivex.manga.intlnew.usertools.sync.QueueSyncManager;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplashActivity extends BaseActivity{
	/**
	 * Read from KEY_FIRST_IN (default true) in init; only a stored false makes init load the
	 * source preference and request the source list.
	 */
	boolean sourceSetupDone=false;

	/**
	 * Stays null unless getMangaSource ran; the type 1 branch treats null or empty the same and
	 * replaces it with the last enabled source.
	 */
	private String mangaSource;
	@SuppressLint("HandlerLeak")
	private Handler delayHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				// permitAll turns off StrictMode detection for the main thread from here on, so
				// checkPublishStatus can do disk or network work on it without a penalty.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
				StrictMode.setThreadPolicy(policy); 
				String versionName = BaseApplication.getVersionName();
				BookInfoStore.checkPublishStatus(SplashActivity.this,versionName);
			}catch(Exception e){
			}
			if(getIsNeedOpenManga()){
				try {

					// Community preloads are best effort; an exception here is swallowed so the
					// move to MainActivity still happens.
					CommunityHandler.getInstance().getGroupCounts(SplashActivity.this, DeviceInfo.getDeviceId(SplashActivity.this));
					CommunityHandler.getInstance().loadGroups(SplashActivity.this);
					CommunityHandler.getInstance().refreshLikes(SplashActivity.this);
				} catch (Exception e) {

				}
				Intent intent=new Intent(SplashActivity.this, MainActivity.class);
				intent.putExtra("isSplashActivityIn", true);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from the next screen
				// does not return here.
				finish();
			}else{
				Intent intent=new Intent(SplashActivity.this, OriginalActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected int setContentLayout() {
		return R.layout.activity_splash;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			// Any exception in this block skips the remaining steps and falls back to goHome; init
			// schedules navigation before the account and advert work, so a later failure leaves
			// that message pending.
			super.onCreateForSplash(savedInstanceState);
			actionBar.setVisibility(View.GONE);
			getDefaultStorage();
			createNomediaFile();
			init();

			// Sync work only starts when a cached user session exists; anonymous users skip all of
			// it.
			if (UserApi.getCachedUserSession(this) != null) {
				UserApi.startSync(this);
				QueueSyncManager.startSync(this);
				UserApi.refreshUserStatus(this);
				// Both sync callbacks ignore request failures, and exceptions while applying
				// results are swallowed so startup is never blocked.
				FavoritesSync.syncFavorites(this.getActivity(), new DataCallback() {
					@Override
					public void notifyData(Object data) {
						syncFavorites((UserJsonTO) data);
					}
					@Override
					public void onRequestFailed(Exception e) {
					}
					public void syncFavorites(UserJsonTO userJsonTO) {
						try {
							new FavoritesManagerImpl(getApplicationContext()).syncInBackground(userJsonTO, false);
						} catch (Exception e) {
						}
					}
				});
				ReadRecordSync.fetchReadRecords(this, new DataCallback() {
					@Override
					public void notifyData(Object data) {
						syncReadChapters((UserJsonTO) data);
					}

					@Override
					public void onRequestFailed(Exception e) {
					}
					public void syncReadChapters(UserJsonTO userJsonTO) {
						try {
							List<UserJsonTO> records = userJsonTO.getChild();
							// A null or empty record list writes nothing to the chapter table.
							if (records != null && records.isEmpty() == false) {
								new ReadBookChapterDao(new MangaDatabase(getApplicationContext(), null)).syncChapters(records);
							}
						} catch (Exception e) {
						}
					}
				});
			}
			FavoritesTracker.getInstance().track(this);

			NotificationManager.getInstance().startPolling(this);

			try{
				// The three cached advert files are deleted before the requests for types 2 and 3
				// refill them.
				AdvertManager.deleteAdvertFile(this,"advert");
				AdvertManager.deleteAdvertFile(this,"list");
				AdvertManager.deleteAdvertFile(this,"read");
				new RetrieveDataService(this).requestData("http://api.mangareader.example/mangaapi/android/advert/all", "2");
				new RetrieveDataService(this).requestData("http://api.mangareader.example/mangaapi/android/advert/allAdvert/"+DeviceInfo.getDeviceKey(), "3");
			}catch(Exception e){
			}

			// Launch counter: with nothing stored the default 0 becomes 1 on the first launch, 2
			// on the second, and so on.
			int count=(Integer) SharedPrefs.getDefaultPreference(this,PrefKeys.KEY_ENTER_COUNT, 0);
			count++;
			SharedPrefs.putDefaultPreference(this,PrefKeys.KEY_ENTER_COUNT,count);

			AnalyticsReporter.getInstallationId(this);
			AnalyticsReporter.reportInstall(this);
			// Emoji pages load only when none are held yet, so a repeated splash in the same
			// process does not reload them.
			if (EmojiManager.getInstance().getPages().size() == 0) {
				EmojiManager.getInstance().loadPages(this);
			}
			// Static flag on RetrieveDataService, set after all requests here have been created.
			RetrieveDataService.debugEnabled = false;
		}catch(Exception e){
			goHome();
		}
	}

	private void createNomediaFile() {
		try{
			// The MangaReader folder sits under the root from getStoredValue and is created if
			// missing or not a directory.
			File file =new File(BaseApplication.getInstance().getStoredValue(),"/MangaReader/");
			if(!file.exists()||!file.isDirectory()){
				file.mkdirs();
			}
			// Android's media scanner skips folders holding a .nomedia file, which keeps the
			// stored images out of gallery apps.
			String sysPath1=("/MangaReader/"+".nomedia");
			file=new File(BaseApplication.getInstance().getStoredValue(),sysPath1);
			if(!file.exists()){
				file.createNewFile();
			}

		}catch(Exception e){

		}
	}

	private void init(){
		// Defaults to true when the key was never written.
		sourceSetupDone=(Boolean)SharedPrefs.getDefaultPreference(this,PrefKeys.KEY_FIRST_IN, true);
		if(!sourceSetupDone){
			getMangaSource();
		}
		// Starts the 3 second countdown to navigation, whatever the network requests are doing.
		delayHandler.sendEmptyMessageDelayed(1000, 3000);
	}
	private void getMangaSource(){
		try{
			// Falls back to "mangapark" when no source is saved and writes it back, so the key
			// always holds a value after this call.
			mangaSource=(String)SharedPrefs.getPreference(this,PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE,"mangapark");
			SharedPrefs.putPreference(this,PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, mangaSource);
			new RetrieveDataService(this).requestData("http://api.mangareader.example/mangaapi/android/source/allSource", "1");
		}catch(Exception e){

		}
	}

	private void getDefaultStorage() {
		try {
			// The default storage is chosen once: the first path from StorageHelper, or the app's
			// internal files directory if it finds none.
			String defaultStorage = (String) SharedPrefs.getDefaultPreference(this, AppConfig.defaultStorageKey, "");
			if (TextUtils.isEmpty(defaultStorage)) {
				List<String> paths = new StorageHelper(this).getStoragePaths();
				if (paths.size() == 0) {
					defaultStorage = getFilesDir().getAbsolutePath();
				} else {
					defaultStorage = paths.get(0);
				}
				SharedPrefs.putDefaultPreference(this, AppConfig.defaultStorageKey, defaultStorage);
			}
			String currentStorage = (String) SharedPrefs.getDefaultPreference(this, AppConfig.currentStorageKey, "");
			// The current storage is set only when empty, and that default is also added to the
			// set of saved storages.
			if (TextUtils.isEmpty(currentStorage)) {
				SharedPrefs.putDefaultPreference(this, AppConfig.currentStorageKey, defaultStorage);
				Set<String> allSavedStorages = SharedPrefs.getStringSet(this, AppConfig.storageSavedKey, new HashSet<String>());
				allSavedStorages.add(defaultStorage);
				SharedPrefs.putStringSet(this, AppConfig.storageSavedKey, allSavedStorages);
			}
		} catch(Throwable e) {
		}
	}

	@Override
	public void notifyDataSetChanged(JsonTO bookInfo,int type){
		try{
			// Type 1 carries the source list; each child gives a keyword, status, language type,
			// image referer and title.
			if(type==1){
				String hasSource="";
				String langCode="";
				Map<String, String> map=new HashMap<String, String>();
				if(bookInfo.getChild()!=null){
					Iterator<JsonTO> in=bookInfo.getChild().iterator();
					while(in.hasNext()){
						JsonTO kbook=(JsonTO) in.next();
						String keyword=kbook.getKeyword();
						String status=kbook.getStatus();
						map.put(keyword, status);
						// Every child with status Y overwrites hasSource, so the last enabled one
						// wins: for children A(Y), B(N), C(Y), hasSource is C.
						if("Y".equalsIgnoreCase(status)){
							hasSource=keyword;
							langCode=kbook.getType();
						}
						// A non-empty image URL is stored per keyword under the referer key
						// prefix.
						if(kbook.getImageUrl()!=null&&!"".equals(kbook.getImageUrl())){
							SharedPrefs.putPreference(this, PrefKeys.KEY_CHECKED_SOURCE,PrefKeys.KEY_CHECKED_SOURCE_ADD_REFERER+keyword,kbook.getImageUrl());
						}
						DeviceInfo.saveKeywordTitle(keyword, kbook.getTitle());
					}
				}
				// A saved source missing from the returned list is cleared: saved "x" with
				// keywords {a, b} becomes "", then takes hasSource.
				if(!TextUtils.isEmpty(mangaSource)&&map.get(mangaSource)==null){
					mangaSource="";
				}
				// The chosen source and its language code are saved together, so they always stay
				// paired.
				if(TextUtils.isEmpty(mangaSource)){
					mangaSource=hasSource;
					SharedPrefs.putPreference(this,PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_SOURCE, mangaSource);
					SharedPrefs.putPreference(this,PrefKeys.KEY_CHECKED_SOURCE, PrefKeys.KEY_CHECKED_SOURCE_LANGUAGE_CODE, langCode);
				}
				// The list is cached to a file only while the network is up.
				if(NetworkChecker.isNetworkAvailable(this)){
					saveSourceJson(bookInfo);
				}
			}else if(type==2){
				AdvertManager.saveAdvertList(this,bookInfo);
			}else if(type==3){
				AdvertManager.saveReadAdverts(this,bookInfo);
				AdvertManager.saveListAdverts(this,bookInfo);
				AdvertManager.loadNativeAds2(this);
				AdvertManager.initInMobi(this);
			}
		}catch(Throwable e){
		}
	}

	private void saveSourceJson(JsonTO bookInfo){
		// The list is written into a "source" folder, which is created first if it is missing.
		File folder=FileUtils.getFile(this,"source", "source");
		FileUtils.ensureDirectory(folder.getAbsolutePath());
		BookInfoStore.saveBookInfoFile(bookInfo, folder);
	}

	private void goDownloaded(){
		Intent intent =new Intent(SplashActivity.this, DownloadActivity.class);
		startActivity(intent);
		finish();
	}

	private void goSetMangeSource(){
		Intent intent=new Intent(SplashActivity.this, MangaSourceActivity.class);
		// The extra tells MangaSourceActivity it was opened from the splash.
		intent.putExtra("isSplashEnter", true);
		startActivity(intent);
		finish();
	}

	// The back key is swallowed while the splash screen is shown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the down event of Back returns early; every other key, and Back's up event, still
		// reaches BaseActivity.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
}
