/*
 * Holds public static downloader settings, all reassignable at run time: an authority, a
 * notification class, icon, title and text, and a package name; the class, title and text start as
 * null.
 */
package com.yixia.weibo.sdk.download;

import com.yixia.camera.R;

public final class VDownloaderConfigHelper {

    public static String AUTHORITY                    = "com.yixia.videoeditor.vdownloader";

    public static Class  NOTIFICATION_CLASS           = null;

    public static int    NOTIFICATION_ICON            = R.drawable.ic_launcher;

    public static String NOTIFICATION_CONTENT_TITLE   = null;

    public static String NOTIFICATION_CONTENT_TEXT    = null;

    public static String PACKAGE_NAME                 = "com.yixia.videoeditor";
}
