/*
 * Runs download tasks on a fixed pool of six named threads fed by an unbounded queue, and keeps
 * each task's Future under its id so the task can be cancelled later.
 */
package com.yixia.weibo.sdk.download;

import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DownloadTaskManager {
	private boolean shutdown;

	private ThreadPoolExecutor executor;

	private HashMap<String, Future<?>> futures;

	private final static ThreadFactory threadFactory = new NamedThreadFactory();

	public DownloadTaskManager() {
		shutdown = false;
		futures = new HashMap<String, Future<?>>(6);
		executor = new ThreadPoolExecutor(6, 6, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
	}

	public final void submitTask(Runnable task, String id) {
		synchronized (this) {
			// Submitting an id again replaces its stored Future, so cancelTask then reaches only
			// the newest task with that id.
			futures.put(id, executor.submit(task));
		}
	}

	public final boolean cancelTask(String id) {
		if (futures.containsKey(id)) {
			// cancel(true) interrupts a running task; the result is false for an unknown id or for
			// a task that has already finished.
			return futures.get(id).cancel(true);
		}
		return false;
	}

	public final boolean isActive() {
		synchronized (this) {
			return !shutdown && executor.getActiveCount() > 0;
		}
	}

	public final void shutdownExecutor() {
		synchronized (this) {
			if (!shutdown) {
				futures.clear();
				// Interrupts running tasks; after this, the executor rejects any further
				// submitTask call with RejectedExecutionException.
				executor.shutdownNow();
				shutdown = true;
			}
		}
	}
}
