package com.yixia.weibo.sdk;

import com.yixia.camera.demo.log.Logger;
import com.yixia.weibo.sdk.api.HttpRequest;
import com.yixia.weibo.sdk.api.HttpRequest.OnReceiveProgress;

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
            // This waits 500 ms before comparing. If interrupted during the wait, neither the
            // completion nor the error callback is sent.
            Thread.sleep(500L);
            // 已接收完整内容则通知下载完成（103），否则报错
            if (progress >= request.contentLength()) {
                task.infoListener.onInfo(103, 0);
            } else {
                task.errorListener.onError(-203, 0);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onProgress(final int progress) {
        this.task.progress = progress;
        task.infoListener.onInfo(101, progress);
    }

    @Override
    public final boolean needCancel() {
        // This reports a cancel once the download thread is interrupted, as cancel(true) in
        // DownloadThreadPool.cancelTask does.
        return Thread.currentThread().isInterrupted();
    }

}
