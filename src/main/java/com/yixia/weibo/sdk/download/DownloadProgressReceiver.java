/*
 * Updates the POThemeSingle stored for the broadcast's url in the shared map, which the list
 * shows, then refreshes the list; broadcasts for urls outside the map are ignored.
 */
package com.yixia.weibo.sdk.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yixia.camera.demo.log.Logger;
import com.yixia.weibo.sdk.IListObservable;
import com.yixia.weibo.sdk.model.POThemeSingle;
import com.yixia.weibo.sdk.util.FileUtils;
import com.yixia.weibo.sdk.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Hears DownloaderService's progress: updates the theme of the url, unpacks a finished theme zip
 * into its themeFolder, shows a toast when a download fails, and tells the list.
 */
final class DownloadProgressReceiver extends BroadcastReceiver {

	private final Activity activity;

	private final IListObservable observable;

	private final HashMap<String, POThemeSingle> themes;

	DownloadProgressReceiver(Activity activity, IListObservable observable,
			HashMap<String, POThemeSingle> themes, File file, ThemeDownloadHelper.IDownloaderService serviceHolder) {
		this.activity = activity;
		this.observable = observable;
		this.themes = themes;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		POThemeSingle theme = themes.get(intent.getStringExtra(DownloaderProvider.COL_URL));
		if (theme == null)
			return;
		// DownloaderService puts only the columns that changed, so a missing extra keeps the
		// current value; a percent-only broadcast leaves status untouched.
		theme.percent = intent.getIntExtra(DownloaderProvider.COL_PERCENT, theme.percent);
		theme.status = intent.getIntExtra(DownloaderProvider.COL_STATUS, theme.status);
		// Testing for the extra, not just the stored status, keeps later broadcasts from unzipping
		// or toasting again once status is already DONE or ERROR.
		if (intent.hasExtra(DownloaderProvider.COL_STATUS)) {
			if (theme.status == DownloaderProvider.STATUS_DONE) {
				try {
					// A failed unzip is only logged; the theme still reads DONE.
					FileUtils.unZip(new File(theme.themeUrl), new File(theme.themeFolder));
				} catch (IOException e) {
					Logger.e(e);
				}
			} else if (theme.status == DownloaderProvider.STATUS_ERROR) {
				ToastUtils.showToast(activity, "下载失败");
			}
		}
		if (observable != null)
			observable.notifyDataSetChanged();
	}
}
