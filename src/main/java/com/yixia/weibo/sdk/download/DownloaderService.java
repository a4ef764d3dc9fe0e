package com.yixia.weibo.sdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.yixia.weibo.sdk.download.VideoDownloader.OnErrorListener;
import com.yixia.weibo.sdk.download.VideoDownloader.OnInfoListener;

import java.io.File;
import java.util.HashMap;

/**
 * Runs the downloads that DownloaderProvider records: each keeps its row's percent, rate and
 * status up to date and broadcasts ACTION_PROGRESS with the url and the columns that changed,
 * for DownloadProgressReceiver. Bound locally; its binder hands the service out.
 */
public class DownloaderService extends Service {

	public static final String ACTION_PROGRESS = "com.yixia.weibo.sdk.download.PROGRESS";

	private static final int NOTIFICATION_ID = 1;

	public class LocalBinder extends Binder {
		public DownloaderService getService() {
			return DownloaderService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	private final DownloadTaskManager taskManager = new DownloadTaskManager();

	/** The row uri of each running download, by url. */
	private final HashMap<String, Uri> running = new HashMap<String, Uri>();

	private WifiStateReceiver wifiStateReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		wifiStateReceiver = new WifiStateReceiver(this);
		registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(wifiStateReceiver);
		taskManager.shutdownExecutor();
		super.onDestroy();
	}

	/**
	 * Records the download and starts it into dir/filename; false when that url is already
	 * recorded or cannot be downloaded.
	 */
	public boolean startDownload(final String url, String filename, String dir, ContentValues values) {
		final Uri row;
		try {
			row = getContentResolver().insert(DownloaderProvider.CONTENT_URI, values);
		} catch (SQLException e) {
			return false;
		}
		final VideoDownloader downloader;
		try {
			downloader = VideoDownloader.create(url, new File(dir, filename).getPath(),
					new OnInfoListener() {
						@Override
						public boolean onInfo(int what, int extra) {
							ContentValues update = new ContentValues();
							switch (what) {
							case VideoDownloader.INF_STARTING:
								update.put(DownloaderProvider.COL_STATUS, DownloaderProvider.STATUS_ING);
								break;
							case VideoDownloader.INF_PROGRESS:
								update.put(DownloaderProvider.COL_PERCENT, extra);
								break;
							case VideoDownloader.INF_DOWNLOAD:
								update.put(DownloaderProvider.COL_DOWNLOAD_RATE, extra);
								break;
							case VideoDownloader.INF_COMPLETE:
								update.put(DownloaderProvider.COL_PERCENT, 100);
								update.put(DownloaderProvider.COL_STATUS, DownloaderProvider.STATUS_DONE);
								finished(url);
								break;
							}
							updateRow(row, url, update);
							return true;
						}
					}, new OnErrorListener() {
						@Override
						public boolean onError(int what, int extra) {
							// an interrupted download was stopped or deleted, which keeps its row
							if (what == VideoDownloader.ERR_INTERUPT)
								return true;
							finished(url);
							updateStatus(row, url, DownloaderProvider.STATUS_ERROR);
							return true;
						}
					});
		} catch (UnknownStreamException e) {
			updateStatus(row, url, DownloaderProvider.STATUS_ERROR);
			return false;
		}
		synchronized (running) {
			running.put(url, row);
			showNotification();
		}
		taskManager.submitTask(new Runnable() {
			@Override
			public void run() {
				downloader.start();
			}
		}, url);
		return true;
	}

	/** Cancels the download of the url and deletes its row and file. */
	public void delete(String url) {
		taskManager.cancelTask(url);
		finished(url);
		getContentResolver().delete(DownloaderProvider.CONTENT_URI, DownloaderProvider.COL_URL + "=?",
				new String[] { url });
	}

	/** Cancels the running downloads and marks them paused. */
	public void stopAll() {
		synchronized (running) {
			for (String url : running.keySet()) {
				taskManager.cancelTask(url);
				updateStatus(running.get(url), url, DownloaderProvider.STATUS_PAUSE);
			}
			running.clear();
			showNotification();
		}
	}

	private void finished(String url) {
		synchronized (running) {
			running.remove(url);
			showNotification();
		}
	}

	private void updateStatus(Uri row, String url, int status) {
		ContentValues update = new ContentValues();
		update.put(DownloaderProvider.COL_STATUS, status);
		updateRow(row, url, update);
	}

	/** Writes the row and tells the receivers of its url and of the columns that changed. */
	private void updateRow(Uri row, String url, ContentValues update) {
		Intent intent = new Intent(ACTION_PROGRESS);
		intent.setPackage(getPackageName());
		intent.putExtra(DownloaderProvider.COL_URL, url);
		for (String column : update.keySet())
			intent.putExtra(column, update.getAsInteger(column));
		getContentResolver().update(row, update, null, null);
		sendBroadcast(intent);
	}

	/** One notification while downloads run, none after. */
	@SuppressWarnings("deprecation")
	private void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (running.isEmpty()) {
			manager.cancel(NOTIFICATION_ID);
			return;
		}
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(VDownloaderConfigHelper.NOTIFICATION_ICON)
				.setContentTitle(VDownloaderConfigHelper.NOTIFICATION_CONTENT_TITLE)
				.setContentText(VDownloaderConfigHelper.NOTIFICATION_CONTENT_TEXT)
				.setOngoing(true);
		if (VDownloaderConfigHelper.NOTIFICATION_CLASS != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0,
					new Intent(this, VDownloaderConfigHelper.NOTIFICATION_CLASS), 0));
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
