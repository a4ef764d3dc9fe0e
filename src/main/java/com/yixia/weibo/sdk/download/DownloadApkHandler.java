/*
 * Handles messages from an apk download on the thread whose looper this handler is bound to. A
 * message with what -1 shows message.obj as a toast, and one with what 1 logs the progress in
 * arg1; once that progress reaches 100 or more, the system installer is opened on the downloaded
 * apk file.
 */
package com.yixia.weibo.sdk.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.yixia.camera.demo.log.Logger;
import com.yixia.weibo.sdk.util.ToastUtils;

final class DownloadApkHandler extends Handler {
	final DownloadApk apk;

	DownloadApkHandler(DownloadApk apk) {
		this.apk = apk;
	}

	public final void handleMessage(Message message) {
		switch (message.what) {
			case -1:
				if (message.obj != null) {
					String info = message.obj.toString();
					ToastUtils.showToast(apk.context, info);
				}
				break;
			case 1: {
				// download progress; install the apk once it is complete
				int process = message.arg1;
				if (process >= 100) {
					Logger.e("download miaopai complete start install ");
					Intent install = new Intent(Intent.ACTION_VIEW);
					// NEW_TASK lets startActivity work from a context that is not an activity.
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					install.setDataAndType(Uri.fromFile(apk.apkFile), "application/vnd.android.package-archive");
					apk.context.startActivity(install);
				} else {
					Logger.e("download miaopai process: " + process);
				}
				break;
			}
		}
	}
}
