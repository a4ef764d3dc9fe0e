package com.yixia.camera.demo.preference;

import android.content.Context;

/**
 * The demo's stored settings.
 */
public class PreferenceUtils {
	private static final String PREFERENCE_NAME = "demo";
	private static final String KEY_LAST_MESSAGE_TIME = "last_message_time";

	/** Stores now as the time of the last push message. */
	public static void putLastMessageTime(Context context) {
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
				.putLong(KEY_LAST_MESSAGE_TIME, System.currentTimeMillis()).commit();
	}

	/** The time of the last push message, 0 when there was none. */
	public static long getLastMessageTime(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getLong(KEY_LAST_MESSAGE_TIME, 0);
	}
}
