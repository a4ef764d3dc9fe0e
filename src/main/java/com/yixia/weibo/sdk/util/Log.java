/*
 * Wraps android.util.Log behind one global switch, so debug, info and error messages print only
 * after setLog(true). Overloads without a tag use the fixed "VCamera" tag.
 */
package com.yixia.weibo.sdk.util;

public class Log {
	private static final String TAG = "VCamera";

	/**
	 * Starts false, so every call prints nothing until setLog(true) is called.
	 */
	private static boolean gIsLog = false;

	public static void setLog(boolean isLog) {
		gIsLog = isLog;
	}

	public static boolean getIsLog() {
		return gIsLog;
	}

	public static void d(String tag, String message) {
		if (gIsLog) {
			android.util.Log.d(tag, message);
		}
	}

	public static void d(String message) {
		if (gIsLog) {
			android.util.Log.d(TAG, message);
		}
	}

	public static void d(String tag, String message, Throwable tr) {
		if (gIsLog) {
			android.util.Log.d(tag, message, tr);
		}
	}

	public static void i(String tag, String message) {
		if (gIsLog) {
			android.util.Log.i(tag, message);
		}
	}

	public static void i(String tag, String message, Throwable tr) {
		if (gIsLog) {
			android.util.Log.i(tag, message, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (gIsLog) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void e(String msg) {
		if (gIsLog) {
			android.util.Log.e(TAG, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (gIsLog) {
			android.util.Log.e(tag, msg, tr);
		}
	}

	public static void e(String msg, Throwable tr) {
		if (gIsLog) {
			android.util.Log.e(TAG, msg, tr);
		}
	}
}
