/*
 * Runs download tasks on a fixed pool of six threads and keeps each task's Future under a
 * caller-chosen flag, so a task can be checked or cancelled by that key. Every method locks on the
 * instance to guard the map.
 */
package com.yixia.weibo.sdk;

import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * It is a thread Pool use for Download
 */
final class DownloadThreadPool {

    private static final ThreadFactory threadFactory = new DownloaderThreadFactory();

    // 任务池
    private ThreadPoolExecutor executor;

    // 已提交的任务列表
    private HashMap<String, Future<?>> futures = new HashMap<String, Future<?>>(6);

    // 是否已经停止
    private boolean paused = false;

    public DownloadThreadPool() {
        // Core and maximum sizes are both 6 with an unbounded queue, so at most six tasks run at
        // once and any extra tasks wait in the queue.
        executor = new ThreadPoolExecutor(6, 6, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    public final void submitTask(Runnable task, String flag) {
        synchronized (this) {
            // Submitting again with an existing flag replaces the stored Future; the earlier task
            // keeps running but can no longer be cancelled by flag.
            futures.put(flag, executor.submit(task, task));
        }
    }

    /**
     * Entries are removed only by cancelTask, so a task that has already finished still counts
     * here.
     */
    public final synchronized boolean hasTask(String flag) {
        if (null != futures && futures.containsKey(flag)) {
            return true;
        }
        return false;
    }

    public final synchronized boolean cancelTask(String flag) {
        if (futures.containsKey(flag)) {
            // cancel(true) interrupts a running task. The entry is removed whether or not the
            // cancel succeeded.
            boolean result = futures.get(flag).cancel(true);
            futures.remove(flag);
            return result;
        }
        return false;
    }

    public final boolean isBusy() {
        synchronized (this) {
            // Queued tasks that are not yet running do not make the pool busy.
            return !paused && executor.getActiveCount() > 0;
        }
    }
}
