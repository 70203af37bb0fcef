/*
 * Stores Java-serialized objects as files under the default storage path, at
 * "ComicReader/download/bookinfo/<bookId>/<id>.txt", and reads them back. It also tracks whether
 * the current version name has passed a publish check. isPublishPass answers at once from memory
 * or SharedPreferences and, when needed, queues checkPublishStatus on a single background thread.
 * That check later updates the static publishPass, and a pass is saved under the version name.
 * requestFailed and useAlternateHost are static state shared between those calls.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookInfoStore {
    /**
     * Set true on a non-200 response or any exception in the request, and false once a response
     * body has been read and checked.
     */
    public static boolean requestFailed;
    /**
     * Toggled on every failed request, so successive retries alternate between the two hosts.
     */
    public static boolean useAlternateHost;

    public static void saveBookInfo(JsonTO jsonTO, String bookId) {
        // The same relative layout is rebuilt in readBookInfo and deleteBookInfo, so all three
        // must change together.
        String bookDir = "ComicReader/download/bookinfo/" + bookId + "/";
        String downLoadPath = BaseApplication.getInstance().getDefaultStoragePath();
        File parent = new File(downLoadPath, bookDir);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // The file name comes from jsonTO.getId(), not from a parameter. readBookInfo finds it
        // only when it is given that same id.
        File file = new File(parent, jsonTO.getId() + ".txt");
        saveBookInfoFile(jsonTO, file);
    }

    /**
     * The FileOutputStream truncates the file before serialization starts. If writeObject then
     * throws, for example on a non-Serializable object, the file can be left empty or partial, and
     * the exception is dropped with no report to the caller.
     */
    public static void saveBookInfoFile(Object jsonTO, File file) {
        ObjectOutputStream oos = null;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            oos = new ObjectOutputStream(fout);
            oos.writeObject(jsonTO);
        } catch (Exception e) {
        } finally {
            // Closing the object stream first flushes its buffered data into fout. fout is then
            // closed again on its own in case the wrapper was never created.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                }
            }

            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Same write sequence as saveBookInfoFile, except that failures print a stack trace.
     */
    public static void writeObject(Object obj, File file) {
        OutputStream ops = null;
        ObjectOutputStream oos = null;

        try {
            ops = new FileOutputStream(file);
            oos = new ObjectOutputStream(ops);
            oos.writeObject(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
            if (ops != null) {
                try {
                    ops.close();
                } catch (IOException e) {
                }
            }
        }

    }

    public static Object readBookInfo(String id, String bookId) {
        // The doubled slash is collapsed by java.io.File path normalization, so this resolves to
        // the file saveBookInfo wrote.
        String path = BaseApplication.getInstance().getDefaultStoragePath() + "//ComicReader/download/bookinfo/"
            + bookId + "/" + id + ".txt";

        File file = new File(path);
        Object obj = readObject(file);
        return obj;
    }

    /**
     * Returns null when the file is missing or cannot be opened or deserialized, so callers cannot
     * tell these cases apart. A non-null result still has to be cast by the caller.
     */
    public static Object readObject(File file) {
        Object obj = null;
        if (file.exists()) {
            ObjectInputStream ois = null;
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file.getAbsolutePath());
                ois = new ObjectInputStream(fin);
                obj = ois.readObject();
            } catch (FileNotFoundException ex) {

            } catch (IOException ex) {

            } catch (ClassNotFoundException ex) {

            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex) {
                    }
                }
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return obj;
    }

    public static void deleteBookInfo(String id, String bookId) {
        String path = BaseApplication.getInstance().getDefaultStoragePath() + "//ComicReader/download/bookinfo/"
            + bookId + "/" + id + ".txt";
        FileUtils.delete(path);
    }

    /***
     * 检测 app的 publish是否通过
     */
    private static SharedPreferences prefs;
    /**
     * The preferences file is named by publishPassKey. Its keys are version names, and its values
     * become true once that version has passed.
     */
    private static SharedPreferences.Editor prefsEditor;
    private static String publishPassKey = "isPublishPass";

    /**
     * Makes a blocking network call, so it is run from the executor in isPublishPass. The outer
     * try keeps any failure from leaving this method.
     */
    public static void checkPublishStatus(Context context, String versionName) {
        try {
            if (prefs == null) {
                prefs = context.getSharedPreferences(publishPassKey, context.MODE_PRIVATE);
            }
            // A version already recorded as passed never contacts the server again.
            boolean isPass = prefs.getBoolean(versionName, false);
            if (isPass) {
                return;
            }

            String urlStr = "http://b.comics.example/mangaapi/android/apppublish/getAppStatus/1?versionNo=" + versionName;
            if (useAlternateHost) {
                urlStr = urlStr.replace("http://b.comics.example", "http://m.comics.example");
            }

            HttpURLConnection conn = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                conn.connect();
                // On any non-200 status, publishPass keeps its value, and the next check uses the
                // other host.
                if (conn.getResponseCode() != 200) {
                    requestFailed = true;
                    useAlternateHost = !useAlternateHost;
                    return;
                }
                inputStream = conn.getInputStream();
                String resultData = readStream(inputStream);
                // A plain substring test on the raw body, not JSON parsing. For example,
                // {"status":"Y"} passes, while "status": "Y" with a space after the colon does
                // not.
                if (resultData.contains("\"status\":\"Y\"")) {
                    // Only a pass is persisted, so a stored true is never reset to false by this
                    // code.
                    publishPass = true;
                    prefsEditor = prefs.edit();
                    prefsEditor.putBoolean(versionName, publishPass);
                    prefsEditor.commit();
                } else {
                    publishPass = false;
                }

                requestFailed = false;

            } catch (Exception e) {
                requestFailed = true;
                useAlternateHost = !useAlternateHost;
                return;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A null value means no check has started in this process. isPublishPass uses that to decide
     * whether to load preferences and schedule a network check.
     */
    public static Boolean publishPass = null;
    /**
     * One worker thread, so queued checks run one at a time and in order.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Returns the best answer available now. Offline, it returns the stored value. Online, on the
     * first call or when forced, a stored pass returns true at once; otherwise it returns false
     * and queues a server check. Later unforced calls return the in-memory value, which that check
     * may have changed. Example: on the first online call for a new version it returns false, and
     * if the server answers "Y", the next call returns true.
     */
    public static boolean isPublishPass(final Context context, boolean force) {
        try {
            final String versionName = BaseApplication.getVersionName();
            prefs = context.getSharedPreferences(publishPassKey, context.MODE_PRIVATE);

            // 查配置
            if (!NetworkChecker.isNetworkAvailable(context)) {
                publishPass = prefs.getBoolean(versionName, false);
                return publishPass;
            }

            if (publishPass == null || force) {
                publishPass = prefs.getBoolean(versionName, false);
                if(publishPass) {
                    return true;
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        checkPublishStatus(context, versionName);
                    }
                });
            }
        } catch (Exception ex) {
        }

        return publishPass;
    }

    /**
     * Reads the stream to its end in 2 KB chunks and decodes the whole result as UTF-8. Only the
     * byte buffer is closed; closing inputStream is left to the caller.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[2048];
            int len = 0;
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
        } finally {
            byteArrayOutputStream.close();
        }
    }
}
