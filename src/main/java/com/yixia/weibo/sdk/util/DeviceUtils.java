package com.yixia.weibo.sdk.util;

import android.os.Environment;

public class DeviceUtils {

	/** Whether external storage is mounted. */
	public static boolean checkIsHasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Bytes free on external storage. */
	public static long freeSpaceOnSd() {
		return Environment.getExternalStorageDirectory().getFreeSpace();
	}
}
