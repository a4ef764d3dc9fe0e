/*
 * Closes any stream or file without throwing, logging a failed close instead.
 */
package com.yixia.weibo.sdk.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/** Closes quietly; null is allowed. */
	public static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			Log.e("IOUtils", "close", e);
		}
	}
}
