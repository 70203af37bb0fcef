package com.evrivex.manga.intlnew.business.module.manga.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * 延迟加载：最后一个任务加入超过1秒后才执行，并限制并发数量
 * <p/>
 */
public class LoadScheduler implements LargeImageListener {

    /**
     * Read by the watchdog thread and written from the loader callbacks; set to 1 in large-image
     * mode and 3 otherwise.
     */
    private int concurrencyLimit = 3; // 正常的并发限制

    List<CallbackPageLoader> tasks = new ArrayList<>();

    List<Long> timestamps = new ArrayList<>();

    /**
     * paused true means no watchdog runs; start() starts one and stop() makes it exit.
     */
    private boolean paused = true;

    public void stop() {
        this.paused = true;
    }

    public void start() {
        this.paused = false;
        // Each call starts a new thread; calling it twice runs two watchdogs on the same
        // lists.
        LimitWatchdog watchdog = new LimitWatchdog();
        new Thread(watchdog).start();
    }

    public synchronized void enqueue(CallbackPageLoader task) {
        tasks.add(task);
        timestamps.add(System.currentTimeMillis());
    }


    final class LimitWatchdog implements Runnable {
        @Override
        public void run() {
            while (!paused) {
                int size = tasks.size();
                if (size <= 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // Only the newest task's time matters: a batch runs once no task has been added
                // for over a second.
                int index = size - 1;
                long ms = 0;
                try {
                    synchronized (LoadScheduler.this) {
                    // Re-read under the lock: a task enqueued after the size check above is then
                    // the one timed and loaded first, instead of being cleared unseen.
                    index = tasks.size() - 1;
                    ms = timestamps.get(index);
                    long diff = System.currentTimeMillis() - ms;
                    if (diff > 1000) {
                        // 加载并行并限制最大数量
                        if (paused) {
                            return;
                        }
                        int count = 0;
                        // Runs from newest to oldest, so the most recently requested pages load
                        // first; loaders that decline do not count.
                        while (index >= 0) {
                            CallbackPageLoader loader = tasks.get(index);
                            boolean loaded = loader.load();
                            if (loaded) {
                                count += 1;
                            }
                            index -= 1;
                            if (count >= concurrencyLimit) {
                                break;
                            }
                        }
                        // Tasks beyond the limit are dropped, not kept for the next batch.
                        tasks.clear(); // 重置
                        timestamps.clear();
                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error, such as the lists changing under the loop, ends the watchdog
                    // until start() is called again.
                    return;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public void setLargeImageMode(boolean largeImageMode) {
        if (largeImageMode) {
            concurrencyLimit = 1;
        } else {
            concurrencyLimit = 3;
        }
    }

}
