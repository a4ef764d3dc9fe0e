/*
 * Names each download thread "DownloaderThread #n", counting up from 1 with an atomic counter so
 * concurrently created threads never share a number.
 */
package com.yixia.weibo.sdk;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class DownloaderThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "DownloaderThread #" + this.threadCount.getAndIncrement());
    }
}
