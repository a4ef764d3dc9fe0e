/*
 * Receives download events for one effect or music archive and turns them into engine actions.
 * Progress is forwarded to the optional asset listener, and is logged only at multiples of 20.
 * Completion drops the URL's entry from the engine's thread pool and then starts unzipping the
 * archive, passing the error listener along. Any other event code is ignored.
 */
package com.yixia.weibo.sdk;

import com.yixia.camera.demo.log.Logger;
import com.yixia.weibo.sdk.download.VideoDownloader;
import com.yixia.weibo.sdk.download.VideoDownloader.OnErrorListener;
import com.yixia.weibo.sdk.download.VideoDownloader.OnInfoListener;
import com.yixia.weibo.sdk.model.VideoEffectModel;

final class EffectDownloadInfoListener implements OnInfoListener {
    private final String url;

    private final OnErrorListener errorListener;

    private final VideoEffectModel effect;

    private final OnAssetDownloadListener assetListener;

    final VideoProcessEngine engine;

    EffectDownloadInfoListener(final VideoProcessEngine videoProcessEngine, String url,
            OnAssetDownloadListener assetListener, VideoEffectModel effect,
            OnErrorListener errorListener) {
        this.engine = videoProcessEngine;
        this.url = url;
        this.assetListener = assetListener;
        this.effect = effect;
        this.errorListener = errorListener;
    }

    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {
        case VideoDownloader.INF_PROGRESS: // 下载进度
        {
            // For example, 0, 20 and 40 are logged but 35 is not. Every value still reaches the
            // asset listener.
            if (extra % 20 == 0) {
                Logger.d("VideoProcessEngine", "OnInfoListener effect or music url: " + url
                        + " process: " + extra);
            }
            if (null != assetListener) {
                assetListener.onProgressChanged(extra);
            }
        }
            break;
        case VideoDownloader.INF_COMPLETE: // 下载完成
        {
            Logger.d("VideoProcessEngine", "OnInfoListener effect or music url: " + url
                    + " download complete unZipThemeFile start");
            if (engine.mThreadPool != null) {
                // Tasks are keyed by URL. Cancelling removes that entry, so hasTask no longer
                // reports this URL.
                engine.mThreadPool.cancelTask(url);
            }
            try {
                // 文件下载完成，开始解压文件
                engine.unZipThemeFile(effect, errorListener);
            } catch (Exception e) {
                // Unzip failures are only logged here; nothing is reported to the error listener
                // from this catch.
                Logger.e(e);
            }
        }
            break;
        default:
            break;
        }
        // Every event is reported as handled, including ignored codes.
        return true;
    }

}
