package com.yixia.camera.demo.log;

import android.util.Log;

/**
 * Logging of the demo and the SDK, over android.util.Log.
 */
public class Logger {
	private static final String TAG = "VCameraDemo";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(Throwable tr) {
		Log.e(TAG, tr.getMessage(), tr);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
