/*
 * Shows short or long Android toasts from a resource ID or a string, and an image toast. Resource
 * IDs are resolved through context.getString, and every text overload ends in the
 * duration-and-message method. showToastOnUiThread posts the call to the activity's UI thread, so
 * it can be used from a background thread.
 */
package com.yixia.weibo.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Toast Util
 * 
 */
public class ToastUtils {

	public static void showToast(Context context, int id) {
		showToast(context, Toast.LENGTH_SHORT, id);
	}

	public static void showToast(Context context, String message) {
		showToast(context, Toast.LENGTH_SHORT, message);
	}

	public static void showLongToast(Context context, int id) {
		showToast(context, Toast.LENGTH_LONG, id);
	}

	public static void showLongToast(Context context, String message) {
		showToast(context, Toast.LENGTH_LONG, message);
	}

	public static void showToast(Context context, int duration, int id) {
		showToast(context, duration, context.getString(id));
	}

	public static Toast showToastImage(Context context, int resId) {
		// The toast is made with empty text so that only the background image shows.
		Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		View toastView = toast.getView();
		// getView can return null on newer Android versions; then the toast still shows, but
		// without the image.
		if (toastView != null) {
			toastView.setBackgroundResource(resId);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return toast;
	}

	public static void showToast(Context context, int duration, String message) {
		Toast.makeText(context, message, duration).show();
	}

	public static void showToastOnUiThread(final Activity activity, final String text) {
		// A null activity is skipped without showing anything.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ToastUtils.showToast(activity, text);
				}
			});
		}
	}
}
