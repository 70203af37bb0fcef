/*
 * Shows a page image that is already saved on disk, using the file path stored in pathCache for
 * the url. The image bounds are read first through ImageLoaderHelper: failed images and images
 * taller than 2048 pixels are handled there, and long ones go to the holder's web view. Everything
 * else is handed to Universal Image Loader. Its callback repeats the same checks on the decoded
 * bitmap and records the view height in heightCache. Callback results reach the views only while
 * holder.position still equals the position given at construction.
 */
package com.evrivex.manga.intlnew.business.module.manga.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evrivex.manga.intlnew.business.module.manga.activity.adapter.CartoonContentAdapter.ItemHolder;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import java.util.Map;

import uk.co.senab.photoview.PhotoView;

/**
 * 给图片控件赋值
 * <p/>
 */
public class PageImageBinder {
    private ItemHolder holder;
    private Context context;
    /**
     * Position this binder was created for. The loader callbacks compare it with holder.position
     * to skip a holder that was reused for another page.
     */
    private int position;
    private Map<String, Integer> heightCache;
    private Map<String, String> pathCache;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared by every binder. It uses no memory or disk cache, so each bind reads the file again,
     * and it decodes with RGB_565 and a fade-in of 0 ms.
     */
    private static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(false)
            .cacheOnDisk(false)
            .cacheInMemory(false)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(0))
            .build();

    public PageImageBinder(Context context, ItemHolder holder, int position, boolean largeImageMode, Map<String, Integer> heightMap, Map<String, String> pathMap) {
        this.context = context;
        this.holder = holder;
        this.position = position;
        heightCache = heightMap;
        pathCache = pathMap;
    }

    public void bind(final String url) {
        String path = pathCache.get(url);
        if ("".equals(path)) {
            // An empty path returns with the views untouched.
            return;
        }
        try {
            // Any exception thrown while reading the bounds or setting up the web view is
            // swallowed, and the code falls through to the image loader below.
            BitmapFactory.Options opts = ImageLoaderHelper.decodeBounds(path);
            int h = opts.outHeight;
            int w = opts.outWidth;
            // An area under 10, or exactly 200 by 200, shows the fail view. This check runs
            // without comparing holder.position.
            if (w * h < 10 || (w == 200 && h == 200)) {
                // 尺寸太小或者为预置的失败图，视为加载失败，显示重载按钮
                holder.imageView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.failView.setVisibility(View.VISIBLE);
                return;
            }
            // 长图
            if (h > 2048) {
                // Only the height is tested here: 1000 by 2049 goes to the web view, while 3000 by
                // 1000 goes on to the image loader.
                int height = ImageLoaderHelper.calculateHeight(context, w, h);
                holder.contentView.getLayoutParams().height = height;
                // The web view gets the file url built from the cached path and is sized to the
                // computed height.
                WebViewUtils.loadCartoonPicture(context, holder.contentView, "file:///" + path);
                holder.contentView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.failView.setVisibility(View.GONE);
                DanmuManager.getInstance().markReady(url);
                return;
            }
        } catch (Exception e) {
            // do nothing!
        }

        String finalUrl = "file:///" + path;
        // Normal images, and any bind whose bounds check threw, are decoded by the image loader
        // into holder.imageView.
        imageLoader.displayImage(finalUrl, holder.imageView, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load shows the fail view only if the holder still has this position.
                if (position == holder.position) {
                    // 图片加载失败，显示重试按钮
                    holder.imageView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.failView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap resultBitmap) {
                if (position == holder.position) {
                    int width = resultBitmap.getWidth();
                    int height = resultBitmap.getHeight();
                    int viewHeight = ImageLoaderHelper.calculateHeight(context, width, height);
                    // The height is cached before the failure check, so even a rejected image gets
                    // an entry.
                    heightCache.put(url, viewHeight);
                    if (width * height < 10 || (width == 200 && height == 200)) {
                        // 尺寸太小或者为预置的失败图，视为加载失败，显示重载按钮
                        holder.imageView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.failView.setVisibility(View.VISIBLE);
                    } else {
                        if (height > 2048) {
                            ((PhotoView) view).setImageBitmap(null);
                            // The view is cleared before the bitmap is recycled so it does not
                            // keep drawing a recycled bitmap. The same file url then goes to the
                            // web view.
                            resultBitmap.recycle();
                            holder.contentView.getLayoutParams().height = viewHeight;

                            // 长图
                            WebViewUtils.loadCartoonPicture(context, holder.contentView, finalUrl);
                            holder.contentView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.GONE);
                            DanmuManager.getInstance().markReady(url);
                        } else {
                            // 普通图
                            view.getLayoutParams().height = viewHeight;
                            view.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.GONE);
                            DanmuManager.getInstance().markReady(url);
                        }
                    }
                }
            }
        });
    }
}
