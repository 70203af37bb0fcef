/*
 * Keeps per-chapter download state as Java-serialized files under
 * EvriVex/download/<site>/<book>/downloadInfo on the resolved root, and starts the download queue.
 * startQueue picks chapters from the DAO according to the action, sorts them, fetches the content
 * list of any chapter without a cached one, then hands the whole list to DownloadRetryThread.
 * fetchContent writes either the content list as <chapter>.txt or the failed task as
 * <chapter>_failed.txt, and loadContent and loadFailedTask read them back for the retry thread.
 * Every path is tried with the raw book name first and then the sanitized one, and I/O errors give
 * null or skip the write silently.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.storage;

import android.content.Context;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.retry.DownloadRetryThread;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;
import com.evrivex.manga.intlnew.business.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadInfoStore {
    /**
     * Reset database status 0, 1 and 2 to 0, and find the chapters with
     * status 1, 2 or 0
     */
    public static List<AddedToDownloadTO> resetAndLoadAll(
            DownloadChapterDao chapterDao, List<AddedToDownloadTO> result) {
        // Bind order matches the placeholders: first the new status 0, then the three statuses 0,
        // 1 and 2 being reset.
        String[] vars = new String[]{"0", "0", "1", "2"};
        chapterDao
                .execSql(
                        "update DownloadChapter set status=? where status=? or status=? or status=?",
                        vars);
        List<AddedToDownloadTO> list = chapterDao
                .findActiveChapters("1", "2", "0");
        return list;
    }

    /**
     * Find the chapters of a book with status 0
     */
    public static List<AddedToDownloadTO> loadPendingForBook(
            DownloadChapterDao chapterDao, List<AddedToDownloadTO> result,
            String bookId, String type) {
        List<AddedToDownloadTO> list = chapterDao.findChaptersByStatus(bookId,
                "0", type);
        return list;
    }

    /**
     * Find the chapters with status 1
     */
    public static List<AddedToDownloadTO> loadWaiting(
            DownloadChapterDao chapterDao, List<AddedToDownloadTO> result) {
        List<AddedToDownloadTO> list = chapterDao.findChaptersByStatusAndType(
                "1", "0");
        return list;
    }

    public static void startQueue(final Context context, String book,
                                  String action, MangaDatabase database, String type) {
        final LiteHttpClient client = LiteHttpClient.a(context);
        final HttpAsyncExcutor excutor = new HttpAsyncExcutor();
        List<AddedToDownloadTO> result = null;
        DownloadChapterDao chapterDao = new DownloadChapterDao(database);
        // The action string picks the chapter set: first_check_in resets and loads all active
        // chapters, first_download loads one book's pending chapters, and net_work_from loads
        // status 1 chapters.
        if ("first_check_in".equals(action)) {
            result = resetAndLoadAll(chapterDao, null);
        } else if ("first_download".equals(action)) {
            result = loadPendingForBook(chapterDao, null, book, type);
        } else if ("net_work_from".equals(action)) {
            result = loadWaiting(chapterDao, null);
        }
        try {
            // Orders by book id followed by chapter number, joined as text and compared
            // numerically when both parse. Example: book 12 chapter 3 gives 123 and chapter 10
            // gives 1210, so chapter 3 comes first. A non-numeric key falls back to string
            // comparison, and any exception from sorting is swallowed so the list keeps whatever
            // order it then has.
            Collections.sort(result,
                    new Comparator<AddedToDownloadTO>() {
                        @Override
                        public int compare(AddedToDownloadTO l,
                                           AddedToDownloadTO r) {
                            String s1 = l.getBookID() + l.getChapterNumber();
                            String s2 = r.getBookID() + r.getChapterNumber();
                            try {
                                return Double.valueOf(Double.parseDouble(s1))
                                        .compareTo(Double.parseDouble(s2));
                            } catch (Exception e) {
                                return s1.compareTo(s2);
                            }
                        }
                    });
        } catch (Exception e) {
        }
        for (int i = 0; i < result.size(); i++) {
            final AddedToDownloadTO to = result.get(i);
            // Chapters in status 2 are not fetched here but still go to the retry thread, which
            // refetches them only if a failure record exists.
            if (!to.getStatus().equals("2")) {
                List<String> MangaContent = loadContent(to.getResource(),
                        to.getBookName(), to.getChapterID(), to.getRootDir());
                if (MangaContent == null || MangaContent.size() <= 0) {
                    fetchContent(client, excutor, to);
                }
            }
        }
        // One retry thread is started per startQueue call, and it polls the files written by the
        // fetches started above.
        new DownloadRetryThread(result, context, chapterDao).start();
    }

    public static void fetchContent(final LiteHttpClient client,
                                    final HttpAsyncExcutor excutor, AddedToDownloadTO task) {
        final AddedToDownloadTO task1 = task;
        final String rootDir = task.getRootDir();
        // Failure records are stored under the chapter id plus _failed, apart from the content
        // file.
        final String newId = task1.getChapterID() + "_failed";
        // Clearing the old failure record first means the retry thread will not refetch again
        // unless this request also fails.
        DownloadInfoStore.deleteInfo(task1.getResource(), task1.getBookName(),
                newId, rootDir);
        excutor.a(client, new Request(task1.getDownloadUrl()),
                new HttpModelHandler<JsonTO>() {
                    @Override
                    protected void onSuccess(JsonTO t, Response res) {
                        // Sets the content on the task and saves it as the content file that
                        // loadContent and the retry thread read.
                        task1.setMangaContent(t.getMangaContent());
                        DownloadInfoStore.saveInfo(task1.getResource(),
                                task1.getBookName(), task1.getChapterID(),
                                t.getMangaContent(), rootDir);
                    }

                    @Override
                    protected void onFailure(HttpException e, Response res) {
                        // Stores the whole task so loadFailedTask can return it later, and leaves
                        // the content file absent.
                        DownloadInfoStore.saveInfo(task1.getResource(),
                                task1.getBookName(), newId, task1, rootDir);
                    }
                });
    }

    public static void saveInfo(String sourceSite, String bookname,
                                String bookChapter, Object allContent, String rootDir) {
        boolean result = true;
        String root = ChapterContentLoader.resolveRootDir(rootDir);
        String dir = "EvriVex/download/" + sourceSite + "/" + bookname
                + "/downloadInfo";
        File file = new File(root, dir);
        if (!file.exists()) {
            result = file.mkdirs();
        } else {
            result = true;
        }
        // If the directory under the raw book name cannot be created, the sanitized name is tried.
        // readSerialized checks both names in the same order.
        if (!result) {
            dir = "EvriVex/download/" + sourceSite + "/"
                    + FileUtils.sanitizeFileName(bookname)
                    + "/downloadInfo";
            file = new File(root, dir);
            if (!file.exists()) {
                result = file.mkdirs();
            } else {
                result = true;
            }
        }
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        // Nothing is written when neither directory can be created. Write errors are ignored,
        // which can leave a missing or partial file.
        if (result) {
            File fileCache = new File(file, bookChapter + ".txt");
            try {
                fos = new FileOutputStream(fileCache);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(allContent);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                // The object stream is closed before the file stream it wraps.
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public static AddedToDownloadTO loadFailedTask(String sourceSite,
                                                   String bookname, String bookChapter, String rootDir) {
        // Returns null when no failure was recorded, which tryDownload takes to mean there is
        // nothing to retry.
        return (AddedToDownloadTO) readSerialized(sourceSite, bookname,
                bookChapter + "_failed",rootDir);
    }

    public static List<String> loadContent(String sourceSite, String bookname,
                                           String bookChapter, String rootDir) {
        Object obj = readSerialized(sourceSite, bookname, bookChapter,rootDir);
        // Returns null when the file is missing or unreadable. tryDownload and startQueue treat
        // null and an empty list alike.
        return (ArrayList<String>) obj;
    }

    public static Object readSerialized(String sourceSite, String bookname,
                                        String bookChapter, String rootDir) {
        String root = ChapterContentLoader.resolveRootDir(rootDir);
        String path = root + "//EvriVex/download/" + sourceSite + "/"
                + bookname + "/downloadInfo/" + bookChapter + ".txt";
        File fileCache = new File(path);
        // Falls back to the sanitized book name, matching the directory saveInfo uses when the raw
        // name fails.
        if (!fileCache.exists()) {
            path = root + "//EvriVex/download/" + sourceSite + "/"
                    + FileUtils.sanitizeFileName(bookname) + "/downloadInfo/" + bookChapter + ".txt";
            fileCache = new File(path);
            if (!fileCache.exists()) {
                return null;
            }

        }
        FileInputStream fi = null;
        ObjectInputStream ois = null;
        Object newObj = null;
        try {
            fi = new FileInputStream(fileCache);
            ois = new ObjectInputStream(fi);
            // Any read or class error leaves newObj null, so callers cannot tell a corrupt file
            // from a missing one.
            newObj = ois.readObject();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                }
            }
        }
        return newObj;
    }

    public static void deleteInfo(String sourceSite, String bookname,
                                  String bookChapter, String rootDir) {
        String root = ChapterContentLoader.resolveRootDir(rootDir);
        // Deletes the file under both the raw and the sanitized book name, since saveInfo may have
        // written under either.
        String path = root + "//EvriVex/download/" + sourceSite + "/"
                + bookname + "/downloadInfo/" + bookChapter + ".txt";
        File fileCache = new File(path);
        if (fileCache.exists()) {
            fileCache.delete();
        }
        path = root + "//EvriVex/download/" + sourceSite + "/"
                + FileUtils.sanitizeFileName(bookname) + "/downloadInfo/" + bookChapter + ".txt";
        fileCache = new File(path);
        if (fileCache.exists()) {
            fileCache.delete();
        }
    }

}
