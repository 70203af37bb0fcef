/*
 * Application subclass whose onCreate runs app-wide startup: AppsFlyer, crash handling, Google
 * Analytics exception reporting, the image loader, Facebook, danmaku and AppLovin. After that it
 * serves as a process-wide singleton through getInstance. It also reads the chosen source site
 * from a private preferences file and checks download storage paths against the volumes
 * StorageHelper reports. A list of registered activities lets clearAndExit finish them all before
 * it kills the process.
 */
package com.evrivex.manga.intlnew.business.base.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.StorageHelper;
import com.evrivex.manga.intlnew.business.util.StorageSpaceUtils;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.framework.crash.CrashHandler;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseApplication extends Application {

    private static BaseApplication instance;
    private SharedPreferences prefs;

    private List<Activity> activities = new LinkedList<Activity>();

    public static BaseApplication getInstance() {
        return instance;
    }

    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
    }

    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Each call builds a new Tracker from R.xml.global_tracker and reapplies these settings to the
     * shared GoogleAnalytics instance. The local dispatch period of 1800 is in seconds, so queued
     * hits are sent every 30 minutes.
     */
    synchronized public Tracker getDefaultTracker() {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        analytics.setDryRun(false);

        // 期望所有的Activity 被跟踪
        analytics.enableAutoActivityReports(this);
        // 设置当超过该值时就dispatch
        analytics.setLocalDispatchPeriod(1800);

        Tracker t = analytics.newTracker(R.xml.global_tracker);
        t.enableExceptionReporting(true);

        t.enableAdvertisingIdCollection(true);

        return t;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        AppsFlyerLib.b("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.a(this);

        CrashHandler.getInstance().init(getApplicationContext());
        
        // This runs after CrashHandler.init, so whatever handler is the default at this point is
        // the one ExceptionReporter passes each uncaught exception to after reporting it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(getDefaultTracker(), Thread.getDefaultUncaughtExceptionHandler(), this));
        // This is the only assignment, made after the steps above, so anything they call that uses
        // getInstance would get null.
        instance = this;
        // getSiteName reads from this file, so it cannot be called before this line runs.
        prefs = getApplicationContext().getSharedPreferences(PrefKeys.KEY_CHECKED_SOURCE, Context.MODE_PRIVATE);
        initImageLoader(getApplicationContext());

        FacebookSdk.a(getApplicationContext());
        
        DanmuManager.getInstance().configureDanmaku();

        AppLovinSdk.initializeSdk(getApplicationContext());
    }

    /**
     * get web site's path
     */
    public String getSitePath() {
        // Example: a stored source "abc" gives "/abc"; a missing or empty value gives "/mangapark"
        // through getSiteName's default.
        String siteName = getSiteName();
        if (!TextUtils.isEmpty(siteName)) {
            return "/" + siteName;
        } else {
            return "/mangapark";
        }
    }

    /**
     * get current source site name
     */
    public String getSiteName() {
        String source = prefs.getString(PrefKeys.KEY_SOURCE, "mangapark");
        if ("".equals(source)) {
            return "mangapark";
        }
        return source;
    }

    public String getStoredValue() {
        return (String) SharedPrefs.getDefaultPreference(this, AppConfig.currentStorageKey, "");
    }

    /**
     * Returns the stored path if it is empty or still among the current storage paths. Otherwise
     * it replaces it with the default path and saves that as the new current value.
     */
    public String getValidStoredValue() {
        String path = (String) SharedPrefs.getDefaultPreference(this, AppConfig.currentStorageKey, "");
        List<String> paths = new StorageHelper(this).getStoragePaths();
        if (!TextUtils.isEmpty(path) && !StorageSpaceUtils.isAvailablePath(path, paths)) {
            path = BaseApplication.getInstance().getDefaultStoragePath();
            SharedPrefs.putDefaultPreference(this, AppConfig.currentStorageKey, path);
        }
        return path;
    }

    /**
     * Keeps the saved default while StorageSpaceUtils accepts it for the reported paths. Otherwise
     * it falls back to the first reported path, or to the internal files directory when none are
     * reported, and saves the result so later calls reuse it.
     */
    public String getDefaultStoragePath() {
        String defaultPath = (String) SharedPrefs.getDefaultPreference(this, AppConfig.defaultStorageKey, "");
        List<String> paths = new StorageHelper(this).getStoragePaths();
        if (!StorageSpaceUtils.isAvailablePath(defaultPath, paths)) {
            if (paths.size() == 0) {
                defaultPath = this.getFilesDir().getAbsolutePath();
            } else {
                defaultPath = paths.get(0);
            }

            SharedPrefs.putDefaultPreference(this, AppConfig.defaultStorageKey, defaultPath);
        }
        return defaultPath;
    }

    /**
     * initial image loader
     */
    private void initImageLoader(Context context) {
        // One eighth of the heap limit, in bytes; for example, a 268435456-byte limit gives a
        // 33554432-byte memory cache.
        int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 8;

        // Three download threads run at priority NORM_PRIORITY - 2, which is 3, and LIFO serves
        // the newest requests first. Only one size per image is kept in memory, disk files get MD5
        // names, and timeouts are 20 s to connect and 60 s to read.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).memoryCacheSize(memoryCacheSize).threadPoolSize(3)
                .imageDownloader(new BaseImageDownloader(context, 20 * 1000, 60 * 1000))
                .build();
        ImageLoader.getInstance().init(config);
    }

    public void registerActivity(Activity activity) {
        // Each activity leaves this list again when it is destroyed (unregisterActivity).
        activities.add(activity);
    }

    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Cancels the shared toast, finishes every registered activity and drops cached bitmaps before
     * killing the process; nothing after killProcess runs.
     */
    public void clearAndExit() {
        if (ToastUtils.toast != null) {
            ToastUtils.toast.cancel();
        }
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * This method is static but needs onCreate to have run, because getInstance must be non-null.
     * NameNotFoundException from getPackageInfo is passed to the caller.
     */
    public static String getVersionName() throws PackageManager.NameNotFoundException {
        // 获取packagemanager的实例
        PackageManager packageManager = BaseApplication.getInstance().getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }

}
