package com.yixia.weibo.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.yixia.camera.demo.preference.PreferenceUtils;
import com.yixia.camera.demo.service.MessageService;

/**
 * The SDK's start: it keeps the application context and fetches the push message of the app,
 * which PushInfoTask stores here and MessageService shows.
 */
public final class VCamera {

	private static final long DAY_MS = 24 * 60 * 60 * 1000L;

	/** Apart from MessageService's own request code 0, so neither replaces the other's extras. */
	private static final int POLLING_REQUEST_CODE = 1;

	private static Context context;

	static int pushType;
	static int repeatTime;
	static String notificationText;
	static String downloadUrl;
	static String openUrl;
	static boolean isShow;

	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext();
		new ProcessKillHandler(Looper.getMainLooper()).sendEmptyMessage(100);
	}

	public static Context getContext() {
		return context;
	}

	/** Fetches the push message for this app's package. */
	static void checkService() {
		new PushInfoTask().execute(context.getPackageName());
	}

	public static String getNotificationText() {
		return notificationText;
	}

	public static String getDownloadUrl() {
		return downloadUrl;
	}

	public static String getOpenUrl() {
		return openUrl;
	}

	/** Whether 24 hours have passed since the last message, or there was none. */
	static boolean is24Hours() {
		return System.currentTimeMillis() - PreferenceUtils.getLastMessageTime(context) >= DAY_MS;
	}

	/** Starts MessageService with the push type now, and again every repeatTime seconds. */
	static void startPollingService() {
		Intent intent = new Intent(context, MessageService.class);
		intent.putExtra(MessageService.MESSAGE_TYPE_KEY, pushType);
		PendingIntent pendingIntent = PendingIntent.getService(context, POLLING_REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				repeatTime * 1000L, pendingIntent);
	}
}
