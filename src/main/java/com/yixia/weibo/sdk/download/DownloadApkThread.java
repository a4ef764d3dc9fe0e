/*
 * Runs DownloadApk.doDownload for one URL on its own thread; any exception is printed and the
 * thread then ends.
 */
package com.yixia.weibo.sdk.download;

final class DownloadApkThread extends Thread {
	final DownloadApk apk;
	private final String url;

	DownloadApkThread(DownloadApk apk, String url) {
		this.apk = apk;
		this.url = url;
	}

	public final void run() {
		try {
			DownloadApk.doDownload(apk, url);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
