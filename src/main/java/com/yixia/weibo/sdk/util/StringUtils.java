/*
 * Null-tolerant string checks: null and zero length both count as empty, but whitespace-only text
 * does not.
 */
package com.yixia.weibo.sdk.util;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** null trims to "". */
	public static String trim(String str) {
		return str == null ? "" : str.trim();
	}
}
