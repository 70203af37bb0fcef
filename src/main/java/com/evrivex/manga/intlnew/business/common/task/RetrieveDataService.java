/*
 * Loads JSON page data for an activity or fragment, either from a local cache file or over HTTP,
 * and hands it back to the screen. fetchData picks the path. With the cache flag it first replays
 * a cached JsonTO through readCache, and then calls fetchFromNetwork to refetch in the background
 * only when the site's cache timestamp is over an hour old. Otherwise it checks connectivity and
 * calls requestData. Results and failures go to the DataCallback when one was given, else to the
 * activity's or fragment's notifyDataSetChanged and onRequestFailed, while saveToCache writes
 * successful network data back to disk. The cacheFileName and requestType fields set by fetchData
 * are read later by saveToCache from inside the handlers, so they hold whatever the latest
 * fetchData call left in them.
 */
package com.evrivex.manga.intlnew.business.common.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.cache.keys.CacheKeys;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RetrieveDataService
 * 功能 用于取流数据并刷新ui
 */
public class RetrieveDataService {
    public static boolean debugEnabled = false;
    /**
     * Shared by all instances: the time in milliseconds of the last diagnostic report. It starts
     * at 0, so the first HTTP failure in the process is always reported.
     */
    private static long lastErrorReportTime = 0;

    /**
     * The mode is decided by activity != null && fragment == null. The fragment constructor leaves
     * activity null, though dismissLoading may fill it in later; because the tests also check
     * fragment == null, fragment mode stays in effect.
     */
    private BaseActivity activity;
    private BaseFragment fragment;
    /**
     * Built from the third fetchData parameter plus the site name. It names the file under the
     * files directory's cache folder for both reading and writing, and stays empty until set.
     */
    private String cacheFileName = "";
    /**
     * Caching is on only when this equals CacheKeys.trueFlag. It is overwritten only when
     * fetchData gets a fourth parameter, so a value set by an earlier call carries over to later
     * calls.
     */
    private String requestType = "";
    private ProgressDialog progressDialog;

    private LiteHttpClient httpClient;
    private HttpAsyncExcutor asyncExecutor;
    /**
     * When non-null, this receives every result and failure instead of the activity or fragment
     * methods; only the two-argument constructor sets it.
     */
    private DataCallback callback = null;

    public RetrieveDataService(BaseActivity context) {
        activity = context;
        progressDialog = new ProgressDialog(context);
        initClients();

    }

    public RetrieveDataService(BaseActivity context, DataCallback callback) {
        this.activity = context;
        progressDialog = new ProgressDialog(context);
        initClients();
        this.callback = callback;
    }

    public RetrieveDataService(BaseFragment context) {
        this.fragment = context;
        // In fragment mode the dialog is built on the fragment's host activity.
        progressDialog = new ProgressDialog(context.getActivity());
        initClients();
    }

    /**
     * 网络请求对象
     */
    private void initClients() {

        httpClient = LiteHttpClient.a(activity);
        asyncExecutor = new HttpAsyncExcutor();

    }

    /**
     * Parameters by position: URL, page number (default "0", later parsed as an int), cache name
     * and request type. Any exception thrown in here is swallowed, so a failure leaves the screen
     * without a result or an error call.
     */
    public void fetchData(String... params) {
        try {
            String url = params[0];
            String pageNum = "0";
            if (params.length >= 2) {
                pageNum = params[1];
            }
            if (params.length >= 3) {
                // Example: cache name "home" with site name "s" gives the file "home_s".
                cacheFileName = params[2] + "_" + BaseApplication.getInstance().getSiteName();
            }
            if (params.length >= 4) {
                requestType = params[3];
            }
            if (CacheKeys.trueFlag.equals(requestType)) {
                // Besides reporting whether a cached copy existed, readCache already pushes that
                // copy to the screen or callback.
                boolean result = readCache(pageNum);  //加载缓存文件
                try {
                    // A single timestamp is kept per site name, shared by every cache file of that
                    // site, so saving any of them resets the age checked here.
                    long cacheTimeStamp = (Long) SharedPrefs.getDefaultPreference(getContext(),
                            PrefKeys.KEY_SP_CACHE_TIME + "_" + BaseApplication.getInstance().getSiteName(),
                            0l);
                    if (result) {
                        // The threshold is 3,600,000 ms. Example: a cache written 90 minutes ago
                        // gives 5,400,000 ms, which is more than the limit, so a background
                        // refetch starts.
                        if (System.currentTimeMillis() - cacheTimeStamp > 60 * 60 * 1000) {
                            fetchFromNetwork(url);
                        }
                        // This returns even after a refetch. The cached copy stays on screen, and
                        // the refetch only rewrites the file, which the next cached load will
                        // show.
                        return;
                    }
                } catch (Exception ex) {
                }
            }
            if (!NetworkChecker.isNetworkAvailable(getContext())) {
                ToastUtils.showLongToast(getContext(), getContext().getString(R.string.network_unavailabe));
                dismissLoading();

                // With no callback the fragment takes precedence over the activity; with a
                // callback it gets a bare Exception, and the localized message is not passed on.
                if (callback == null && fragment != null) fragment.onRequestFailed(getContext().getString(R.string.default_network_connection_failed_txt));
                else if (callback == null) activity.onRequestFailed(getContext().getString(R.string.default_network_connection_failed_txt));
                else callback.onRequestFailed(new Exception());

            } else {
                requestData(url, pageNum);
            }
        } catch (Exception e) {
        }
    }

    public void loadFromCache(String url) { fetchData(url); }

    public void request(String url) { fetchData(url); }

    public void requestWithCache(String... params) { fetchData(params); }

    public Context getContext() {
        // Returns the activity only in activity mode, otherwise the fragment's host activity.
        return (activity != null && fragment == null) ? activity : fragment.getActivity();
    }

    /**
     * @param json 从网络获取到页面内容
     * 缓存到文件系统
     */
    private void saveToCache(JsonTO json) {
        // Without the cache flag, nothing is written and the timestamp is not touched.
        if (CacheKeys.trueFlag.equals(requestType)) {
            //缓存
            try {
                String path = getContext().getFilesDir() + "/cache/";
                File cacheDir = new File(path);
                // Creates the cache folder on first use, so the new file below has a parent
                // directory.
                if (!cacheDir.exists()) cacheDir.mkdirs();

                File cacheFile = new File(cacheDir, cacheFileName);
                String cacheFilePath = cacheFile.getAbsolutePath();
                // 数据缓存文件都存到files目录下
                FileUtils.prepareFile(cacheFilePath);
                BookInfoStore.saveBookInfoFile(json, cacheFile); // 缓存文件名和缓存的标识文字相同
                // The timestamp is written only after the file is saved; if any earlier step
                // throws, the catch skips it and the old age stays in effect.
                SharedPrefs.putDefaultPreference(getContext(),
                        PrefKeys.KEY_SP_CACHE_TIME + "_" + BaseApplication.getInstance().getSiteName(),
                        System.currentTimeMillis());

            } catch (Exception e) {
            }
        }
    }

    /**
     * @param pageNum 页码
     * @return 从缓存中初始化并加载数据
     */
    private boolean readCache(String pageNum) {
        // The result is true only when the file exists and deserializes to a non-null JsonTO. A
        // missing file or a read error yields false, and fetchData then goes to the network.
        boolean result = false;
        JsonTO json = null;
        try {
            String cachePath = getContext().getFilesDir() + "/cache/";
            String cacheFilePath = cachePath + cacheFileName;
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.exists()) {
                json = (JsonTO) BookInfoStore.readObject(cacheFile);
            }
        } catch (Throwable e) {
        }
        if (json != null) {
            if (activity != null && fragment == null) {
                // The page number is parsed here, outside the read's try, so a non-numeric value
                // throws back to fetchData.
                if (callback == null) activity.notifyDataSetChanged(json, Integer.parseInt(pageNum));
                else callback.notifyData(json);
            } else {
                if (callback == null) fragment.notifyDataSetChanged(json, Integer.parseInt(pageNum));
                else callback.notifyData(json);
            }

            result = true;
        }
        return result;
    }

    /**
     * @param url 从网络获取数据并且缓存到文件系统
     */
    private void fetchFromNetwork(final String url) {
        final Request request = new Request(url);
        HttpModelHandler<JsonTO> handler = new HttpModelHandler<JsonTO>() {
            // The JsonTO overload only stores non-null data and never calls into the screen or
            // callback.
            @Override
            protected void a(JsonTO json, Response response) {
                try {
                    if (json != null) {
                        saveToCache(json);
                    }
                } catch (Throwable e) {
                }
            }

            // The HttpException overload leaves everything as it was, so the old timestamp remains
            // and the next cache-flagged fetchData tries again.
            @Override
            protected void a(HttpException e, Response response) {
                // NOTHING TO DO
            }
        };
        asyncExecutor.a(httpClient, request, handler);

    }

    /**
     * @param url 请求的url地址
     * @param pageNum 网络请求数据方法
     */
    public void requestData(final String url, final String pageNum) {
        final Request request = new Request(url);
        // The two branches differ only in which screen object they notify. Each handler checks
        // again that its activity or fragment is still set before using it.
        if (this.activity != null && fragment == null) {
            HttpModelHandler<JsonTO> handler = new HttpModelHandler<JsonTO>() {
                @Override
                protected void a(JsonTO json, Response response) {
                    try {
                        if (activity != null) {
                            if (json != null) {
                                // The screen is notified before saving, and saveToCache swallows
                                // its own errors, so a disk problem never stops the display.
                                if (callback == null) activity.notifyDataSetChanged(json, Integer.parseInt(pageNum));
                                else callback.notifyData(json);
                                saveToCache(json);
                            } else {
                                // A null body counts as failure, but it carries an empty message
                                // rather than the timeout text used for HTTP errors.
                                if (callback == null) activity.onRequestFailed("");
                                else callback.onRequestFailed(new Exception());
                            }

                        }
                    } catch (Throwable  e) {
                    }
                }

                @Override
                protected void a(HttpException e, Response response) {
                    try {
                        // Reporting comes first. It is throttled and runs on its own thread, so it
                        // does not delay the failure callback below.
                        reportRequestError(url, e);
                        if (activity != null) {
                            if (callback == null) activity.onRequestFailed(activity.getString(R.string.sockekt_timeout_exception));
                            else callback.onRequestFailed(new Exception());
                            // Only the error path hides the loading indicators here.
                            dismissLoading();
                        }
                    } catch (Throwable e1) {
                    }
                }
            };
            asyncExecutor.a(httpClient, request, handler);
        } else {
            HttpModelHandler<JsonTO> handler = new HttpModelHandler<JsonTO>() {
                @Override
                protected void a(JsonTO json, Response response) {
                    try {
                        if (fragment != null) {
                            if (json != null) {
                                if (callback == null) fragment.notifyDataSetChanged(json, Integer.parseInt(pageNum));
                                else callback.notifyData(json);
                                saveToCache(json);
                            } else {
                                if (callback == null) fragment.onRequestFailed("");
                                else callback.onRequestFailed(new Exception());
                            }
                        }
                    } catch (Throwable e) {
                    }
                }

                @Override
                protected void a(HttpException e, Response response) {
                    try {
                        reportRequestError(url, e);
                        if (fragment != null) {
                            // The message text is read through the fragment's activity field.
                            if (callback == null) fragment.onRequestFailed(fragment.activity.getString(R.string.sockekt_timeout_exception));
                            else callback.onRequestFailed(new Exception());
                            dismissLoading();
                        }
                    } catch (Throwable e1) {
                    }
                }
            };
            asyncExecutor.a(httpClient, request, handler);
        }
    }

    /**
     * Always dismisses the dialog, then hides the loadingView of whichever activity hosts the
     * screen.
     */
    public void dismissLoading() {
        progressDialog.dismiss();
        if (activity != null && fragment == null) {
            activity.loadingView.setVisibility(View.GONE);
        } else {
            // Stores the fragment's host activity into the activity field. If the fragment is
            // detached this yields null, and the view is left alone.
            activity = (BaseActivity)fragment.getActivity();
            if (activity != null)
                activity.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * @param url
     *            请求的url地址
     * @param e
     *            请求异常信息
     */
    private synchronized void reportRequestError(final String url, final HttpException e) {
        try {
            // The interval is 60*60*1000*5 = 18,000,000 ms, which is five hours. The time is
            // updated before the thread starts, so concurrent failures in that window send nothing
            // more.
            if (System.currentTimeMillis() - lastErrorReportTime > 60 * 60 * 1000 * 5) { // 默认每5个小时上传
                lastErrorReportTime = System.currentTimeMillis();
                // The lookups and the upload are blocking network work, so they run off the
                // caller's thread, and any error is ignored.
                new Thread(new Runnable() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        // 收集当前客户端ip和超时的url地址
                        try {
                            List<String> dns_list = new ArrayList<String>();
                            try {
                                // 获得android的dns服务器地址
                                Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
                                Method method = SystemProperties.getMethod("get", new Class[] { String.class });
                                final String[] servers = new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };
                                for (String server : servers) {
                                    String result = (String)method.invoke(null, new Object[] { server });
                                    // Empty or null properties are skipped, so the list holds
                                    // between zero and four server addresses.
                                    if (result != null && !"".equals(result)) {
                                        dns_list.add(result);
                                    }
                                }
                            } catch (Exception ex) {
                                // 忽略异常
                            }
                            // 获取远程服务器响应信息
                            String serverStatus = HttpJson.getText("http://b.mangaapp.example/cdn-cgi/trace");
                            // 生成JSON对象
                            String data = null;
                            // Fields are added with accumulate. Each key is used once, so each
                            // holds a single value rather than an array of repeats.
                            JSONObject dataJSON = new JSONObject();
                            try {
                                // 控制参数设定
                                if (dns_list.size() > 0) {
                                    JSONArray dns_array = new JSONArray();
                                    for (String dns_one : dns_list) {
                                        dns_array.put(dns_one);
                                    }
                                    dataJSON.accumulate("dns", dns_array);
                                } else {
                                    // With no DNS servers found, "dns" is an empty string instead
                                    // of an array.
                                    dataJSON.accumulate("dns", "");
                                }
                                dataJSON.accumulate("url", url);
                                dataJSON.accumulate("exception",  e.getMessage());
                                dataJSON.accumulate("trace", serverStatus);
                            } catch (Exception ex) {
                                // 忽略异常
                            }
                            // If building the JSON failed partway, the keys added so far are still
                            // sent.
                            data = dataJSON.toString();
                            // 开始获取数据
                            try {
                                // 设置请求超时
                                HttpParams httpParams = new BasicHttpParams();
                                // Only the connect timeout is set, to 20 seconds; no socket read
                                // timeout is configured here.
                                HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
                                // 生成客户端链接
                                HttpClient httpClient = new DefaultHttpClient(httpParams);
                                HttpPost httpPost = new HttpPost("http://report.mangaapp.example/upload");
                                StringEntity en = new StringEntity(data, "utf-8");
                                httpPost.setEntity(en);
                                // 设置内容类型
                                httpPost.setHeader("Accept", "application/json");
                                httpPost.setHeader("Content-type", "application/json;charset=utf-8");
                                // The response is ignored, and nothing is retried if the upload
                                // fails.
                                httpClient.execute(httpPost);
                            } catch (Exception ex) {
                                // 忽略异常
                            }
                        } catch (Throwable ex) {
                            // 忽略异常
                        }
                    }
                }).start();
            }
        } catch (Throwable ex) {
            // 忽略异常
        }
    }

}
