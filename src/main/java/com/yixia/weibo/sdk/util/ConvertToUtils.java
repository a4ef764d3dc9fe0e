/*
 * Turns any object into text and never returns null.
 */
package com.yixia.weibo.sdk.util;

public class ConvertToUtils {

	/** null gives "". */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}
}
