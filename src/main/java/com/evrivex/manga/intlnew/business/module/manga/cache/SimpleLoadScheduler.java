package com.evrivex.manga.intlnew.business.module.manga.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * 延迟加载：最后一个任务加入超过1秒后才执行
 * <p/>
 */
public class SimpleLoadScheduler {

    List<SimplePageLoader> tasks = new ArrayList<>();

    List<Long> timestamps = new ArrayList<>();

    private boolean paused = true;

    public void stop() {
        this.paused = true;
    }

    public void start() {
        this.paused = false;
        // Each call starts another thread; stop() ends them through the shared flag.
        CancelWatchdog watchdog = new CancelWatchdog();
        new Thread(watchdog).start();
    }

    public synchronized void enqueue(SimplePageLoader task) {
        tasks.add(task);
        timestamps.add(System.currentTimeMillis());
    }

    class CancelWatchdog implements Runnable {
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
                int index = size - 1;
                long ms = 0;
                try {
                    synchronized (SimpleLoadScheduler.this) {
                    // Re-read under the lock: a task enqueued after the size check above is then
                    // the one timed and loaded first, instead of being cleared unseen.
                    index = tasks.size() - 1;
                    ms = timestamps.get(index);
                    long diff = System.currentTimeMillis() - ms;
                    // Waits until the last enqueue is over one second old, so fast scrolling only
                    // loads where the user stops.
                    if (diff > 1000) {
                        // 依次执行所有待加载任务
                        if (paused) {
                            return;
                        }
                        // Every queued loader is started with no concurrency limit, newest first;
                        // loaders skip stale positions themselves.
                        while (index >= 0) {
                            SimplePageLoader loader = tasks.get(index);
                            loader.load();
                            index -= 1;
                        }
                        tasks.clear(); // 重置
                        timestamps.clear();
                    }
                    }
                } catch (Exception e) {
                    // An error ends the watchdog silently; queued tasks remain until the next
                    // start() starts a new one.
                    return;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
