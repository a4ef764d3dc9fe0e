/*
 * Progress is both forwarded and written into the music model, so downloadProgress holds the
 * latest value. Success and failure carry no state here; they are only passed on.
 */
package com.yixia.weibo.sdk;

import com.yixia.weibo.sdk.model.VideoEffectModel;
import com.yixia.weibo.sdk.model.VideoMusicModel;

/**
 * <p>
 * 音乐素材下载监听器：将下载进度、下载成功与下载失败转发给OnMusicApplyListener，
 * 并记录音乐的下载进度。
 */
final class MusicApplyProgressListener implements OnAssetDownloadListener {

    final VideoProcessEngine engine;

    private final VideoProcessEngine.OnMusicApplyListener listener;

    private final VideoMusicModel music;

    MusicApplyProgressListener(final VideoProcessEngine videoProcessEngine,
            VideoProcessEngine.OnMusicApplyListener listener, VideoMusicModel music) {
        this.engine = videoProcessEngine;
        this.listener = listener;
        this.music = music;
    }

    @Override
    public final void onSuccess() {

    }

    @Override
    public void onProgressChanged(int progress) {
        listener.downloadAssetsProcess(progress);
        // The listener is notified before the model field is updated.
        music.downloadProgress = progress;
    }

    @Override
    public void onFailed(int what) {
        listener.onFailed(what);
    }

    @Override
    public void onSuccess(VideoEffectModel model) {
        // The downloaded model arrives as a VideoEffectModel even for music and is passed on
        // unchanged.
        listener.downloadAssetsSuccess(model);

    }

}
