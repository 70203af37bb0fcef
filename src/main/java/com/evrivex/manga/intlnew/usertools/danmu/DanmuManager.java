/*
 * Manages on-screen bullet comments for manga pages through one lazily created instance. bind
 * attaches the view, the counter PathView and the icon. loadBulletList maps each page file name to
 * its book coordinates. prepare makes a page current and starts a LoadBulletsTask thread, which
 * clears the view, gets the page's bullets from a "bullet" cache directory or the server, waits up
 * to 15 s for markReady, then gives a DanmuParser to the view. sendBullet shows a new bullet at
 * once, adds it to the cached file and posts it on a background thread. Worker threads and the UI
 * thread share currentKey, the maps, paused and pendingKeys.
 */
package com.evrivex.manga.intlnew.usertools.danmu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.custom.PathView;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.DanmuJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.a.f;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.h;
import master.flame.danmaku.danmaku.model.e;

import org.json.JSONException;
import org.json.JSONObject;

public class DanmuManager {

    /**
     * Identifies one page's bullet set; picPosition is the page's index, as a string, in the list
     * given to loadBulletList.
     */
    class BulletInfo {
        String bookType;
        String bookId;
        String chapterId;
        String picPosition;
        String bookSource;

        BulletInfo(String bookType, String bookId, String chapterId, String picPosition, String bookSource){
            this.bookType = bookType;
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.picPosition = picPosition;
            this.bookSource = bookSource;
        }
    }

    /**
     * Creates the instance on the first call and returns the same one afterward, so all state
     * below is shared by every caller.
     */
    public static DanmuManager getInstance() {
        if(instance == null) {
            instance = new DanmuManager();
        }
        return instance;
    }

    public void disableDanmu(final Context ctx) {
        SharedPrefs.putDefaultPreference(ctx, "danmuOptions", "N");
    }

    /**
     * The "danmuOptions" preference defaults to "Y". "y" or "Y" means enabled, null also means
     * enabled, and any other value such as "N" means disabled.
     */
    public boolean isDanmuEnabled(final Context ctx) {
        String danmuOptions = (String) SharedPrefs.getDefaultPreference(ctx, "danmuOptions", "Y");
        if (danmuOptions == null) return true;
        return "Y".equalsIgnoreCase(danmuOptions);
    }

    public void enableDanmu(final Context ctx) {
        SharedPrefs.putDefaultPreference(ctx, "danmuOptions", "Y");
    }

    /**
     * Returns without calling the listener when offline, when bullets are disabled, when there is
     * no cached session, or when currentFile is not in the bullets map. color must be a decimal
     * integer string, because displayBullet parses it with Integer.parseInt.
     */
    public void sendBullet(final Context ctx, final String currentFile, final BulletCallback taskFinishedListener, final String content, final String color) {
        boolean isDanmuEnabled = isDanmuEnabled(ctx);
        if (!NetworkChecker.isNetworkAvailable(ctx) || !isDanmuEnabled)
            return;
        LoginParam lp = UserApi.getCachedUserSession(ctx);
        if (lp == null) return;
        BulletInfo bi = findBullet(currentFile);
        if (bi == null) return;
        Object obj;

        DanmuJsonTO djt = new DanmuJsonTO();
        djt.setEmail(lp.getEmail());
        djt.setToken(lp.getToken());

        djt.setBookType(bi.bookType);
        djt.setBookId(bi.bookId);
        djt.setBookChapterId(bi.chapterId);
        djt.setBookSource(bi.bookSource);
        djt.setPicPosition(bi.picPosition);

        djt.setDetail(content);
        djt.setFontColor(color);

        // Shown and cached locally before the post, so the user sees the bullet even if the post
        // later fails.
        displayBullet(ctx, djt);

        // The post runs on a new thread, so the listener is called off the UI thread.
        obj = new AddBulletTask(taskFinishedListener, djt);
        Thread thread = new Thread((Runnable) obj);
        thread.start();
    }

    /**
     * Does nothing until bind and LoadBulletsTask have set danmakuView and danmuSource. Every
     * exception is swallowed.
     */
    public void displayBullet(final Context ctx, DanmuJsonTO djt) {
        try {
            master.flame.danmaku.danmaku.model.c bulletNode = master.flame.danmaku.danmaku.a.b.a(1);
            if (bulletNode == null || danmakuView==null || danmuSource == null)
                return;
            bulletNode.text = djt.getDetail();
            bulletNode.a = danmakuView.getCurrentTime() + 1200L;
            bulletNode.j = ctx.getResources().getDimension(R.dimen.font_danmu);
            // A non-numeric fontColor throws here; the catch below swallows it, so the bullet is
            // neither shown nor cached.
            bulletNode.e = Integer.parseInt(djt.getFontColor());
            bulletNode.h = Color.BLACK;
            bulletNode.k = Color.MAGENTA;
            bulletNode.m = 1;
            danmakuView.a(bulletNode);

            // The bullet is appended only when the page already has a cache file; with no file it
            // is not stored and the counter is left as it is.
            DanmuJsonTO danmuJsonTO = readBullets(ctx, djt.getBookType(), djt.getBookId(), djt.getBookChapterId(), djt.getPicPosition());
            if (danmuJsonTO != null) {
                if (danmuJsonTO.getChild() != null) {
                    danmuJsonTO.getChild().add(djt);
                } else {
                    List list = new ArrayList();
                    list.add(djt);
                    danmuJsonTO.setChild(list);
                }
                saveBullets(ctx, djt.getBookType(), djt.getBookId(), djt.getBookChapterId(), djt.getPicPosition(), danmuJsonTO);
                // After the append the counter shows the list size, capped at 9999 by
                // updateDanmuCount.
                updateDanmuCount(danmuJsonTO.getChild().size());
            }

        } catch (Exception e) {
        }
    }

    // keep track if danmaku is paused
    private boolean paused = false;

    public void resume() {
        try {
            if (danmakuView != null) {
                danmakuView.f();
                if (!paused) danmakuView.e();
            }
        } catch (Exception e) {
        }
    }

    public void pause() {
        try {
            if (danmakuView != null) {
                if (!paused) danmakuView.d();
                danmakuView.g();
            }
        } catch (Exception e) {
        }
    }


    /**
     * The icon in slot 2 switches to the resume drawable every time, but paused changes only when
     * bullets are enabled and not already paused.
     */
    public void pause(Context ctx) {
        try {
            if (pathView != null) pathView.setIcon(2, R.drawable.danmu_resume);

            if (isDanmuEnabled(ctx) && !paused) {
                paused = true;
                if (danmakuView != null) {
                    danmakuView.d();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors pause(Context): the icon always switches, and paused is cleared only when bullets
     * are enabled and currently paused.
     */
    public void resume(Context ctx) {
        try {
            if (pathView != null) pathView.setIcon(2, R.drawable.danmu_pause);
            if (isDanmuEnabled(ctx) && paused) {
                paused = false;
                if (danmakuView != null) {
                    danmakuView.e();
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Needs a cache file for the current page; otherwise it returns at once. Reloads are throttled
     * to one per 2000 ms: calls at 0 ms and 1500 ms start one task, and a call at 2100 ms starts
     * another. lastRequestTime starts at 0, so the first call always passes.
     */
    public void refreshBullets(final Context ctx, final boolean infoArg) {
        BulletInfo bi = findBullet(currentKey);
        if (bi == null) return;
        DanmuJsonTO danmuJsonTO = readBullets(ctx, bi.bookType, bi.bookId, bi.chapterId, bi.picPosition);
        if (danmuJsonTO == null) return;
        if (System.currentTimeMillis() - lastRequestTime > 2000) {
            lastRequestTime = System.currentTimeMillis();
            Thread thread = new Thread(new LoadBulletsTask(currentKey, ctx, true, infoArg));
            thread.start();
        }
    }

    /**
     * File name of the page being shown; "" means none. prepare ignores a key equal to this one.
     */
    private String currentKey = "";
    /**
     * Page file name to BulletInfo; loadBulletList replaces it and reset clears it.
     */
    private Map<String, BulletInfo> bullets = new HashMap<>();
    /**
     * File names passed to markReady; LoadBulletsTask waits for the current key to appear here.
     */
    private Map<String, Boolean> readyFlags = new HashMap<>();
    /**
     * showDanmu shows nothing until this is true; bind resets it to false.
     */
    public boolean shown = false;
    private boolean bulletsLoaded = false;
    /**
     * While true, showDanmu does nothing and the view callback skips its restart; prepare clears
     * it.
     */
    public boolean suppressed = false;
    private ImageView danmuIcon;
    /**
     * Request keys with a server fetch in progress, so a second caller for the same page waits on
     * the cache file instead of fetching again.
     */
    final private List<String> pendingKeys = new ArrayList<>();
    private long lastRequestTime = 0;

    /**
     * Returns null for a null or unknown file name.
     */
    private BulletInfo findBullet(String filename) {
        return filename == null ? null : bullets.get(filename);
    }

    /**
     * Builds the body of the addBullet POST. A JSONException is logged, and the keys added so far
     * are still returned.
     */
    private static String toJsonString(DanmuJsonTO dm) {
        final JSONObject object = new JSONObject();
        try {
            object.accumulate("token", dm.getToken());
            object.accumulate("email", dm.getEmail());
            object.accumulate("bookId", dm.getBookId());
            object.accumulate("bookChapterId", dm.getBookChapterId());
            object.accumulate("bookType", dm.getBookType());
            object.accumulate("bookSource", dm.getBookSource());
            object.accumulate("picPosition", dm.getPicPosition());
            object.accumulate("detail", dm.getDetail());
            object.accumulate("fontColor", dm.getFontColor());
        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
        }
        return object.toString();
    }

    /**
     * Posts the bullet, then parses the reply as DanmuJsonTO. A null listener skips parsing;
     * otherwise the listener gets onSuccess with the parsed reply, or onError with a bare
     * Exception when parsing gives null.
     */
    class AddBulletTask implements Runnable {
        private DanmuJsonTO bullet;
        private BulletCallback listener;

        public AddBulletTask(BulletCallback listener, DanmuJsonTO bullet) {
            this.listener = listener;
            this.bullet = bullet;
        }

        @Override
        public void run() {
            String response = postBullet();
            handleResponse(response);
        }

        protected String postBullet() {
            return HttpJson.postJson("https://users.example/usermanagerapi/usermanager/bullet/addBullet", DanmuManager.toJsonString(this.bullet));
        }

        protected void handleResponse(String response) {
            if (listener != null) {
                DanmuJsonTO dm = HttpJson.parseJson(response, DanmuJsonTO.class);
                if (dm != null) {
                    listener.onSuccess(dm);
                } else {
                    listener.onError(new Exception());
                }
            }
        }
    }

    // the View object which displays danmaku
    private f danmakuView;
    /**
     * Used to run count and visibility updates on the UI thread; after release it is null, and
     * those updates do nothing.
     */
    private Activity activity;
    /**
     * Parser for the current page, set by LoadBulletsTask; displayBullet returns early until it is
     * set.
     */
    private DanmuParser danmuSource;
    private PathView pathView;
    /**
     * Set by release and cleared by bind; a running LoadBulletsTask stops waiting as soon as it
     * sees true.
     */
    private boolean released = false;

    private static DanmuManager instance;

    /**
     * Must come before prepare, sendBullet and the other view calls, since they need danmakuView.
     * Clearing currentKey lets the next prepare reload even the same page. The counter stays GONE
     * until showDanmu.
     */
    public void bind(f view, PathView viewCount, ImageView danmuIcon, Activity activity) {
        currentKey = "";
        released = false;
        danmakuView = view;
        danmakuView.b(false);
        danmakuView.a(false);

        pathView = viewCount;
        pathView.setVisibility(View.GONE);

        this.activity = activity;
        bulletsLoaded = false;
        shown = false;
        this.danmuIcon = danmuIcon;
    }

    /**
     * Shows the counter and icon only when every condition holds: a bound PathView, shown set, the
     * list loaded, the current page marked ready, an activity, network, bullets enabled and not
     * suppressed.
     */
    public void showDanmu() {
        if (pathView == null || !shown || !bulletsLoaded || !isReady(currentKey) || activity == null || !NetworkChecker.isNetworkAvailable(activity) || !isDanmuEnabled(activity) || suppressed)
            return;
        pathView.setVisibility(View.VISIBLE);
        danmuIcon.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE, unlike the GONE set in bind, keeps the views' layout space.
     */
    public void hideDanmu() {
        if (pathView != null) {
            pathView.setVisibility(View.INVISIBLE);
            pathView.stopAnimation();
        }
        if (danmuIcon != null) danmuIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * resume(ctx) runs first, so paused is cleared and the pause icon restored before the list and
     * keys are dropped.
     */
    public void reset(Context ctx) {
        resume(ctx);
        bulletsLoaded = false;
        bullets.clear();
        readyFlags.clear();
        currentKey = "";
    }

    /**
     * bulletsLoaded is set and showDanmu tried before the maps are replaced, so that check still
     * reads the old readyFlags. For ["p1.jpg","p2.jpg"], p1.jpg gets picPosition "0" and p2.jpg
     * gets "1". A null list leaves both maps empty while bulletsLoaded stays true.
     */
    public void loadBulletList(List<String> lst, String bookType, String bookId, String bookChapterId, String bookSource, boolean show) {
        bulletsLoaded = true;
        if (show)
            showDanmu();

        readyFlags = new HashMap<>();
        bullets = new HashMap<>();

        if (lst == null) return;

        for (int i = 0; i < lst.size(); i++) {
            BulletInfo bi = new BulletInfo(bookType, bookId, bookChapterId, i + "", bookSource);
            bullets.put(lst.get(i), bi);
        }
    }

    // ds was loaded.
    public void markReady(String filename) {
        // LoadBulletsTask polls this flag every 200 ms for its key.
        readyFlags.put(filename, true);
    }

    /**
     * A missing key counts as not ready.
     */
    public boolean isReady(String filename) {
        Boolean r = readyFlags.get(filename);
        return r != null && r == true;
    }

    /**
     * Synchronized, so it reads currentKey under the same lock that prepare holds while setting
     * it.
     */
    private synchronized boolean isCurrent(final String filename) {
        return currentKey == null ? false : currentKey.equals(filename);
    }

    /**
     * Runs on a new thread: it zeroes the counter, then makes the same three view calls in the
     * same order as waitForBullets.
     */
    public void restart() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateDanmuCount(0);
                    if (danmakuView != null) {
                        danmakuView.c();
                        danmakuView.h();
                        danmakuView.a();
                    }
                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }

    /**
     * The cache lives in "bullet" under the app's storage path; any error is ignored.
     */
    public void clearBulletCache() {
        try {
            File bulletDir = new File(BaseApplication.getInstance().getValidStoredValue(), "bullet");
            FileUtils.deleteRecursive(bulletDir.getPath());
        } catch (Exception e) {
        }
    }

    public void clearAndReload() {
        clearBulletCache();
        restart();
    }

    /**
     * Keeps danmakuView but drops pathView and activity, so count updates and showDanmu stop, and
     * it sets released so a waiting LoadBulletsTask gives up.
     */
    public void release() {
        released = true;
        pathView = null;
        activity = null;
    }

    /**
     * Sets the library's global config, including a max-lines map {1: 5} and an overlap map {1:
     * true}; any error is ignored.
     */
    public void configureDanmaku() {
        try {
            HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
            maxLinesPair.put(1, 5);
            HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
            overlappingEnablePair.put(1, true);
            DanmakuGlobalConfig.DEFAULT.a(2, 3).a(false).b(1.2f).a(1.2f)
                    .a(new h()).a(maxLinesPair).a(1).b(overlappingEnablePair);

        } catch (Exception e2) {
        }
    }

    /**
     * Posts to the UI thread and caps the value, so 12000 shows as 9999. pathView is checked again
     * inside, since release may clear it before the Runnable runs.
     */
    public void updateDanmuCount(final int count) {
        if (activity != null  && pathView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pathView != null)
                            pathView.setDanmuCounts(count > 9999 ? 9999 : count);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * run calls waitForBullets, then passes its result to onBulletsLoaded.
     */
    final class LoadBulletsTask implements Runnable {

        private String key;
        private Context context;
        private boolean showOnLoad;
        /**
         * Size of the fetched list; the UI runnable in onBulletsLoaded shows it.
         */
        private int bulletCount = 0;
        public LoadBulletsTask(String filename, Context activity, boolean refresh, boolean show) {
            this.key = filename;
            this.context = activity;
            this.showOnLoad = show;
        }

        @Override
        public void run() {
            boolean r = waitForBullets();
            onBulletsLoaded(r);
        }

        /**
         * Drops the result if another page became current meanwhile. When loaded is false it still
         * builds a parser, with loading turned off.
         */
        protected void onBulletsLoaded(boolean loaded) {
            if (isCurrent(this.key) == false)
                return;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (showOnLoad)
                                showDanmu();
                            if (pathView != null)
                                pathView.setDanmuCounts(bulletCount > 9999 ? 9999 : bulletCount);
                        } catch (Exception e2) {
                        }
                    }
                });
            }

            // configure and show bullet
            final BulletInfo bi = findBullet(this.key);
            // Checked again because the page may change while the UI update is being posted.
            if (bi == null || isCurrent(this.key) == false) return;
            danmuSource = new DanmuParser(context, bi.bookType, bi.bookId, bi.chapterId, bi.picPosition);
            danmuSource.setLoadEnabled(loaded);
            // When the view calls a(), the task calls danmakuView.b() and clears paused, unless
            // the page has changed or bullets are suppressed.
            danmakuView.setCallback(new master.flame.danmaku.a.c.a() {

                @Override
                public void a(e danmaku) {
                }

                @Override
                public void a() {
                    if (isCurrent(LoadBulletsTask.this.key) == false || suppressed)
                        return;
                    try {
                        danmakuView.b();
                        paused = false;
                    } catch (Exception e) {
                    }
                }
            });
            try {
                danmakuView.a(danmuSource);
            } catch (Exception e2) {
            }
        }

        /**
         * Returns true only when bullets were obtained and the page was marked ready within 15000
         * ms. It returns false with no view, an unknown key, no bullets, a timeout, lost network,
         * release or a page change. At 200 ms per check, that is at most about 75 checks.
         */
        protected boolean waitForBullets() {
            if (danmakuView == null) return false;

            try {
                // Clears the view before fetching, so the old page's bullets are gone while this
                // page waits.
                danmakuView.c();
                danmakuView.h();
                danmakuView.a();
                updateDanmuCount(0);
            } catch (Exception e) {
            }

            BulletInfo bi = findBullet(this.key);
            if (bi == null) return false;

            // fetchBullets may block up to 15 s on its own; the wait below then uses a separate 15
            // s timer.
            DanmuJsonTO dm = fetchBullets(this.context, bi.bookType, bi.bookId, bi.chapterId, bi.picPosition);
            if (dm == null) return false;

            if (dm.getChild() != null)
                this.bulletCount = dm.getChild().size();

            long startTime = System.currentTimeMillis();
            while (isReady(this.key) == false) {
                if (System.currentTimeMillis() - startTime >= 15000
                        || !NetworkChecker.isNetworkAvailable(context)
                        || released
                        || !isCurrent(this.key))
                    return false;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Logger.error(e.getMessage(), e);
                }
            }

            return true;
        }
    }

    /**
     * suppressed is cleared even when the call returns early. Preparing the current key again is
     * ignored; bind or reset must clear currentKey first. The counter is hidden until the page is
     * marked ready.
     */
    public synchronized void prepare(final Context context, final String key, final boolean show) {
        suppressed = false;
        boolean isDanmuEnabled = isDanmuEnabled(context);
        if (!NetworkChecker.isNetworkAvailable(context) || !isDanmuEnabled || isCurrent(key)) return;

        currentKey = key;

        Thread thread = new Thread(new LoadBulletsTask(key, context, false, show));
        thread.start();
        if (!isReady(currentKey)) hideDanmu();
    }

    /**
     * Asynchronous GET through LiteHttp; the reply is written to the cache. The key is removed in
     * both handlers, so a failed fetch can be retried.
     */
    private synchronized void fetchFromServer(Context ctx, String bookType, String bookId, String bookChapterId, String picPosition) {
        final String requestKey = buildRequestKey(bookType, bookId, bookChapterId, picPosition);

        if (pendingKeys.contains(requestKey)) {
            return;
        }
        pendingKeys.add(requestKey);
        final Context context = ctx;
        final String bookType2 = bookType;
        final String bookId2 = bookId;
        final String bookChapterId2 = bookChapterId;
        final String picPosition2 = picPosition;

        // The path is the slash key, for example "1/42/7/3".
        final String dlUrl = "https://cdn.example/usermanagerapi/usermanager/bullet/getBullet/" + requestKey;
        LiteHttpClient liteHttp = LiteHttpClient.a(context);
        HttpAsyncExcutor httpAsyncExcutor = new HttpAsyncExcutor();
        Request req = new Request(dlUrl);
        req.a(HttpMethod.Get);
        httpAsyncExcutor.a(liteHttp, req, new HttpModelHandler<DanmuJsonTO>() {
            @Override
            protected void a(DanmuJsonTO dm, Response res) {
                saveBullets(context, bookType2, bookId2, bookChapterId2, picPosition2, dm);
                pendingKeys.remove(requestKey);
            }

            @Override
            protected void a(HttpException e, Response res) {
                pendingKeys.remove(requestKey);
            }
        });
    }

    /**
     * Slash-joined, for example "1/42/7/3", for server URLs.
     */
    private String buildRequestKey(String bookType, String bookId, String bookChapterId, String picPosition) {
        return bookType + "/" + bookId + "/" + bookChapterId + "/" + picPosition;
    }

    /**
     * Parts are joined with "_", e.g. "1_42_7_3" for type 1, book 42, chapter 7, page 3.
     */
    private String buildFileName(String bookType, String bookId, String bookChapterId, String picPosition) {
        return bookType + "_" + bookId + "_" + bookChapterId + "_" + picPosition;
    }

    /**
     * Tries the cache first. If another fetch holds the key, it polls the cache every 500 ms for
     * up to 15 s and returns null on timeout. Otherwise it fetches on the calling thread, and
     * returns null without caching if parsing fails.
     */
    public DanmuJsonTO fetchBullets(final Context ctx, String bookType, String bookId, String bookChapterId, String picPosition) {
        DanmuJsonTO dm = readBullets(ctx, bookType, bookId, bookChapterId, picPosition);
        if (dm == null) {
            final String requestKey = buildRequestKey(bookType, bookId, bookChapterId, picPosition);
            if (pendingKeys.contains(requestKey)) {
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < 15000) {
                    dm = readBullets(ctx, bookType, bookId, bookChapterId, picPosition);
                    if (dm != null) {
                        return dm;
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Logger.error(e.getMessage(), e);
                        }
                    }
                }
            } else {
                // Marked pending before the blocking GET, so concurrent callers wait on the cache
                // instead of fetching again.
                pendingKeys.add(requestKey);
                final String dlUrl  = "https://cdn.example/usermanagerapi/usermanager/bullet/getBullet/" + requestKey;
                final String json = HttpJson.getText(dlUrl);
                dm = HttpJson.parseJson(json, DanmuJsonTO.class) ;
                if (dm != null) {
                    saveBullets(ctx, bookType, bookId, bookChapterId, picPosition, dm);
                    pendingKeys.remove(requestKey);
                    return dm;
                } else {
                    pendingKeys.remove(requestKey);
                }
            }
        } else {
            return dm;
        }
        return null;
    }

    /**
     * Fills the cache for a page in the background; it fetches only when no cached file exists,
     * and any Throwable is ignored.
     */
    public void preload(final Context ctx, final String path) {
        try {
            boolean isDanmuEnabled = isDanmuEnabled(ctx);
            if (!NetworkChecker.isNetworkAvailable(ctx) || !isDanmuEnabled)
                return;
            final BulletInfo bulletInfo = findBullet(path);
            if (bulletInfo == null) return;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String bookType = bulletInfo.bookType;
                    String bookId = bulletInfo.bookId;
                    String chapterId = bulletInfo.chapterId;
                    String picPosition = bulletInfo.picPosition;
                    Context context = ctx;

                    final DanmuJsonTO dm = readBullets(context, bookType, bookId, chapterId, picPosition);
                    if (dm == null) fetchFromServer(context, bookType, bookId, chapterId, picPosition);
                }
            });
            thread.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Creates the cache directory when it is missing; the file name comes from buildFileName.
     */
    public void saveBullets(Context context, String bookType, String bookId, String bookChapterId, String picPosition, DanmuJsonTO dm) {
        File bulletDir = new File(BaseApplication.getInstance().getValidStoredValue(), "bullet");
        if (!bulletDir.exists() || bulletDir.isDirectory() == false) {
            bulletDir.mkdirs();
        }
        String filename = buildFileName(bookType, bookId, bookChapterId, picPosition);
        BookInfoStore.saveBookInfoFile(dm, new File(bulletDir, filename));
    }
    /**
     * Returns what readObject gives, cast to DanmuJsonTO; null means nothing is cached for this
     * page.
     */
    public DanmuJsonTO readBullets(Context context, String bookType, String bookId, String bookChapterId, String picPosition) {
        File bulletDir = new File(BaseApplication.getInstance().getValidStoredValue(), "bullet");
        String filename = buildFileName(bookType, bookId, bookChapterId, picPosition);
        DanmuJsonTO dm = (DanmuJsonTO) BookInfoStore.readObject(new File(bulletDir, filename));
        if (dm != null) {
            return dm;
        } else {
            return null;
        }
    }
}
