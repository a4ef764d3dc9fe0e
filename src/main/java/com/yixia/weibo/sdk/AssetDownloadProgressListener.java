/*
 * Bridges HttpRequest's receive callbacks to the owning AssetDownloadRunnable. Each progress value
 * is stored on the task and forwarded as INF_PROGRESS. When receiving stops, the amount reached is
 * compared with the response's content length to report either INF_COMPLETE or ERR_INTERUPT.
 * Cancellation is signalled by interrupting the download thread.
 */
package com.yixia.weibo.sdk;

import com.yixia.camera.demo.log.Logger;
import com.yixia.weibo.sdk.api.HttpRequest;
import com.yixia.weibo.sdk.api.HttpRequest.OnReceiveProgress;
import com.yixia.weibo.sdk.download.VideoDownloader;

final class AssetDownloadProgressListener implements OnReceiveProgress {
    
    final AssetDownloadRunnable task;

    private final HttpRequest request;
    
    AssetDownloadProgressListener(AssetDownloadRunnable task, HttpRequest request) {
        this.task = task;
        this.request = request;
    }

    @Override
    public final void onStopProgress(final int progress) {
        Logger.d("VideoProcessEngine", "onStopProgress progress:" + progress);
        try {
            // The half-second pause comes before the outcome is reported. If the thread is
            // interrupted during it, neither completion nor error is sent; only the stack trace is
            // printed.
            Thread.sleep(500L);
            // 已接收完整内容则通知下载完成（103），否则报错
            if (progress >= request.contentLength()) {
                task.infoListener.onInfo(VideoDownloader.INF_COMPLETE, 0);
            } else {
                task.errorListener.onError(VideoDownloader.ERR_INTERUPT, 0);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onProgress(final int progress) {
        this.task.progress = progress;
        task.infoListener.onInfo(VideoDownloader.INF_PROGRESS, progress);
    }

    @Override
    public final boolean needCancel() {
        // Becomes true once the executing thread is interrupted, for example by the
        // Future.cancel(true) issued in DownloadThreadPool.cancelTask.
        return Thread.currentThread().isInterrupted();
    }

}
