/*
 * Downloads a batch of page images on a shared fixed thread pool and caches each one as a JPEG
 * file. Each saved file is recorded as a url-to-path entry in a map the caller supplies. download
 * submits one task per url. Each task claims its url in a shared list, skips urls that are already
 * claimed or saved, fetches the body over HttpURLConnection, decodes it and writes it at quality
 * 80. A failed task releases its claim, unless it failed by exception while no network was
 * connected. cancel flags every submitted task and cancels the futures of the given urls.
 */
package com.evrivex.manga.intlnew.business.module.manga.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PageDownloader {
    private static final Object LOCK = new Object();
    private ExecutorService executor;
    private static PageDownloader instance;
    /**
     * Futures keyed by url. Submitting the same url again replaces the earlier entry, so cancel
     * reaches only the latest future for it.
     */
    private Map<String, Future> futures = new HashMap<String, Future>();
    final int maxHeapMb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
    /**
     * Every task submitted since the last cancel, kept so cancel can set their flags even before
     * they start running.
     */
    private List<DownloadTask> tasks = new ArrayList<DownloadTask>();

    private PageDownloader() {
        initPool();
    }

    public static PageDownloader getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                instance = new PageDownloader();
            }
            return instance;
        } else {
            return instance;
        }
    }

    private void initPool() {
        // Pool size comes from the heap limit: 192 MB gives 3 threads and 512 MB gives 5. Further
        // tasks wait in the executor's queue.
        executor = Executors.newFixedThreadPool(maxHeapMb < 256 ? 3 : 5);
    }

    /**
     * savedPaths and downloadUrls are shared by every task and changed from pool threads. The list
     * position i becomes the fallback file number when fileNames has no entry for the url.
     */
    public void download(List<String> urls, Map<String, String> savedPaths, Context context,
                         String saveDir, List<String> downloadUrls, Map<String, String> fileNames) {
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            String fileName = fileNames.get(url);
            DownloadTask task = new DownloadTask(url, savedPaths, context, saveDir, downloadUrls, i,
                    fileName);
            // DownloadTask extends Thread but is only submitted as a Runnable, so its run executes
            // on a pool thread.
            Future future = executor.submit(task);
            futures.put(urls.get(i), future);
            tasks.add(task);
        }
    }

    /**
     * Does nothing for a null list. Otherwise it flags all recorded tasks whatever their url,
     * cancels only the futures of the listed urls, and then clears both collections.
     */
    public void cancel(List<String> urls) {
        if (urls != null) {
            if (tasks != null) {
                for (DownloadTask task : tasks) {
                    if (task != null) {
                        task.setCancelled(true);
                    }
                }
                tasks.clear();
            }
            for (int i = 0; i < urls.size(); i++) {
                Future future = futures.get(urls.get(i));
                if (future != null) {
                    // Passing true interrupts a task that is already running; the task's own
                    // checks read the cancelled flag set above.
                    future.cancel(true);
                }
            }
            futures.clear();
            System.gc();
        }
    }

    /**
     * One page download. The shared savedPaths map and urls claim list come from the caller, while
     * success and retryable decide whether the claim is released at the end.
     */
    class DownloadTask extends Thread {
        private String url;
        private Map<String, String> savedPaths;
        private Context context;
        private String saveDir;
        private List<String> urls;
        private int index;
        private boolean cancelled = false;
        private boolean success = true;
        private boolean retryable = true;
        private String fileName;

        public DownloadTask(String url, Map<String, String> savedPaths, Context context,
                            String saveDir, List<String> urls, int index, String fileName) {
            super();
            this.url = url;
            this.savedPaths = savedPaths;
            this.context = context;
            this.saveDir = saveDir;
            this.urls = urls;
            this.index = index;
            this.fileName = fileName;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Uses the given name when it is non-empty, otherwise the zero-padded index: index 7 gives
         * 0007.jpg and index 12345 gives 12345.jpg.
         */
        private String getFileName() {
            return fileName == null || "".equals(fileName) ? new DecimalFormat("#0000").format(index)
                    + ".jpg" : fileName;
        }

        @Override
        public void run() {
            if (cancelled)
                return;
            // Adding the url before fetching claims it, so any task or caller that later finds it
            // in the list skips it.
            if (url != null && !"".equals(url) && !isCached(url) && !urls.contains(url)) {
                urls.add(url);
                fetchAndSave(url, getFileName());
            }
        }

        private boolean isCached(String url) {
            String path = savedPaths.get(url);
            return path != null && !"".equals(path);
        }

        private void fetchAndSave(String url, String fileName) {
            // Checked again because cancel may have run, or another task may have saved this url,
            // since run claimed it.
            if (cancelled || isCached(url))
                return;
            byte[] bytes = download(url);
            if (bytes != null) {
                Bitmap bitmap = ImageLoaderHelper.decodeBytes(bytes);
                // Downloading and decoding can be slow, so the flag and cache are checked once
                // more and the bitmap is discarded instead of written.
                if (cancelled || isCached(url)) {
                    bitmap.recycle();
                    return;
                }
                saveBitmap(bitmap, saveDir, fileName, url);
            } else {
                success = false;
            }
            // Releases the claim on failure. For example, a 404 makes download return null,
            // success becomes false and retryable stays true, so the url leaves the list and a
            // later call fetches it again. An exception while offline leaves retryable false, so
            // the url stays claimed.
            if (!success && retryable && !cancelled) {
                urls.remove(url);
            }
        }

        /**
         * Returns the body for a 200 status. Any other status, a short body, cancellation or an
         * exception gives null.
         */
        private byte[] download(String url) {
            if (cancelled)
                return null;
            HttpURLConnection connection = null;
            InputStream is = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                DeviceInfo.applyHeaders(context, connection);
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setRequestMethod("GET");
                if (cancelled)
                    return null;

                connection.connect();

                if (connection.getResponseCode() == 200) {
                    is = connection.getInputStream();
                    int length = connection.getContentLength();
                    // getContentLength returns -1 when the length is unknown, so a response
                    // without Content-Length is rejected along with bodies under 50 bytes.
                    if (length < 50) {
                        success = false;
                        return null;
                    }
                    byte[] bitmapByte = readStream(is, length);
                    return bitmapByte;
                }
                return null;
            } catch (Exception e) {
                // After any failure the task is retryable only while some network is connected.
                retryable = isNetworkAvailable(context);
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads through a 2048-byte buffer and shrinks it to the remaining declared length once
         * less than a full buffer is left. Example: length 5000 reads 2048 and then 2048 more,
         * leaving 904, so the next buffer holds 904 bytes. Returns null on cancellation or
         * IOException.
         */
        private byte[] readStream(InputStream stream, int length) {
            ByteArrayOutputStream bs = null;
            try {
                bs = new ByteArrayOutputStream();
                int count = 0;
                byte[] buffer = new byte[2048];
                while ((count = stream.read(buffer)) != -1) {
                    if (cancelled)
                        return null;
                    bs.write(buffer, 0, count);
                    // 剩余长度不足一个缓冲区时按剩余长度读取
                    if (length - bs.toByteArray().length < 2048) {
                        buffer = new byte[length - bs.toByteArray().length];
                    }
                }
                return bs.toByteArray();
            } catch (IOException e) {
            } finally {
                if (bs != null) {
                    try {
                        bs.close();
                    } catch (IOException e) {
                    }
                }
            }

            return null;
        }

        private void saveBitmap(Bitmap bitmap, String saveDir, String fileName, String url) {
            // saveDir is resolved under the directory given by the application's getStoredValue,
            // and is created with its parents when absent.
            File dir = new File(BaseApplication.getInstance().getStoredValue(), saveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            String path = file.getPath();
            BufferedOutputStream bos = null;
            try {
                if (cancelled) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return;
                }
                bos = new BufferedOutputStream(new FileOutputStream(file));
                if (bitmap != null) {
                    // Bitmaps with under 50 pixels are not written: 5 by 9 is 45 and rejected,
                    // while 5 by 10 is 50 and saved.
                    if (bitmap.getHeight() * bitmap.getWidth() < 50) {
                        success = false;
                        return;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bos.flush();
                    success = true;
                    if (path != null && !"".equals(path)) {
                        // The path becomes visible to isCached in other tasks only after the file
                        // has been flushed.
                        savedPaths.put(url, path);
                    }
                } else {
                    success = false;
                }
            } catch (Exception e) {
                success = false;
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every exit from the try, so the decoded pixels are released whether or
                // not the write succeeded.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        /**
         * True when any network listed by getAllNetworkInfo is CONNECTED; false when none is or
         * the service is absent.
         */
        public boolean isNetworkAvailable(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            } else {
                NetworkInfo[] info = cm.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
            return false;
        }
    }
}
