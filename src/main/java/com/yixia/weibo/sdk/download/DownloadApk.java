/*
 * Downloads an APK from a URL into a temp file and reports back through a Handler. downloadApk
 * passes the URL to a DownloadApkThread, and doDownload streams the response body into a file on
 * the SD card or in the default temp directory. Messages with what = 1 carry a percent in arg1.
 * Messages with what = -1 carry a text in obj when no file can be created or space is short.
 */
package com.yixia.weibo.sdk.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.yixia.weibo.sdk.util.DeviceUtils;
import com.yixia.weibo.sdk.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadApk {
	/**
	 * Created by getInstance on the first call and reused afterwards, so the Context given on
	 * later calls is ignored.
	 */
	private static DownloadApk instance;
	Context context;
	File apkFile;
	Handler handler;
	
	public static DownloadApk getInstance(Context context) {
		if (instance == null)
			instance = new DownloadApk(context);
		return instance;
	}

	public DownloadApk(Context context) {
		this.handler = new DownloadApkHandler(this);
		this.context = context;
	}

	public void downloadApk(String url) {
		new DownloadApkThread(this,url).start();
	}

	static void doDownload(DownloadApk apk, String url) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.connect();
			int contentLength = connection.getContentLength();
			is = connection.getInputStream();
			if (is == null)
				throw new RuntimeException("stream is null");
			// An unknown length is -1, so any free space passes this test and the SD card is used
			// whenever it is present.
			if (DeviceUtils.checkIsHasSdcard() && DeviceUtils.freeSpaceOnSd() > contentLength) {
				apk.apkFile = File.createTempFile("YixiaVideoEditor", ".apk", new File("/sdcard/"));
			} else {
				try {
					apk.apkFile = File.createTempFile("YixiaVideoEditor", ".apk");
				} catch (Exception e) {
					Message msg = apk.handler.obtainMessage();
					msg.what = -1;
					if (!DeviceUtils.checkIsHasSdcard()) {
						msg.obj = "\u8bf7\u63d2\u5165\u5b58\u50a8\u5361\u5e76\u70b9\u51fb\u7ee7\u7eed";
					} else if (DeviceUtils.freeSpaceOnSd() < contentLength) {
						msg.obj = "\u8bf7\u6e05\u7406\u5b58\u50a8\u5361\u53ef\u7528\u7a7a\u95f4\u5e76\u70b9\u51fb\u7ee7\u7eed";
					} else {
						msg.obj = "\u8bf7\u6e05\u7406\u5185\u90e8\u5b58\u50a8\u7a7a\u95f4\u5e76\u70b9\u51fb\u7ee7\u7eed";
					}
					apk.handler.sendMessage(msg);
					return;
				}
				// getFreeSpace reports on the partition that holds the new temp file; when space
				// is short, the empty file is removed before the error message is sent.
				if (apk.apkFile.getFreeSpace() < contentLength) {
					apk.apkFile.delete();
					Message msg = apk.handler.obtainMessage();
					msg.what = -1;
					msg.obj = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u5b58\u50a8";
					apk.handler.sendMessage(msg);
					return;
				}
			}
			// Marked for removal when the VM exits.
			apk.apkFile.deleteOnExit();
			Log.w("saveFileName", apk.apkFile.getAbsolutePath());
			fos = new FileOutputStream(apk.apkFile);
			byte[] buffer = new byte[10240];
			long downloaded = 0;
			int percent = 0;
			int read;
			while ((read = is.read(buffer)) > 0) {
				fos.write(buffer, 0, read);
				downloaded += read;
				// only report progress when the percentage has grown; with no length, only the end is
				if (contentLength <= 0 || percent != 0 && (int) (downloaded * 100 / contentLength) <= percent)
					continue;
				// downloaded is a long, so multiplying by 100 stays in range. With 2,000,000 bytes
				// expected, 20,480 bytes read gives 2,048,000 / 2,000,000 = 1. While percent is
				// still 0, every chunk sends a message.
				percent = (int) (downloaded * 100 / contentLength);
				Message msg = apk.handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = percent;
				apk.handler.sendMessage(msg);
			}
			is.close();
			fos.flush();
			fos.close();
			// Without a length, the loop sent no percent, so one final 100 marks the end.
			if (contentLength <= 0)
				apk.handler.obtainMessage(1, 100, 0).sendToTarget();
		} catch (Exception e) {
			// Failures after the file is chosen only print the stack trace; no message reaches the
			// handler.
			e.printStackTrace();
		} finally {
			IOUtils.closeSilently(is);
			IOUtils.closeSilently(fos);
		}
	}
}
