package com.yixia.weibo.sdk.download;

final class DownloadApkThread extends Thread {
	final DownloadApk apk;
	private final String url;

	DownloadApkThread(DownloadApk downloadApk, String s) {
		apk = downloadApk;
		url = s;
	}

	public final void run() {
		try {
			DownloadApk.doDownload(apk, url);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
