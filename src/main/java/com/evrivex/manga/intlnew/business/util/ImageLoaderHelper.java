/*
 * Wraps the Universal Image Loader singleton and adds static bitmap and file helpers. The display
 * overloads fill in placeholder drawables and turn server-relative URLs into absolute ones by
 * prefixing a fixed base host. Each then builds DisplayImageOptions (disk and memory cache,
 * RGB_565, a 300 ms fade) and calls displayImage. The static helpers decode with RGB_565, write
 * JPEG at quality 80, check image bounds, and scale heights to the screen width.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evrivex.manga.intlnew.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoaderHelper {
    private static ImageLoaderHelper instance;

    /**
     * The instance is created lazily on first call, with no locking.
     */
    public static ImageLoaderHelper getInstance() {
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }
        return instance;
    }

    /**
     * Taken when the helper is built. Universal Image Loader throws on display calls if it has not
     * been initialized with a configuration first.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * EXACTLY_STRETCHED scales the image to the target view size and may enlarge it. RGB_565 uses
     * two bytes per pixel and drops alpha. The empty-URI image is always ic_empty, whatever is
     * passed in.
     */
    public DisplayImageOptions buildOptions(int loadingResId, int failResId) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(failResId)
            .showImageOnLoading(loadingResId)
            .resetViewBeforeLoading(false)  // default
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();
        return options;
    }

    /**
     * Same as buildOptions except for EXACTLY, which only scales down and never enlarges beyond
     * the decoded size.
     */
    public DisplayImageOptions buildExactOptions(int loadingResId, int failResId) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(failResId)
            .showImageOnLoading(loadingResId)
            .resetViewBeforeLoading(false)//默认
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();
        return options;
    }

    public void display(String url, ImageView imageView) {
        display(url, imageView, false);
    }

    public void display(String url, ImageView imageView, boolean isBook) {
        // The false branch goes through the three-argument overload, which also sets
        // ic_img_loading_book as the fail image. Both branches therefore pass the same drawable
        // pair.
        if (isBook) {
            display(url, imageView,
                R.drawable.ic_img_loading_book,
                R.drawable.ic_img_loading_book);
        } else {
            display(url, imageView, R.drawable.ic_img_loading_book);
        }
    }

    public void display(String url, ImageView imageView, int loadingResId) {
        display(url, imageView, loadingResId, R.drawable.ic_img_loading_book);
    }

    public void display(String url, ImageView imageView, int loadingResId, int failResId) {
        // A null or empty URL returns before the loader is called, so the view keeps whatever it
        // already showed.
        if (!TextUtils.isEmpty(url)) {
            // "https" URLs also start with "http" and are left alone. Anything else is treated as
            // server-relative: "/cover/1.jpg" becomes base host + "/cover/1.jpg". A path without a
            // leading slash is joined directly to the host.
            if (!url.startsWith("http") && !url.startsWith("file")) {
                url = "http://b.comics.example" + url;
            }

            imageLoader.displayImage(url, imageView, buildOptions(loadingResId, failResId));
        }
    }

    /**
     * Same URL handling as the four-argument overload, but with EXACTLY scaling and a listener for
     * load events.
     */
    public void display(String url, ImageView imageView, int loadingResId, int failResId, ImageLoadingListener listener) {
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http") && !url.startsWith("file")) {
                url = "http://b.comics.example" + url;
            }

            imageLoader.displayImage(url, imageView, buildExactOptions(loadingResId, failResId), listener);
        }
    }

    /**
     * Unlike display, no host prefix is added, so a relative path reaches the loader unchanged.
     */
    public void displayRaw(String url, ImageView imageView, int loadingResId, int failResId) {
        if (!TextUtils.isEmpty(url)) {

            imageLoader.displayImage(url, imageView, buildOptions(loadingResId, failResId));
        }
    }

    /**
     * A single drawable serves as the empty, failed and loading image. The URL is not checked, so
     * a null or empty one shows the fallback through showImageForEmptyUri.
     */
    public void displayWithFallback(String url, ImageView imageView, int fallbackResId) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(fallbackResId)
            .showImageOnFail(fallbackResId)
            .showImageOnLoading(fallbackResId)
            .resetViewBeforeLoading(false)  // default
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();

        imageLoader.displayImage(url, imageView, options);
    }

    /**
     * Reads the bundled asset, decodes it, and writes it back out as a JPEG at
     * downLoadPath/pictureName. If the asset is missing, nothing is written. A decode that returns
     * null is skipped.
     */
    public static void saveFallbackPicture(Context context, String pictureName, String downLoadPath) {
        AssetManager assetManager = context.getResources().getAssets();
        Bitmap bitmap;
        byte[] bt;
        try {
            InputStream in = assetManager.open("picture_load_fail.png");
            bt = readBytes(in);
            if (bt != null) {
                bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);//解压缩图片
                if (bitmap != null) {
                    saveBitmap(bitmap, downLoadPath, pictureName);
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * 从流里读取byte
     */
    public static byte[] readBytes(InputStream in) {
        // Reads until end of stream. If an IOException occurs, it returns the bytes read so far.
        // The input stream is not closed here.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[2 * 1024];
        int len = 0;
        try {
            while ((len = in.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outStream.toByteArray();
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
            }
        }
        return data;
    }

    /**
     * 写图片文件
     */
    public static void saveBitmap(Bitmap bitmap, String downLoadPath, String pictureName) {
        // Creates the target directory if needed. The output is always JPEG at quality 80,
        // whatever extension pictureName has.
        File file = new File(downLoadPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        BufferedOutputStream bos = null;
        try {
            file = new File(file, pictureName);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // The boolean result of compress is not checked, and an IOException leaves a partial
            // file with no report.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } catch (IOException ex) {
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int calculateHeight(Context context, int width, int height) {
        if (width != 0 && height != 0) {
            // Keeps the aspect ratio at full screen width. Integer division truncates and the +1
            // covers the lost fraction. Example: on a 1080 px screen, a 600x900 image gives
            // 1080*900/600 = 1620, then 1621. A zero width or height returns 0.
            return getScreenWidth(context) * height / width + 1;

        }
        return 0;
    }

    /**
     * 判断图片是否是正常的图片，如果有一定的错误返回false
     *
     * @return false错误 true 正常
     */
    public static boolean isValidImage(String path) {
        // Reads the header bounds only. It rejects a zero dimension, an area under 10 px (3x3=9
        // fails, 2x5=10 passes), and any height over 2048, whatever the width (800x2049 fails).
        try {
            BitmapFactory.Options options = decodeBounds(path);
            int height = options.outHeight;
            int width = options.outWidth;
            if (height == 0 || width == 0) {
                return false;
            }

            if (width * height < 10) {
                return false;
            }

            if (height > 2048) {
                return false;
            }

            return true;
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * 只解析bounds
     */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag, decodeFile allocates no pixels and returns null; only outWidth and
        // outHeight are filled in.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static Bitmap decodeBytes(byte[] data) {
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        opt2.inPreferredConfig = Bitmap.Config.RGB_565;
        // BitmapFactory returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length, opt2);
    }

    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        opt2.inPreferredConfig = Bitmap.Config.RGB_565;

        return BitmapFactory.decodeFile(path, opt2);
    }

    public static boolean isLargeImage(int width, int height) {
        // The threshold is 2*1024*1024 = 2,097,152 pixels and is strict. For example, 1448x1448 =
        // 2,096,704 is not large, while 1500x1400 = 2,100,000 is.
        return width * height > 2 * 1024 * 1024;
    }

    /**
     * 写图片文件
     */
    public static String saveBitmapToFile(Bitmap bitmap, File file) {
        // Returns the absolute path only after a successful write and flush, and null otherwise.
        // Unlike saveBitmap, it does not create the parent directory.
        String savedFilePath = null;

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();

            savedFilePath = file.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }

        return savedFilePath;
    }

    public void displayStaggered(String url, ImageView imageView, ImageLoadingListener listener) {
        // Stricter than display. An empty URL or one that is not "http"/"file" is dropped rather
        // than prefixed with the host, so the view is left as it was.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!url.startsWith("http") && !url.startsWith("file")) {
            return;
        }

        imageLoader.displayImage(url, imageView, staggeredOptions, listener);
    }

    /**
     * Static options shared by every staggered load. Resetting the view clears a reused ImageView
     * before the new image arrives. No memory cache means each redisplay decodes again from the
     * disk cache. No placeholder drawables are set.
     */
    private static DisplayImageOptions staggeredOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheOnDisk(true)
        .cacheInMemory(false)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new SimpleBitmapDisplayer())
        .build();


    /**
     * In Universal Image Loader, pause holds back new load tasks until resume is called, while
     * tasks already running carry on. Each pause needs a matching resumeLoading.
     */
    public void pauseLoading() {
        imageLoader.pause();
    }

    public void resumeLoading() {
        imageLoader.resume();
    }


}
