/*
 * Downloads one URL into a local file on a pool thread. It announces INF_STARTING first, then lets
 * AssetDownloadProgressListener report progress and the final outcome through the two listeners
 * held here. Any exception while building or receiving the request is reported as ERR_IO_EXCEP.
 */
package com.yixia.weibo.sdk;

import com.yixia.weibo.sdk.api.HttpRequest;
import com.yixia.weibo.sdk.download.VideoDownloader;
import com.yixia.weibo.sdk.download.VideoDownloader.OnErrorListener;
import com.yixia.weibo.sdk.download.VideoDownloader.OnInfoListener;

import java.io.File;

final class AssetDownloadRunnable implements Runnable {
    private String url;

    private String path;

    OnErrorListener errorListener;

    OnInfoListener infoListener;
    
    /**
     * Holds the latest progress value, written by the progress listener on the download thread.
     */
    int progress;

    public AssetDownloadRunnable(String url, String path, OnInfoListener infoListener,
            OnErrorListener errorListener) {
        this.url = url;
        this.path = path;
        this.infoListener = infoListener;
        this.errorListener = errorListener;
    }

    @Override
    public final void run() {
        try {
            // 100: 开始下载
            infoListener.onInfo(VideoDownloader.INF_STARTING, 0);
            final HttpRequest request = HttpRequest.get(url);
            // The request itself is handed to the listener so it can read contentLength when
            // receiving stops.
            request.receive(new File(path), new AssetDownloadProgressListener(this, request));
        } catch (final Exception e) {
            errorListener.onError(VideoDownloader.ERR_IO_EXCEP, 0);
            e.printStackTrace();
        }
    }
}
