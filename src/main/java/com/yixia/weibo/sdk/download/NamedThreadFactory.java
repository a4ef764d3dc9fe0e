/*
 * Names the pool threads DownloaderThread #1, #2 and so on; the atomic counter keeps the numbers
 * distinct when threads are created concurrently.
 */
package com.yixia.weibo.sdk.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class NamedThreadFactory implements ThreadFactory {
	private final AtomicInteger threadCount = new AtomicInteger(1);

	public final Thread newThread(Runnable runnable) {
		return new Thread(runnable, "DownloaderThread #" + threadCount.getAndIncrement());
	}
}
