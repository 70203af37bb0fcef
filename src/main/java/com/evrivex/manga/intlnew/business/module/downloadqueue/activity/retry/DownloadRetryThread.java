/*
 * Runs on its own thread and works through the chapter list one chapter at a time. For each
 * chapter, tryDownload either hands the chapter to DownloadManager when its content is cached, or
 * asks DownloadInfoStore to fetch the content again when a failure record exists. The flag field
 * carries that outcome back to run. The fetch is asynchronous, so its result only shows up on a
 * later poll, when the saved content file is read.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.activity.retry;

import android.content.Context;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.manager.DownloadManager;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;

import java.util.List;

/**
 * Waits up to two minutes per chapter for its content list; chapters that
 * never get one are marked with status 2.
 */
public class DownloadRetryThread extends Thread {

    public List<AddedToDownloadTO> downloads;
    private Context context;
    private DownloadChapterDao chapterDao;
    /**
     * Holds the result of the latest tryDownload call and is true once the chapter was handed to
     * DownloadManager. Every call overwrites it, so a success on one chapter never carries over to
     * the next.
     */
    private boolean flag = false;

    public DownloadRetryThread(List<AddedToDownloadTO> downlaods,
                               Context context, DownloadChapterDao chapterDao) {
        this.downloads = downlaods;
        this.context = context;
        this.chapterDao = chapterDao;
    }

    @Override
    public void run() {
        for (int i = 0; i < downloads.size(); i++) {
            long start = System.currentTimeMillis();
            AddedToDownloadTO to = downloads.get(i);
            tryDownload(to);
            // Polls every 500 ms until content is found or 120000 ms have passed since this
            // chapter began, which allows at most about 240 retries per chapter.
            while (!flag
                    && (System.currentTimeMillis() - start < 2 * 60 * 1000)) {
                try {
                    // An interrupt is swallowed here, so it only cuts one pause short and does not
                    // stop the thread.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                tryDownload(to);
            }
            if (!flag) {
                chapterDao.updateStatus(to.getId(), "2");
            }

        }
    }

    public void tryDownload(AddedToDownloadTO to) {
        List<String> MangaContent = DownloadInfoStore.loadContent(
                to.getResource(), to.getBookName(), to.getChapterID(),
                to.getRootDir());
        // An empty list is treated the same as a missing content file.
        if (MangaContent != null && MangaContent.size() > 0) {
            to.setMangaContent(MangaContent);
            DownloadManager.getInstance().startDownload(context, chapterDao,
                    to);
            flag = true;
        } else {
            // A refetch starts only when a _failed record exists. fetchContent deletes that record
            // first, so later polls just wait for the request in flight until it fails again.
            flag = false;
            AddedToDownloadTO task = DownloadInfoStore.loadFailedTask(
                    to.getResource(), to.getBookName(), to.getChapterID(),
                    to.getRootDir());
            if (task != null) {
                DownloadInfoStore.fetchContent(LiteHttpClient.a(context),
                        new HttpAsyncExcutor(), to);
            }
        }
    }
}
