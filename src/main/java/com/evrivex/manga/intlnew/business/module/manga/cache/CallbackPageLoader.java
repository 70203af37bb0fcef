/*
 * Downloads one page image for a list item, saves it as a JPEG in a cache directory and shows it
 * in the item's views. The caller passes in shared collections and this object reads and writes
 * them from the request's callback. urls is the live page list, and removing a url from it cancels
 * the work. loadingUrls holds urls that are being fetched or already shown. pathCache maps each
 * url to its saved file, and heightCache maps it to a view height. Nothing starts until load() is
 * called. After each decoded image, the LargeImageListener is told whether either side exceeded
 * 2048 pixels.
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

/**
 * 通过网络下载的方式加载图片并缓存到App内置缓存的加载器
 * <p/>
 */
public class CallbackPageLoader {
    private Context context;

    /**
     * Adapter position this loader was built for. It is compared with holder.position, which
     * changes when the holder is reused for another item, so that stale results are dropped.
     */
    private int position;

    /**
     * Shared with other loaders. A url in this list makes load() return false for it. The url is
     * removed on a failed or stale result but stays after a successful display.
     */
    private List<String> loadingUrls;

    private ItemHolder holder;

    private String url;

    private LiteHttpClient httpClient;

    private HttpAsyncExcutor executor;

    private Map<String, String> pathCache;

    /**
     * Live page list. Any later check that finds url missing from it is treated as cancellation.
     */
    private List<String> urls;

    private String cacheDir;

    private Map<String, Integer> heightCache;

    private LargeImageListener callback;

    /**
     * Optional map from url to file name, used by fileName() before the numbered default.
     */
    private Map<String, String> fileNames;

    public CallbackPageLoader(Context context, ItemHolder holder, int position, boolean largeImageMode, Map<String, String> pathCache, List<String> loadingUrls, String cacheDir, List<String> urls, Map<String, Integer> heightCache, LargeImageListener callback, Map<String, String> fileNames) {
        this.context = context;
        this.holder = holder;
        this.position = position;
        this.loadingUrls = loadingUrls;
        this.pathCache = pathCache;
        this.cacheDir = cacheDir;
        this.urls = urls;
        // position must be a valid index into urls, or this throws IndexOutOfBoundsException.
        this.url = urls.get(position);
        this.heightCache = heightCache;
        this.fileNames = fileNames;
        this.callback = callback;
        initClient();
    }

    /**
     * 图片名称不能相同，否则位置错乱!
     */
    private String fileName() {
        String name = fileNames.get(url);
        if (name == null || "".equals(name)) {
            // A null or empty entry falls back to the position padded to four digits: position 7
            // gives 0007.jpg, and 12345 gives 12345.jpg.
            DecimalFormat formatter = new DecimalFormat("#0000");
            name = formatter.format(position) + ".jpg";
        }
        return name;
    }

    /**
     * 初始化网络客户端
     */
    private void initClient() {
        httpClient = LiteHttpClient.a(context);
        executor = new HttpAsyncExcutor();
    }


    /**
     * 缓存高度
     */
    private void cacheHeight(String url, Integer height) {
        // A null map means heights are simply not recorded.
        if (heightCache != null) {
            heightCache.put(url, height);
        }
    }

    /**
     * 加载网络图片并缓存
     *
     * @return 是否发起了加载
     */
    public boolean load() {
        boolean willLoad = false;
        // Three cases start nothing and return false: the holder now shows another position, the
        // url was removed from urls, or the url is already loading or shown.
        if (this.position != holder.position || !urls.contains(url) || loadingUrls.contains(url)) {
            return willLoad;
        } else {
            willLoad = true;
        }
        // Marked before the request goes out, so another loader for the same url stops at the
        // check above.
        loadingUrls.add(url);
        // 执行请求下载图片资源，并缓存
        BitmapParser parser = new BitmapParser();
        Request req = new Request(url, parser);
        DeviceInfo.applyDefaults(context, req);
        // The handler's first override receives the response with a status, and the second
        // receives an HttpException. Both check holder.position again because the holder may be
        // rebound while the request runs.
        executor.a(httpClient, req, new HttpResponseHandler() {

            @SuppressLint("NewApi")
            @Override
            protected void a(Response response, HttpStatus httpStatus, NameValuePair[] nameValuePairs) {
                // 执行取消操作
                if (!urls.contains(url)) {
                    // On cancellation the views are left alone, and the url stays in loadingUrls.
                    return;
                }
                // 成功则加载到view
                Bitmap bitmap = response.a();
                // A null bitmap frees the url for a retry. If the holder still shows this
                // position, the progress bar is swapped for the fail view.
                if (bitmap == null) {
                    loadingUrls.remove(url);
                    if (position == holder.position) {
                        // 图片加载失败，显示重试按钮
                        holder.progressBar.setVisibility(View.GONE);
                        holder.imageView.setVisibility(View.GONE);
                        holder.failView.setVisibility(View.VISIBLE);
                    }
                } else {
                    int orHeight = bitmap.getHeight();
                    int orWidth = bitmap.getWidth();
                    int width = orWidth;
                    int height = orHeight;
                    // 计算图片的高度
                    int viewHeight = ImageLoaderHelper.calculateHeight(context, orWidth, orHeight);
                    // 缓存高度
                    cacheHeight(url, viewHeight);
                    // Either side over 2048 counts: 800 by 3000 and 3000 by 800 are both long,
                    // while 1080 by 1920 is not.
                    boolean isLongImage = height > 2048 || width > 2048;
                    // Reported for every decoded image, so the listener holds the latest result.
                    // LoadScheduler, for example, drops its concurrency limit to 1 for a long
                    // image and sets it back to 3 otherwise.
                    callback.setLargeImageMode(isLongImage);
                    // 缓存图片
                    if ((pathCache.get(url) == null || "".equals(pathCache.get(url))) && urls.contains(url)) {
                        // The file is written only when no path is cached yet and the load was not
                        // cancelled, and this happens before the position check. When saveBitmap
                        // returns null, pathCache is left unchanged.
                        String cachePath = saveBitmap(bitmap, cacheDir, fileName());
                        if (cachePath != null && urls.contains(url) && !"".equals(cachePath)) {
                            pathCache.put(url, cachePath);
                        }
                    }
                    // The result is shown only if the holder still has this position and the url
                    // was not cancelled meanwhile.
                    if (position == holder.position && urls.contains(url)) {
                        // 只有位置不变时赋值给view，否则释放该图片
                        if (width * height < 10) {
                            // 尺寸太小，视为加载失败
                            loadingUrls.remove(url);
                            // For example, 3 by 3 is 9 pixels and takes this path. The bitmap is
                            // recycled because it is never set on a view.
                            bitmap.recycle();
                            // 图片加载失败，显示重试按钮
                            holder.imageView.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.VISIBLE);
                        } else if (isLongImage) {
                            // 长图
                            bitmap.recycle();
                            // Long images are loaded into the web view by url rather than from the
                            // bitmap, so the bitmap is recycled and the web view is sized to the
                            // computed height.
                            holder.contentView.getLayoutParams().height = viewHeight;
                            WebViewUtils.loadCartoonPicture(context, holder.contentView, url);
                            holder.contentView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.GONE);
                            // DanmuManager is told the page is ready only in the two branches that
                            // actually show it.
                            DanmuManager.getInstance().markReady(url);
                        } else {
                            // 普通图
                            holder.imageView.getLayoutParams().height = viewHeight;
                            // The image view now holds the bitmap, and the url stays in
                            // loadingUrls.
                            holder.imageView.setImageBitmap(bitmap);
                            holder.imageView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.GONE);
                            DanmuManager.getInstance().markReady(url);
                        }
                    } else {
                        // If the holder was reused or the url cancelled, the bitmap is recycled
                        // and the url freed so a new loader can request it again.
                        loadingUrls.remove(url);
                        bitmap.recycle();
                    }
                }
            }

            @Override
            protected void a(Response response, HttpException e) {
                // On a request error the url is freed for a retry. The fail view appears only if
                // the holder and the url are still current.
                loadingUrls.remove(url);
                if (position == holder.position && urls.contains(url)) {
                    // 图片加载失败，显示重试按钮
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.GONE);
                    holder.failView.setVisibility(View.VISIBLE);
                }
            }
        });
        return willLoad;
    }


    /**
     * 保存图片为JPG
     */
    private String saveBitmap(Bitmap bitmap, String cacheDir, String filename) {
        // Creates the cache directory if needed and returns the written file's path. It returns
        // null if the file already exists, the bitmap is null or at most 50 pixels in area, or
        // compressing or writing throws.
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File imageFile = new File(file, filename);
        String path = imageFile.getPath();
        // Existing files are never overwritten, so this url then gets no pathCache entry from this
        // load.
        if (imageFile.exists()) {
            return null;
        }
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(imageFile));
            if (bitmap == null || (bitmap.getHeight() * bitmap.getWidth() <= 50)) { // 尺寸过小的bitmap其实是下载失败了
                return null;
            } else {
                // The bitmap is written as JPEG at quality 80. The finally block closes the stream
                // on every path once it is open.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                os.flush();
            }
        } catch (Exception e) {
            // 保存失败就不缓存
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
        return path;
    }
}
