/*
 * Loads one page of the pager asynchronously, caches it as a JPEG file and shows it in that page's
 * ViewHolder. load hands a request to the HTTP executor and returns at once. The response handler
 * saves the bitmap, records its path in savedPaths, and displays it only if the holder still shows
 * this position and the url is still in urls. A page goes to the holder's WebView by url when its
 * height-to-width ratio is at least twice the screen's, or when ImageLoaderHelper reports it
 * large. Other pages go to the photo view.
 */
package com.evrivex.manga.intlnew.business.module.manga.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.data.HttpStatus;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.parser.BitmapParser;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpResponseHandler;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.CartoonPagerAdapter.ViewHolder;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * 单页加载
 */
public class PageFetcher {
    private LiteHttpClient httpClient;
    private HttpAsyncExcutor executor;
    private Context context;
    /**
     * Holders are reused while scrolling, so comparing holder.position with this fetcher's
     * position tells whether the result still belongs on screen.
     */
    private ViewHolder holder;
    private int position;
    private Map<String, String> savedPaths;
    private String saveDir;
    /**
     * Acts as the download queue: once a url is removed, a result arriving later is dropped and
     * its path is not recorded.
     */
    private List<String> urls;
    private String url;
    private Map<String, String> fileNames;

    /**
     * @param context:     context
     * @param savedPaths:  保存图片路径的Map
     * @param fileNames:   图片名称列表
     * @param saveDir:     图片存储的目录
     * @param urls:        网络图片路径的list
     * @param position:    当前图片在list中的位置
     */
    public PageFetcher(Context context, ViewHolder holder, int position,
                       Map<String, String> savedPaths, String saveDir, List<String> urls,
                       Map<String, String> fileNames) {
        this.context = context;
        this.holder = holder;
        this.position = position;
        this.savedPaths = savedPaths;
        this.saveDir = saveDir;
        this.urls = urls;
        this.fileNames = fileNames;
        // The url is fixed at construction; a position outside urls makes List.get throw here.
        this.url = urls.get(position);
        initHttp();
    }

    private void initHttp() {
        httpClient = LiteHttpClient.a(context);
        executor = new HttpAsyncExcutor();
    }

    /**
     * Compares the page's aspect with the screen's. Example: a 1080 by 1920 screen gives 1.78 and
     * an 800 by 3000 page gives 3.75; 3.75 / 1.78 is about 2.1, so the page counts as long.
     */
    private boolean isLongPage(float width, float height) {
        float ratio = (float) BaseActivity.screenHeight / (float) BaseActivity.screenWidth;
        float pRatio = height / width;
        return pRatio / ratio >= 2f;
    }

    private String getFileName() {
        String fileName = fileNames.get(url);
        return fileName == null || "".equals(fileName) ? new DecimalFormat(
                "#0000").format(position) + ".jpg" : fileName;
    }

    /**
     * Always returns true at once; the outcome appears later in the handler's callbacks.
     */
    public boolean load() {
        BitmapParser parser = new BitmapParser();
        Request request = new Request(url, parser);
        DeviceInfo.applyHeaders(context, request);
        executor.a(httpClient, request, new HttpResponseHandler() {
            @Override
            protected void a(Response response, HttpStatus status, NameValuePair[] headers) {
                // Checked before the bitmap is read, so a dequeued page is neither saved nor
                // shown.
                if (!urls.contains(url)) {
                    // 已经将这张图片从下载队列中移除了, 直接返回
                    return;
                }
                Bitmap bitmap = response.a();
                if (bitmap != null) {
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();
                    boolean longPage = false;
                    if (isLongPage(width, height) || ImageLoaderHelper.isLargeImage(width, height)) {
                        longPage = true;
                    }
                    // Saving happens before the position check, so a page the user scrolled past
                    // is still cached for later use.
                    String path = saveBitmap(bitmap, saveDir, getFileName());
                    // urls is checked again because the list can change while the file is being
                    // written.
                    if (path != null && urls.contains(url) && !"".equals(path)) {
                        savedPaths.put(url, path);
                    }
                    if (position != holder.position || !urls.contains(url)) {
                        // 用户已经滚到别的页面, 只保存图片, 不显示
                        bitmap.recycle();
                    } else {
                        // 当前显示的页面, 一边保存一边显示
                        if (height * width < 10) {
                            // 图片无效
                            bitmap.recycle();
                            holder.photoView.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failContainer.setVisibility(View.VISIBLE);
                        } else if (longPage) {
                            // The WebView is given the url rather than the decoded bitmap, which
                            // is why the bitmap can be recycled first.
                            bitmap.recycle();
                            WebViewUtils.loadCartoonPicture(context, holder.webView, url);
                            holder.webView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failContainer.setVisibility(View.GONE);
                            // Only the two branches that display the page call markReady for its
                            // url.
                            DanmuManager.getInstance().markReady(url);
                        } else {
                            holder.photoView.setImageBitmap(bitmap);
                            holder.photoView.setVisibility(View.VISIBLE);
                            // 隐藏后重新显示, 强行刷新
                            holder.photoView.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.photoView.setVisibility(View.GONE);
                                    holder.photoView.setVisibility(View.VISIBLE);
                                }
                            });
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failContainer.setVisibility(View.GONE);
                            DanmuManager.getInstance().markReady(url);
                        }
                    }
                } else {
                    // A null bitmap shows the fail view only while the holder still shows this
                    // position.
                    if (position == holder.position) {
                        holder.photoView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.failContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            protected void a(Response response, HttpException e) {
                if (position == holder.position && urls.contains(url)) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.photoView.setVisibility(View.GONE);
                    holder.failContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        return true;
    }

    /**
     * Uses saveDir as given, with no base directory, and returns the absolute path or null. Only
     * bitmaps with more than 50 pixels are written, so a 5 by 10 bitmap returns null here.
     */
    private String saveBitmap(Bitmap bitmap, String saveDir, String fileName) {
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        String path = file.getAbsolutePath();
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            if (bitmap != null &&
                    bitmap.getHeight() * bitmap.getWidth() > 50) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            } else {
                path = null;
            }
        } catch (Exception e) {
            path = null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
        return path;
    }
}
