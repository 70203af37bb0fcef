/*
 * Loads one page of the scrolling preview list asynchronously, caches it as a JPEG file and shows
 * it in an ItemHolder sized to a computed height. load returns at once. The handler records the
 * height from ImageLoaderHelper.calculateHeight in pageSizes, saves the file, and stores its path
 * while the url is still in urls. It then displays the page only if the holder still shows this
 * position. Pages wider or taller than 2048 pixels go to the holder's WebView by url; others go to
 * the image view.
 */
package com.evrivex.manga.intlnew.business.module.manga.cache;

import android.annotation.SuppressLint;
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
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.CartoonContentAdapter.ItemHolder;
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

public class ThumbnailFetcher {
    private LiteHttpClient httpClient;
    private HttpAsyncExcutor executor;
    private Context context;
    /**
     * Reused by the list, so its position field is compared with this fetcher's position to detect
     * that the row now shows another page.
     */
    private ItemHolder holder;
    private int position;
    private Map<String, String> savedPaths;
    private String saveDir;
    /**
     * Queue of page urls; the handler records paths and displays only while this url is still in
     * it.
     */
    private List<String> urls;
    private String url;
    /**
     * Map from url to the display height in pixels, filled for every decoded page; it may be null,
     * and recordSize then skips it.
     */
    private Map<String, Integer> pageSizes;
    private Map<String, String> fileNames;

    /**
     * @param context:     context
     * @param pageSizes:   预览模式下需要记录每个图片的高度
     * @param savedPaths:  保存图片路径的Map
     * @param fileNames:   图片名称列表
     * @param saveDir:     图片存储的目录
     * @param urls:        网络图片路径的list
     * @param position:    当前图片在list中的位置
     */
    public ThumbnailFetcher(Context context, ItemHolder holder, int position, boolean needAuth,
                            Map<String, String> savedPaths, String saveDir, List<String> urls,
                            Map<String, Integer> pageSizes, Map<String, String> fileNames) {
        this.context = context;
        this.holder = holder;
        this.position = position;
        this.savedPaths = savedPaths;
        this.saveDir = saveDir;
        this.urls = urls;
        // The url is fixed here; a position outside urls makes List.get throw.
        this.url = urls.get(position);
        this.pageSizes = pageSizes;
        this.fileNames = fileNames;
        initHttp();
    }

    /**
     * Falls back to the zero-padded position when fileNames has no usable name: position 3 gives
     * 0003.jpg.
     */
    private String getFileName() {
        String fileName = fileNames.get(url);
        return fileName == null || "".equals(fileName) ? new DecimalFormat(
                "#0000").format(position) + ".jpg" : fileName;
    }

    private void initHttp() {
        httpClient = LiteHttpClient.a(context);
        executor = new HttpAsyncExcutor();
    }

    private void recordSize(String url, Integer pageSize) {
        if (pageSizes != null) {
            pageSizes.put(url, pageSize);
        }
    }


    /**
     * Always returns true immediately; results arrive later in the handler.
     */
    public boolean load() {
        BitmapParser parser = new BitmapParser();
        Request request = new Request(url, parser);
        DeviceInfo.applyHeaders(context, request);
        executor.a(httpClient, request, new HttpResponseHandler() {
            @SuppressLint("NewApi")
            @Override
            protected void a(Response response, HttpStatus status, NameValuePair[] headers) {
                Bitmap bitmap = response.a();
                // A null bitmap shows the fail view only while the holder still shows this
                // position, and records no size.
                if (bitmap == null) {
                    if (position == holder.position) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.imageView.setVisibility(View.GONE);
                        holder.failView.setVisibility(View.VISIBLE);
                    }
                } else {
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();
                    // Computed and recorded before the queue and position checks, so even a page
                    // the user scrolled past keeps its height for later layout.
                    int pageSize = ImageLoaderHelper.calculateHeight(context, width, height);
                    recordSize(url, pageSize);
                    boolean longPage = false;
                    // Either side over 2048 marks the page long: 1080 by 2500 is long, while 2048
                    // by 2048 is not.
                    if (height > 2048 || width > 2048) {
                        longPage = true;
                    }
                    // Saved regardless of the holder, so the page is cached even when it will not
                    // be shown.
                    String path = saveBitmap(bitmap, saveDir, getFileName());
                    if (path != null && urls.contains(url) && !"".equals(path)) {
                        savedPaths.put(url, path);
                    }
                    // Skips display when the row now shows another page or the url has been
                    // dequeued.
                    if (position != holder.position || !urls.contains(url)) {
                        // 用户已经滚到别的页面, 只保存图片, 不显示
                        bitmap.recycle();
                    } else {
                        // 当前显示的页面, 一边保存一边显示
                        if (height * width < 10) {
                            // 图片无效
                            bitmap.recycle();
                            holder.imageView.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.VISIBLE);
                        } else if (longPage) {
                            bitmap.recycle();
                            // The computed height is set on the WebView before loading, so the row
                            // takes its final size while the page loads by url.
                            holder.contentView.getLayoutParams().height = pageSize;
                            WebViewUtils.loadCartoonPicture(context, holder.contentView, url);
                            holder.contentView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.GONE);
                            DanmuManager.getInstance().markReady(url);
                        } else {
                            // Sets the same computed height on the image view before the bitmap,
                            // so rows line up with the recorded pageSizes.
                            holder.imageView.getLayoutParams().height = pageSize;
                            holder.imageView.setImageBitmap(bitmap);
                            holder.imageView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.GONE);
                            DanmuManager.getInstance().markReady(url);
                        }
                    }
                }
            }

            @Override
            protected void a(Response response, HttpException e) {
                if (position == holder.position && urls.contains(url)) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.GONE);
                    holder.failView.setVisibility(View.VISIBLE);
                }
            }
        });
        return true;
    }

    /**
     * Writes under saveDir as given and returns the absolute path, or null when the bitmap has 50
     * pixels or fewer or the write throws.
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
