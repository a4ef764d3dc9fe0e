/*
 * Base type for downloaders: create picks an implementation from the URL and start runs it, with
 * progress sent through the listeners as positive INF_ codes and failures as negative ERR_ codes.
 */
package com.yixia.weibo.sdk.download;

import com.yixia.weibo.sdk.util.Log;

public abstract class VideoDownloader {
    public static final int INF_STARTING   = 100;
    public static final int INF_PROGRESS   = 101;
    public static final int INF_DOWNLOAD   = 102;
    public static final int INF_COMPLETE   = 103;

    public static final int ERR_TIME_OUT   = -201;
    public static final int ERR_IO_EXCEP   = -202;
    public static final int ERR_INTERUPT   = -203;
    public static final int ERR_URL_EMPTY  = -204;

    static public VideoDownloader create(String url, String filePath, OnInfoListener infoListener, OnErrorListener errorListener) throws UnknownStreamException {
        // Checked first, so an http URL ending in .m3u8 goes to the HLS downloader; a null url
        // throws NullPointerException.
        if (url.endsWith(".m3u8"))
            return HLSDownloader.newInstance(url, filePath, infoListener, errorListener);
        if (url.startsWith("http://") || url.startsWith("https://"))
            return HTTPDownloader.newInstance(url, filePath, infoListener, errorListener);
        // Any other URL form, such as a local file path, is logged and rejected.
        Log.e("[VideoDownloader]UnknownStreamException:", url);
        throw new UnknownStreamException();
    }

    abstract public void start();

    public interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(int what, int extra);
    }
}
