/*
 * Downloads one page image for a pager page, saves it as a JPEG in the cache directory, and shows
 * it in the page's photo view or, for long images, its web view. It shares urls, loadingUrls,
 * pathCache and fileNames with the caller. A url missing from urls cancels the work, and a url
 * present in loadingUrls keeps other loaders from requesting it. Nothing happens until load() is
 * called. Results are dropped when holder.position no longer matches the position this loader was
 * built for.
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
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.CartoonPagerAdapter;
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
 * 下载图片并缓存到APP内置图片缓存的加载器
 * <p/>
 */
public class SimplePageLoader {
    private Context context;

    private int position;

    /**
     * A url stays in this list after a successful display. It is removed on failure, cancellation
     * or a stale result.
     */
    private List<String> loadingUrls;

    private CartoonPagerAdapter.ViewHolder holder;

    private String url;

    private LiteHttpClient httpClient;

    private HttpAsyncExcutor executor;

    private Map<String, String> pathCache;

    private List<String> urls;

    private String cacheDir;

    private Map<String, String> fileNames;

    public SimplePageLoader(Context context, CartoonPagerAdapter.ViewHolder holder, int position, Map<String, String> pathCache, List<String> loadingUrls, String cacheDir, List<String> urls, Map<String, String> fileNames) {
        this.context = context;
        this.holder = holder;
        this.position = position;
        this.loadingUrls = loadingUrls;
        this.pathCache = pathCache;
        this.cacheDir = cacheDir;
        this.urls = urls;
        // position must be a valid index into urls, or the constructor throws.
        this.url = urls.get(position);
        this.fileNames = fileNames;
        initClient();
    }

    /**
     * 初始化网络客户端
     */
    private void initClient() {
        httpClient = LiteHttpClient.a(context);
        executor = new HttpAsyncExcutor();
    }

    /**
     * 判断是否为长图（图片高宽比不小于屏幕高宽比的2倍）
     */
    private boolean isTall(float w, float h) {
        float screenW = BaseActivity.screenWidth;
        float screenH = BaseActivity.screenHeight;
        // Compares the image's height-to-width ratio with the screen's. On a 1080 by 1920 screen
        // (ratio about 1.78), an 800 by 3000 image (ratio 3.75) gives about 2.1 and counts as
        // tall. An 800 by 2000 image (ratio 2.5) gives about 1.4 and does not.
        return h / w / (screenH / screenW) >= 2;
    }

    private String fileName() {
        // A non-empty fileNames entry wins. Otherwise the position is padded to four digits, so
        // position 42 is saved as 0042.jpg.
        String name = fileNames.get(url);
        if (name == null || "".equals(name)) {
            DecimalFormat formatter = new DecimalFormat("#0000");
            name = formatter.format(position) + ".jpg";
        }
        return name;
    }

    /**
     * 加载网络图片并缓存
     */
    public void load() {
        // Returns without requesting anything when the holder has moved to another position, the
        // url was cancelled, or the url is already loading or shown.
        if (this.position != holder.position || !urls.contains(url) || loadingUrls.contains(url)) {
            return;
        }
        // Marked before sending, so other loaders for the same url stop at the check above.
        loadingUrls.add(url);
        // 执行请求下载图片资源，并缓存
        BitmapParser parser = new BitmapParser();
        Request req = new Request(url, parser);
        DeviceInfo.applyDefaults(context, req);
        // The handler's first override receives the response with a status, and the second
        // receives an HttpException.
        executor.a(httpClient, req, new HttpResponseHandler() {
            @Override
            protected void a(Response response, HttpStatus httpStatus, NameValuePair[] nameValuePairs) {
                // 执行取消操作
                if (!urls.contains(url)) {
                    // On cancellation the url is freed in loadingUrls and the views are left
                    // alone.
                    loadingUrls.remove(url);
                    return;
                }
                // 成功则加载到viewpager
                Bitmap bitmap = response.a();

                if (bitmap != null) {
                    // 图片的原始宽高
                    int orHeight = bitmap.getHeight();
                    int orWidth = bitmap.getWidth();
                    // 长图判断：相对屏幕过高，或者尺寸过大
                    boolean isLongImage = isTall(orWidth, orHeight) || ImageLoaderHelper.isLargeImage(orWidth, orHeight);
                    // 缓存图片
                    if ((pathCache.get(url) == null || "".equals(pathCache.get(url))) && urls.contains(url)) {
                        // Saved once per url, before the position check, so a page scrolled away
                        // still fills the cache. When saveBitmap returns null, pathCache is not
                        // updated.
                        String cachePath = saveBitmap(bitmap, cacheDir, fileName());
                        if (cachePath != null && urls.contains(url) && !"".equals(cachePath)) {
                            pathCache.put(url, cachePath);
                        }
                    }
                    if (position == holder.position && urls.contains(url)) {
                        // 只有位置不变时赋值给view，否则释放该图片
                        int w = orWidth;
                        int h = orHeight;
                        // An area under 10 pixels, such as 3 by 3, counts as a failed download.
                        // The bitmap is recycled because it was never set on a view.
                        if (w * h < 10) {
                            // 尺寸太小，视为加载失败，显示重载按钮
                            bitmap.recycle();
                            loadingUrls.remove(url);
                            holder.photoView.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failContainer.setVisibility(View.VISIBLE);
                        } else if (isLongImage) {
                            // 长图直接使用webview显示
                            bitmap.recycle();
                            // The web view loads from the network url rather than the bitmap,
                            // which is why the bitmap is recycled just before.
                            WebViewUtils.loadCartoonPicture(context, holder.webView, url);
                            holder.webView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failContainer.setVisibility(View.GONE);
                            DanmuManager.getInstance().markReady(url);
                        } else {
                            // 正常宽高的图片使用photoview的方式显示
                            holder.photoView.setImageBitmap(bitmap);
                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failContainer.setVisibility(View.GONE);
                            // DanmuManager is told the page is ready only in the two branches that
                            // show it.
                            DanmuManager.getInstance().markReady(url);
                        }
                    } else {
                        // 位置变化则释放
                        bitmap.recycle();
                        // If the holder was rebound or the url cancelled, the bitmap is freed and
                        // the url can be requested again.
                        loadingUrls.remove(url);
                    }

                } else {
                    // With no bitmap, the url is freed, and the fail view appears if the holder
                    // still shows this page.
                    loadingUrls.remove(url);
                    if (position == holder.position) {
                        // 图片加载失败，显示重试按钮
                        holder.photoView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.failContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            protected void a(Response response, HttpException e) {
                // On a request error the url is freed for a retry. The fail view is shown only
                // when the holder and the url are still current.
                loadingUrls.remove(url);
                if (position == holder.position && urls.contains(url)) {
                    // 图片加载失败，显示重试按钮
                    holder.progressBar.setVisibility(View.GONE);
                    holder.photoView.setVisibility(View.GONE);
                    holder.failContainer.setVisibility(View.VISIBLE);
                } else {
                    loadingUrls.remove(url);
                }
            }
        });
    }


    /**
     * 保存图片为JPG
     */
    private String saveBitmap(Bitmap bitmap, String cacheDir, String filename) {
        // Creates cacheDir if it is missing and returns the path written. It returns null for an
        // existing file, a bitmap that is null or at most 50 pixels in area, or any exception
        // while writing.
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File imageFile = new File(file, filename);
        String path = imageFile.getPath();
        // Existing files are never overwritten, so two urls mapped to the same name keep the first
        // image.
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
