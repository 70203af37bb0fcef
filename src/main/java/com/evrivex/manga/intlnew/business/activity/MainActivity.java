/*
 * Drives the home screen: on create it renders a cached home payload for the current site from
 * disk, and fetches a fresh one when the cache is missing, older than thirty minutes or fails to
 * render. Responses are handled by request id in notifyDataSetChanged, which saves the payload,
 * renders it if nothing is shown yet, and chains requests for advert data and a recommended-books
 * row. initMainInfo splits the payload into a banner list and jsonCache entries, then initContent
 * and initRecommendContent build horizontal rows of cover tiles that end in a "more" tile. The
 * dataLoaded flag is shared by these paths and decides whether the network prompt or the content
 * is visible. Pressing back twice within two seconds exits the app, and an intent with the
 * isSplashActivityIn extra also triggers checks for interrupted downloads and for a different app
 * version.
 */
package com.evrivex.manga.intlnew.business.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.upgrade.AppUpdater;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.cache.keys.CacheKeys;
import com.evrivex.manga.intlnew.business.common.layout.ViewPageRelativeLayout;
import com.evrivex.manga.intlnew.business.common.navigation.UrlRouter;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.holder.ValueHolder;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivity;
import com.evrivex.manga.intlnew.business.service.NotificationService;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.AnalyticsTracker;
import com.evrivex.manga.intlnew.business.util.AppConfig;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.util.ViewSizer;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    /**
     * Banner entries built by populateData from the "bigeye" child of the home payload; it starts
     * empty in initParams and is replaced whole on each initMainInfo before being bound to
     * viewPageLayout.
     */
    private List<ValueHolder> bigEyeList;

    private ViewPageRelativeLayout viewPageLayout;
    /**
     * Loaded from the home_title array resource; onCreate reads its entries 0 and 3, so the array
     * must hold at least four strings.
     */
    private String[] homeTitles;
    /**
     * The two section titles double as jsonCache keys: index 0 holds the "hotManga" entry and
     * index 1 holds the "updateManga" entry, and initContent builds one row per title in this
     * order.
     */
    private String[] sectionTitles;

    private LayoutInflater inflater;
    private LinearLayout contentLayout, navigateTitleLayout;

    private ImageView mangaUpdatesImage, mangaPopularImage, mangaGenresImage;

    private TextView updatesNoticeText;

    /**
     * Both come from the update section (index 1) in initContent and feed setUpdatesNotice;
     * updateCount stays 0 when that section is absent, which hides the badge.
     */
    private int updateCount;
    private String updateTime;

    /**
     * Filled from the id 0 response just before CheckVersion reads them.
     */
    private String versionPosition;
    private String versionImageUrl;
    private String versionSummary;

    private AppUpdater versionDialog;
    /**
     * Created only in showUpdateDownloadMangaDialog; its two buttons dismiss it through
     * navClickListener.
     */
    private Dialog dialog;

    private LinearLayout networkPromptLayout;
    private ScrollView mainContentScrollView;
    private Button refreshButton;

    /**
     * Static, so the pending-exit state is shared by every MainActivity instance; the first back
     * press sets it and a timer clears it 2000 ms later.
     */
    private static Boolean exitPending = false;

    /**
     * Created in CheckUpdateDownloadManga; the dialog's No button uses it, and that dialog is
     * shown only after this field is set.
     */
    private DownloadChapterDao downloadManager;
    private List<AddedToDownloadTO> downloadingList;

    /**
     * Shared by the three navigation images, the network refresh button and both dialog buttons,
     * dispatching on view id. Updates opens MangaActivity with no index extra, popular with index
     * 2 and genres with index 4.
     */
    private OnClickListener navClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            Bundle bundle;
            switch (v.getId()) {
                case R.id.manga_updates_Tx:
                    intent = new Intent(MainActivity.this, MangaActivity.class);
                    startActivity(intent);
                    break;
                case R.id.manga_popular_Tx:
                    intent = new Intent(MainActivity.this, MangaActivity.class);
                    bundle = new Bundle();
                    bundle.putInt(ExtraKeys.EXTRA_INDEX, 2);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case R.id.manga_genres_Tx:
                    intent = new Intent(MainActivity.this, MangaActivity.class);
                    bundle = new Bundle();
                    bundle.putInt(ExtraKeys.EXTRA_INDEX, 4);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;

                // alert dialog
                case R.id.alertDialogNo:
                    // Declining dismisses and updates download statuses through the DAO with the
                    // codes "0" and "1"; accepting starts DownloadInfoStore's queue with the
                    // "first_check_in" label instead.
                    dialog.dismiss();
                    downloadManager.setStatusForStatuses("0", "1");
                    break;
                case R.id.alertDialogYes:
                    dialog.dismiss();
                    DownloadInfoStore.startQueue(MainActivity.this, null, "first_check_in", requestHelper, null);
                    break;

                // network prompt
                case R.id.default_network_prompt_refresh_btn:
                    // Prompt and content are both hidden and the loader shown before the base
                    // class's refresh runs, so the user sees loading rather than the old prompt.
                    networkPromptLayout.setVisibility(View.GONE);
                    mainContentScrollView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    refresh(MainActivity.this, MainActivity.class);
                    break;

                default:
                    break;
            }
        }
    };

    private OnClickListener showAllClickListener = new OnClickListener() {
        public void onClick(View v) {
            // The tag is the Integer section index set by setUpShowAllTextViewListener,
            // initContent or initRecommendContent; unboxing throws if a view without an int tag
            // gets this listener. Tags 0 and 2 open index 2, tag 1 opens index 0, and any other
            // value does nothing.
            int tag = (int) v.getTag();
            Intent intent;
            Bundle bundle;
            switch (tag) {
                case 0:
                    intent = new Intent(MainActivity.this, MangaActivity.class);
                    bundle = new Bundle();
                    bundle.putInt(ExtraKeys.EXTRA_INDEX, 2);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 1:
                    intent = new Intent(MainActivity.this, MangaActivity.class);
                    bundle = new Bundle();
                    bundle.putInt(ExtraKeys.EXTRA_INDEX, 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 2:
                    intent = new Intent(MainActivity.this, MangaActivity.class);
                    bundle = new Bundle();
                    bundle.putInt(ExtraKeys.EXTRA_INDEX, 2);

                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
            }
        }
    };
    /**
     * True once initMainInfo has started rendering; retrieveData, onRequestFailed and
     * notifyDataSetChanged use it to pick between the network prompt and the content and to avoid
     * rendering the payload twice.
     */
    boolean dataLoaded = false;
    long exitTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeTitles = getResources().getStringArray(R.array.home_title);
        sectionTitles = new String[]{homeTitles[0], homeTitles[3]};
        // initParams must run before initTitleEvent and retrieveData, which use the views it looks
        // up, and sectionTitles must be set before retrieveData because initMainInfo keys
        // jsonCache by those titles.
        initParams();
        prepareActionBar();
        initTitleEvent();
        // for refresh list and set search result
        retrieveData();
        setSearchResultIndex(0);

        AnalyticsTracker.sendScreenView("Home");
        NotificationService.cancleNotification(this);
        // The notification service is started only when this preference (default true) is on and a
        // scan of running services does not find it by class name.
        Boolean isCheckedService = (Boolean) SharedPrefs.getDefaultPreference(this,
                PrefKeys.KEY_CHECKED, true);
        if (isCheckedService
                && !isServiceRunning(this,
                "com.evrivex.manga.intlnew.business.service.NotificationService"))
            startService(new Intent(this, NotificationService.class));

        AnalyticsReporter.reportAction(this, "page", "home", 1, "read");
    }

    private void retrieveData() {
        // Reset so a render that throws below leaves it false; initMainInfo sets it back to true.
        dataLoaded = false;
        JsonTO jsonTO = initMainInfoJsonTO();
        // A set BookInfoStore.requestFailed makes this path behave as if offline: only the cache
        // is tried.
        if (NetworkChecker.isNetworkAvailable(this) && !BookInfoStore.requestFailed) {
            long lastTime = (Long) SharedPrefs.getDefaultPreference(this,
                    PrefKeys.KEY_MAIN_CACHE_TIME + "_"
                            + BaseApplication.getInstance().getSiteName(), 0L);

            if (jsonTO != null) {
                try {
                    initMainInfo(jsonTO);
                } catch (Exception e) {
                    dataLoaded = false;
                }
            }

            // 3 * 10 * 60 * 1000 = 1,800,000 ms, thirty minutes. On a first run no time is saved,
            // so lastTime is 0, the difference is the whole current epoch time and a fetch is
            // made; a cache saved ten minutes ago that rendered well skips the fetch. The fetch
            // passes id "1", which notifyDataSetChanged handles.
            if (System.currentTimeMillis() - lastTime > 3 * 10 * 60 * 1000 || jsonTO == null || !dataLoaded) {
                new RetrieveDataService(this).fetchData(
                        "http://b.comicserver.example/mangaapi/android/home/allInOne" + BaseApplication.getInstance().getSitePath() + "/android/" + DeviceInfo.getDeviceSuffix(this), "1", CacheKeys.homeAll);
            }
        } else {
            if (jsonTO != null) {
                try {
                    initMainInfo(jsonTO);
                } catch (Exception e) {
                    dataLoaded = false;
                }
            }
            // Offline with no usable cache, only the network prompt is shown; its refresh button
            // retries.
            if (!dataLoaded) {
                networkPromptLayout.setVisibility(View.VISIBLE);
                mainContentScrollView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Reads the cached payload from mainInfo/<site name>.txt in the app files dir; a missing file
     * or any read or cast failure returns null, which retrieveData treats as no cache.
     */
    private JsonTO initMainInfoJsonTO() {
        JsonTO jsonTO = null;
        try {
            String filePath = this.getFilesDir() + "/mainInfo/" + BaseApplication.getInstance().getSiteName() + ".txt";
            File file = new File(filePath);
            if (file.exists()) {
                jsonTO = (JsonTO) BookInfoStore.readObject(file);
            }
        } catch (Exception e) {
        }

        return jsonTO;
    }

    private void prepareActionBar() {
        // Configures the base class's action bar with the home title and marks the home drawer
        // item selected, leaving the drawer unlocked.
        setupActionBarRightIcon(false, true, true);
        setActionTile(getString(R.string.home));

        setDrawerLockModeUnlocked();
        setDrawerItemSelected(R.id.popUpMenuGeneralHome);
    }

    private void initViewPageLayout() {
        // Inflates and binds a fresh banner page into viewPageLayout; each call adds another
        // child, and initMainInfo is the only caller.
        View view = inflater.inflate(R.layout.view_page_content, viewPageLayout, false);
        viewPageLayout.addView(view);
        viewPageLayout.setIsOpenManga(getIsNeedOpenManga());
        viewPageLayout.bindView(view, bigEyeList);
        ViewSizer.setHeightFromScreen(this, viewPageLayout, 0, 2.0);
    }

    private void initParams() {
        // Looks up every view the other methods use; refreshButton is searched inside the network
        // prompt layout rather than the whole screen.
        mainContentScrollView = (ScrollView) findViewById(R.id.mainContentScrollView);
        networkPromptLayout = (LinearLayout) findViewById(R.id.default_network_prompt_view);
        viewPageLayout = (ViewPageRelativeLayout) findViewById(R.id.slipImgLayout);
        contentLayout = (LinearLayout) findViewById(R.id.mainContentLayout);
        navigateTitleLayout = (LinearLayout) findViewById(R.id.navigate_title);
        mangaUpdatesImage = (ImageView) findViewById(R.id.manga_updates_Tx);
        mangaPopularImage = (ImageView) findViewById(R.id.manga_popular_Tx);
        mangaGenresImage = (ImageView) findViewById(R.id.manga_genres_Tx);
        updatesNoticeText = (TextView) findViewById(R.id.manga_updates_notice);
        ViewSizer.setSquareViews(this, new View[]{mangaUpdatesImage, mangaPopularImage,
                mangaGenresImage}, 3, 80, 120);

        refreshButton = (Button) networkPromptLayout.findViewById(R.id.default_network_prompt_refresh_btn);

        inflater = LayoutInflater.from(this);
        // Starts empty so the banner bind has a list even when the payload carries no "bigeye"
        // entry.
        bigEyeList = new ArrayList<ValueHolder>();
        // The navigation title row stays hidden until initMainInfo shows it, which happens only
        // when getIsNeedOpenManga() is true.
        navigateTitleLayout.setVisibility(View.GONE);
    }

    private void setUpdatesNotice() {

        int num = (Integer) SharedPrefs.getDefaultPreference(
                this, BaseApplication.getInstance().getSitePath() + PrefKeys.KEY_UPDATE_TOTAL, 0);
        String time = (String) SharedPrefs.getDefaultPreference(this, BaseApplication.getInstance().getSitePath() + PrefKeys.KEY_UPDATE_TIME, "");
        Boolean flag = (Boolean) SharedPrefs.getDefaultPreference(this, BaseApplication.getInstance().getSitePath() + PrefKeys.KEY_UPDATE_FLAG, false);

        if (updateCount > 0) {
            if (time.equals(updateTime)) {
                if (flag) {
                    updatesNoticeText.setVisibility(View.INVISIBLE);
                } else {
                    updatesNoticeText.setVisibility(View.VISIBLE);
                    // The badge text is capped at "999" for both stored and fresh counts.
                    if (num > 999) {
                        updatesNoticeText.setText("999");
                    } else {
                        updatesNoticeText.setText(num + "");
                    }
                }
            } else {
                SharedPrefs.putDefaultPreference(this, BaseApplication.getInstance().getSitePath() + PrefKeys.KEY_UPDATE_TOTAL, updateCount);
                SharedPrefs.putDefaultPreference(this, BaseApplication.getInstance().getSitePath() + PrefKeys.KEY_UPDATE_TIME, updateTime);
                SharedPrefs.putDefaultPreference(this, BaseApplication.getInstance().getSitePath() + PrefKeys.KEY_UPDATE_FLAG, false);
                updatesNoticeText.setVisibility(View.VISIBLE);
                if (updateCount > 999) {
                    updatesNoticeText.setText("999");
                } else {
                    updatesNoticeText.setText(updateCount + "");
                }
            }
        } else {
            updatesNoticeText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner layout after the base class's teardown.
        viewPageLayout.release();
    }

    private void initTitleEvent() {
        mangaUpdatesImage.setOnClickListener(navClickListener);
        mangaPopularImage.setOnClickListener(navClickListener);
        mangaGenresImage.setOnClickListener(navClickListener);
        refreshButton.setOnClickListener(navClickListener);
    }

    private void setUpShowAllTextViewListener(TextView textView, int index) {
        textView.setTag(index);
        textView.setOnClickListener(showAllClickListener);
    }

    private void initContent() {

        // get advert here

        List<JsonTO> advertList = getAdvertList();

        for (int i = 0; i < sectionTitles.length; i++) {
            String title = sectionTitles[i];

            View rootView = inflater.inflate(R.layout.main_content_item, contentLayout, false);
            TextView titleTextView = (TextView) rootView.findViewById(R.id.itemTitleTX);

            TextView showAllTx = (TextView) rootView.findViewById(R.id.showAll);
            // Both the "show all" text and the title carry the section index as tag, so either
            // opens the matching MangaActivity tab through showAllClickListener.
            setUpShowAllTextViewListener(showAllTx, i);
            titleTextView.setText(title);
            titleTextView.setTag(i);
            titleTextView.setOnClickListener(showAllClickListener);

            JsonTO jsonTO = jsonCache.get(title);
            // With no cached entry the row is skipped without being added, and for section 1 this
            // also skips the advert block below.
            if (jsonTO == null)
                continue;

            if (i == 1) {
                updateTime = jsonTO.getUpdateTime();
                // parseInt throws NumberFormatException for a null or non-numeric value; it
                // reaches initMainInfo's caller, where retrieveData sets dataLoaded false and
                // notifyDataSetChanged shows the network prompt.
                updateCount = Integer.parseInt(jsonTO.getViews());
            }

            // hot & new
            LinearLayout displayImageItemLayout = (LinearLayout) rootView
                    .findViewById(R.id.displayImageItem);
            List<JsonTO> dialyDefaultList = jsonTO.getChild();
            int count;
            // Books shown are capped at 15, plus one trailing "more" tile. Example: 4 children
            // give count 5, so k 0 to 3 are books and k 4 is "more"; 20 children give count 16,
            // the first 15 books then "more".
            if (dialyDefaultList.size() > 15) {
                count = 16;
            } else {
                count = dialyDefaultList.size() + 1;
            }
            for (int k = 0; k < count; k++) {
                View content = inflater.inflate(R.layout.display_image_item, displayImageItemLayout, false);

                LinearLayout layout = (LinearLayout) content.findViewById(R.id.singleImgItem);

                ImageView imageView = (ImageView) content.findViewById(R.id.singleImgItemIV);
                TextView textView = (TextView) content.findViewById(R.id.singleImgItemTV);

                if (k != 0) {
                    // Every tile except the first gets the left margin, spacing the row without a
                    // leading gap.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    params.leftMargin = getResources().getDimensionPixelSize(
                            R.dimen.display_image_item_marginLeft);
                    layout.setLayoutParams(params);
                }

                ViewSizer.setSizeByColumns(this, imageView, 4, 0, 3.0);
                ViewSizer.setWidthByColumns(this, textView, 4, 0);

                // The last tile is always the "more" tile; it carries the section index as tag
                // instead of a book, so showAllClickListener can route it.
                if (k == count - 1) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_book_more));
                    imageView.setTag(i);
                    imageView.setOnClickListener(showAllClickListener);
                    textView.setVisibility(View.INVISIBLE);
                    displayImageItemLayout.addView(content);
                } else {
                    JsonTO jsonTo = dialyDefaultList.get(k);

                    ImageLoaderHelper.getInstance().display(jsonTo.getImageUrl(), imageView,
                            R.drawable.ic_img_loading_book, R.drawable.ic_no_image);
                    // The book's JsonTO is the tag, and the click handler below reads id and type
                    // from it to open DetailActivity.
                    imageView.setTag(jsonTo);
                    textView.setText(jsonTo.getTitle());
                    displayImageItemLayout.addView(content);

                    imageView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            JsonTO jsonTO = (JsonTO) v.getTag();
                            Bundle bundle = new Bundle();
                            bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, jsonTO.getId());
                            bundle.putString(ExtraKeys.EXTRA_TYPE, jsonTO.getType());

                            Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }

            }

            if (getIsNeedOpenManga()) {
                // With only two section titles, i is always 0 or 1, so rows are added only when
                // getIsNeedOpenManga() is true.
                contentLayout.addView(rootView);
            } else {
                if (i != 0 && i != 1) {
                    contentLayout.addView(rootView);
                }
            }

            if (i == 1) {
                // getAdvertList never returns null, so this block is added after the update
                // section whenever that section exists; fillAdvertiseFirstUIData shows default
                // images when getIsNeedOpenManga() is false.
                if (advertList != null) {
                    View advertView = inflater.inflate(R.layout.advertise_first, contentLayout, false);
                    fillAdvertiseFirstUIData(advertList, advertView);
                    contentLayout.addView(advertView);
                }
            }
        }

        // start the services
        if (getIntent() != null && getIntent().getBooleanExtra("isSplashActivityIn", false)) {
            // Check for manga downloading
            CheckUpdateDownloadManga();
            // Check update version
            new RetrieveDataService(this).requestData(
                    "http://b.comicserver.example/mangaapi/android/apk/getLatestOneByPackage?pckName=" + AppConfig.getAppPackage(), "0");
        }
    }


    private void initRecommendContent(JsonTO dataTo) {
        getAdvertList();

        // Same tile layout and 15-book cap as initContent, but the row is always added and uses
        // index 2 as its tag.
        View rootView = inflater.inflate(R.layout.main_content_item, contentLayout, false);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.itemTitleTX);

        TextView showAllTx = (TextView) rootView.findViewById(R.id.showAll);
        setUpShowAllTextViewListener(showAllTx, 2);
        titleTextView.setText(getResources().getString(R.string.recommend));
        titleTextView.setTag(2);
        titleTextView.setOnClickListener(showAllClickListener);

        LinearLayout displayImageItemLayout = (LinearLayout) rootView
                .findViewById(R.id.displayImageItem);
        int count;
        if (dataTo.getChild().size() > 15) {
            count = 16;
        } else {
            count = dataTo.getChild().size() + 1;
        }
        for (int k = 0; k < count; k++) {
            View content = inflater.inflate(R.layout.display_image_item, displayImageItemLayout, false);

            LinearLayout layout = (LinearLayout) content.findViewById(R.id.singleImgItem);

            ImageView imageView = (ImageView) content.findViewById(R.id.singleImgItemIV);
            TextView textView = (TextView) content.findViewById(R.id.singleImgItemTV);

            if (k != 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.leftMargin = getResources().getDimensionPixelSize(
                        R.dimen.display_image_item_marginLeft);
                layout.setLayoutParams(params);
            }

            ViewSizer.setSizeByColumns(this, imageView, 4, 0, 3.0);
            ViewSizer.setWidthByColumns(this, textView, 4, 0);

            if (k == count - 1) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_book_more));
                imageView.setTag(2);
                imageView.setOnClickListener(showAllClickListener);
                textView.setVisibility(View.INVISIBLE);
                displayImageItemLayout.addView(content);
            } else {
                JsonTO jsonTo = dataTo.getChild().get(k);
                ImageLoaderHelper.getInstance().display(jsonTo.getImageUrl(), imageView,
                        R.drawable.ic_img_loading_book, R.drawable.ic_no_image);
                imageView.setTag(jsonTo);
                textView.setText(jsonTo.getTitle());
                displayImageItemLayout.addView(content);

                imageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        JsonTO bookTYpeto = (JsonTO) v.getTag();
                        Bundle bundle = new Bundle();
                        bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, bookTYpeto.getId());
                        bundle.putString(ExtraKeys.EXTRA_TYPE, bookTYpeto.getType());

                        Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }

        }

        contentLayout.addView(rootView);
    }

    // Advert
    private void fillAdvertiseFirstUIData(List<JsonTO> advertList, View advertView) {
        // Fills advert slots 0 and 1, or bundled default images when getIsNeedOpenManga() is
        // false; a slot whose index is beyond the list is left as inflated.
        ImageView leftImage = (ImageView) advertView.findViewById(R.id.advertiseLeftImg);
        ImageView rightImage = (ImageView) advertView.findViewById(R.id.advertiseRightImg);
        TextView leftText = (TextView) advertView.findViewById(R.id.advertiseLeftTxt);
        TextView rightText = (TextView) advertView.findViewById(R.id.advertiseRightTxt);
        ViewSizer.setHeightFromScreen(this, leftImage, 30, 3.6);
        ViewSizer.setHeightFromScreen(this, rightImage, 30, 3.6);
        if (!getIsNeedOpenManga()) {
            leftImage.setImageResource(R.drawable.default_ad_01);
            rightImage.setImageResource(R.drawable.default_ad_02);
        } else {
            if (advertList.size() >= 1) {
                advertInfo(advertList, leftImage, leftText, 0);
            }
            if (advertList.size() >= 2) {
                advertInfo(advertList, rightImage, rightText, 1);
            }
        }
    }

    private void fillAdvertiseSecondUIData(List<JsonTO> advertList, View advertView) {
        // Fills advert slots 2 to 5 in the order left top, right top, left bottom, right bottom.
        // Example: a list of 4 adverts fills only the two top slots; the bottom pair stays as
        // inflated.
        ImageView leftTopImage = (ImageView) advertView.findViewById(R.id.advertiseSecondLeftTopImg);
        ImageView leftBottomImage = (ImageView) advertView.findViewById(R.id.advertiseSecondLeftBottomImg);
        ImageView rightTopImage = (ImageView) advertView.findViewById(R.id.advertiseSecondRightTopImg);
        ImageView rightBottomImage = (ImageView) advertView.findViewById(R.id.advertiseSecondRightBottomImg);
        TextView leftTopTxt = (TextView) advertView.findViewById(R.id.advertiseSecondLeftTopTxt);
        TextView rightTopTxt = (TextView) advertView.findViewById(R.id.advertiseSecondRightTopTxt);
        TextView leftBottomTxt = (TextView) advertView
                .findViewById(R.id.advertiseSecondLeftBottomTxt);
        TextView rightBottomTxt = (TextView) advertView
                .findViewById(R.id.advertiseSecondRightBottomTxt);
        ViewSizer.setHeightFromScreen(this, leftTopImage, 30, 3.6);
        ViewSizer.setHeightFromScreen(this, leftBottomImage, 30, 3.6);
        ViewSizer.setHeightFromScreen(this, rightTopImage, 30, 3.6);
        ViewSizer.setHeightFromScreen(this, rightBottomImage, 30, 3.6);

        if (!getIsNeedOpenManga()) {
            leftTopImage.setImageResource(R.drawable.default_ad_03);
            rightTopImage.setImageResource(R.drawable.default_ad_04);
            leftBottomImage.setImageResource(R.drawable.default_ad_05);
            rightBottomImage.setImageResource(R.drawable.default_ad_06);
        } else {
            if (advertList.size() >= 3) {
                advertInfo(advertList, leftTopImage, leftTopTxt, 2);
            }
            if (advertList.size() >= 4) {
                advertInfo(advertList, rightTopImage, rightTopTxt, 3);
            }
            if (advertList.size() >= 5) {
                advertInfo(advertList, leftBottomImage, leftBottomTxt, 4);
            }
            if (advertList.size() >= 6) {
                advertInfo(advertList, rightBottomImage, rightBottomTxt, 5);
            }
        }
    }

    private void advertInfo(List<JsonTO> advertList, ImageView advertImage, TextView advertTitle,
                            int index) {
        // index must be below the list size, which the callers check before calling.
        JsonTO advertTo = advertList.get(index);
        advertTitle.setText(advertTo.getTitle());
        ImageLoaderHelper.getInstance().display(advertTo.getImageUrl(), advertImage,
                R.drawable.ic_img_loading_small, R.drawable.ic_img_loading_small);

        // The advert's views field holds the link target; image and title both pass it to
        // UrlRouter on click.
        final String target = advertList.get(index).getViews();
        advertImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlRouter.handleUrl(target, MainActivity.this);
            }
        });
        advertTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlRouter.handleUrl(target, MainActivity.this);
            }
        });
    }

    private List<JsonTO> getAdvertList() {
        // Copies the children of the cached "advert" entry; an absent entry or an empty child list
        // gives an empty list, never null.
        List<JsonTO> advertList = new ArrayList<>();
        if (jsonCache.get("advert") != null) {
            if (jsonCache.get("advert").getChild() != null && jsonCache.get("advert").getChild().size() > 0) {
                for (int k = 0; k < jsonCache.get("advert").getChild().size(); k++) {
                    advertList.add(jsonCache.get("advert").getChild().get(k));
                }
            }
        }
        return advertList;
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Closes the drawer when the user comes back to the home screen.
        closeDrawer();
    }

    @Override
    public void onRequestFailed(String cache) {
        // A failure only shows the prompt when nothing is rendered, so cached content stays
        // visible when a refresh fails.
        if (!dataLoaded) {
            networkPromptLayout.setVisibility(View.VISIBLE);
            mainContentScrollView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyDataSetChanged(JsonTO jsonTO, int repuestId) {
        // Id 1 is the home payload fetched by retrieveData. It is always saved, but rendered only
        // if the cache did not already render, so new data on an already shown screen appears on a
        // later retrieveData.
        if (repuestId == 1)
            try {
                saveSourceJson(jsonTO);
                if (!dataLoaded)
                    initMainInfo(jsonTO);
                // Advert data is requested only after a home payload has been saved and, if
                // needed, rendered without error.
                getAdvert();
            } catch (Throwable t) {
                // Any throwable from saving or rendering, including parse errors from initContent,
                // switches to the network prompt.
                networkPromptLayout.setVisibility(View.VISIBLE);
                mainContentScrollView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
        try {
            // Version info
            if (repuestId == 0) {
                // Id 0 answers the version request made in initContent for launches with the
                // isSplashActivityIn extra.
                versionPosition = jsonTO.getPosition();
                versionImageUrl = jsonTO.getImageUrl();
                versionSummary = jsonTO.getSummary();
                CheckVersion();
                // advert infomation
            } else if (repuestId == 2) {
                // Id 2 carries the advert list requested by getAdvert; id 3 carries the combined
                // advert data, saved under read and list before the ad SDKs are set up.
                AdvertManager.saveAdvertList(this, jsonTO);
            } else if (repuestId == 3) {

                AdvertManager.saveReadAdverts(this, jsonTO);
                AdvertManager.saveListAdverts(this, jsonTO);

                AdvertManager.loadNativeAds2(this);
                AdvertManager.initInMobi(this);
            }
        } catch (Exception e) {
        }

        // Recommend
        if (repuestId == 4) {
            // Id 4 answers the recommend request sent at the end of initMainInfo; the row and the
            // second advert block are appended after the section rows already in contentLayout.
            try {
                if (jsonTO != null) {
                    initRecommendContent(jsonTO);
                }
                List<JsonTO> advertList = getAdvertList();
                // getAdvertList never returns null, so the second advert block is always appended
                // here; with fewer than six adverts the missing slots stay unfilled.
                if (advertList != null) {
                    View advertView = inflater.inflate(R.layout.advertise_second, contentLayout, false);
                    fillAdvertiseSecondUIData(advertList, advertView);
                    contentLayout.addView(advertView);
                }
            } catch (Exception e) {
            }
        }
    }

    private void getAdvert() {
        // Each request is skipped when its saved file already exists; the combined request is sent
        // only when neither the list nor the read file exists.
        try {
            if (!AdvertManager.hasAdvertFile(this, "advert"))
                new RetrieveDataService(this).requestData(
                        "http://b.comicserver.example/mangaapi/android/advert/all",
                        "2");
            if (!AdvertManager.hasAdvertFile(this, "list") && !AdvertManager.hasAdvertFile(this, "read"))
                new RetrieveDataService(this).requestData("http://b.comicserver.example/mangaapi/android/advert/allAdvert/" + DeviceInfo.getDefaultSuffix(), "3");
        } catch (Exception e) {
        }
    }

    private void saveSourceJson(JsonTO jsonTO) {

        // The save time is written before the file, and retrieveData compares it with now to
        // decide on a refetch.
        SharedPrefs.putDefaultPreference(this, PrefKeys.KEY_MAIN_CACHE_TIME + "_"
                + BaseApplication.getInstance().getSiteName(), System.currentTimeMillis());
        File buyFile = FileUtils.getFile(this, "mainInfo", BaseApplication.getInstance().getSiteName());
        FileUtils.createFile(buyFile.getAbsolutePath());
        BookInfoStore.saveBookInfoFile(jsonTO, buyFile);
    }

    private void initMainInfo(JsonTO jsonTO) {
        // Set before any work, so an exception later in this method leaves it true unless the
        // caller resets it, as retrieveData does.
        dataLoaded = true;
        networkPromptLayout.setVisibility(View.GONE);
        mainContentScrollView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        if (getIsNeedOpenManga()) {
            navigateTitleLayout.setVisibility(View.VISIBLE);
        }
        List<JsonTO> list = jsonTO.getChild();

        if (list != null && list.size() > 0)
            for (int i = 0; i < list.size(); i++) {
                JsonTO childTO = list.get(i);
                String type = childTO.getType();

                // Types match case-insensitively; unknown types are ignored and a repeated type
                // overwrites the earlier entry.
                if (type != null && type.equalsIgnoreCase("bigeye")) {
                    JsonTO bigEyejsonTO = list.get(i);
                    bigEyeList = populateData(bigEyejsonTO);
                } else if (type != null && type.equalsIgnoreCase("advert")) {
                    jsonCache.put("advert", childTO);
                } else if (type != null && type.equalsIgnoreCase("hotManga")) {
                    jsonCache.put(sectionTitles[0], childTO);
                } else if (type != null && type.equalsIgnoreCase("updateManga")) {
                    jsonCache.put(sectionTitles[1], childTO);
                }
            }
        // Runs after the loop so bigEyeList already holds this payload's banner entries.
        initViewPageLayout();
        viewPageLayout.setBigEyeList(bigEyeList);

        initContent();
        // updates
        setUpdatesNotice();
        // recommend
        int i = new Random().nextInt(18) + 2;

        // Sent only when online and BookInfoStore.requestFailed is not set; the id "4" response
        // adds the recommend row.
        if (NetworkChecker.isNetworkAvailable(this) && !BookInfoStore.requestFailed)
            new RetrieveDataService(this).requestData(
                    "http://b.comicserver.example/mangaapi/android/manga/hotManga" + BaseApplication.getInstance().getSitePath()
                            + "/" + i, "4");// 随机显示2到19的ID的推荐书籍

    }

    private List<ValueHolder> populateData(JsonTO jsonTO) {
        // Maps each banner child to image URL, title and link target, in first, second and third
        // value order; the child list must be non-null or the loop throws.
        List<ValueHolder> resList = new ArrayList<ValueHolder>();
        List<JsonTO> list = jsonTO.getChild();
        for (JsonTO sigleChildTO : list) {
            ValueHolder vo = new ValueHolder();
            vo.setFirstValue(sigleChildTO.getImageUrl());
            vo.setSecondValue(sigleChildTO.getTitle());
            vo.setThirdValue(sigleChildTO.getViews());
            resList.add(vo);
        }
        return resList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns false and super is never called; only a back key-down goes on to
        // exitBy2Click.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN)
            exitBy2Click();
        return false;
    }

    private void exitBy2Click() {
        // First press shows the prompt and opens a 2000 ms window; a second press inside it clears
        // the community cache and exits the application.
        if (!exitPending) {
            exitPending = true;
            ToastUtils.showLongToastRes(MainActivity.this,
                    R.string.prompt_exit);

            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            };
            timer.schedule(timerTask, 2000);
        } else {
            CommunityHandler.getInstance().clearCommunityCache();
            // Close the app
            BaseApplication.getInstance().clearAndExit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop reports are paired with onStop so Google Analytics measures this screen's
        // visible time.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void CheckVersion() {
        try {
            // A null or empty position skips the check; any other value is compared as a string,
            // so any difference from the app's version name starts AppUpdater.
            if (!"".equals(versionPosition) && versionPosition != null) {

                String versionName = BaseApplication.getVersionName();

                if (!versionName.equals(versionPosition)) {
                    versionDialog = new AppUpdater(this, versionSummary, versionImageUrl);
                    versionDialog.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 检查是否中断过程中的下载
    private void CheckUpdateDownloadManga() {
        // Looks for chapters with status codes "1", "2" or "0"; any match shows the resume dialog,
        // and the DAO is kept for its No button.
        downloadManager = new DownloadChapterDao(requestHelper);
        downloadingList = downloadManager.findActiveChapters("1", "2", "0");
        if (downloadingList.size() > 0)
            showUpdateDownloadMangaDialog();
    }

    @SuppressLint("InflateParams")
    private void showUpdateDownloadMangaDialog() {

        // Inflated with no parent because the Dialog becomes its container through setContentView.
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.alert_dialog, null);

        TextView title = (TextView) view.findViewById(R.id.alertDialogTitle);
        TextView content = (TextView) view.findViewById(R.id.alertDialogcontent);
        TextView noBt = (TextView) view.findViewById(R.id.alertDialogNo);
        TextView yesBt = (TextView) view.findViewById(R.id.alertDialogYes);

        title.setText(getString(R.string.downloadDialogTitle));
        content.setText(getString(R.string.downloadDialogContent));
        noBt.setText(getString(R.string.dialogNegativeButton));
        yesBt.setText(getString(R.string.dialogPositiveButton));

        noBt.setOnClickListener(navClickListener);
        yesBt.setOnClickListener(navClickListener);

        dialog = new Dialog(MainActivity.this, R.style.dialog);
        dialog.setContentView(view);
        dialog.show();
        // Touches outside the dialog don't dismiss it, so one of the two buttons handles the
        // interrupted downloads.
        dialog.setCanceledOnTouchOutside(false);
    }

    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        // Scans at most 30 running services and matches the exact class name; an empty list
        // returns false at once.
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
