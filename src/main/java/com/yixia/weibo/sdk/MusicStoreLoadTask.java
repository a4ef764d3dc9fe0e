/*
 * Builds the music list off the UI thread in a fixed order: the no-music entry, local music, MV
 * music, downloaded MV music, and online music for users whose authority equals SINA_AUTHORITY. On
 * the UI thread a non-null list is reported, kept as the engine's music download list, and cached.
 */
package com.yixia.weibo.sdk;

import android.os.AsyncTask;

import com.yixia.weibo.sdk.cache.CacheUtils;
import com.yixia.weibo.sdk.model.VideoMusicModel;
import com.yixia.weibo.sdk.util.Constants;

import java.util.ArrayList;
import java.util.List;

final class MusicStoreLoadTask extends AsyncTask<Object, Integer, Object> {

    final VideoProcessEngine engine;

    MusicStoreLoadTask(final VideoProcessEngine videoProcessEngine) {
        engine = videoProcessEngine;
    }

    protected final void onPostExecute(final Object result) {
        // A non-null list is reported as success with code 0 before it is stored and cached.
        if (result != null) {
            engine.onMusicStoreDataLoadListener.onCompeltedFromNet((List<VideoMusicModel>) result,
                    true, 0);
            engine.musicDownloadList = (List<VideoMusicModel>) result;
            CacheUtils.saveCacheMusicList(engine.context, engine.musicDownloadList);
        } else {
            // A null result reaches the listener with a false flag and code 1, and the stored list
            // is left unchanged.
            engine.onMusicStoreDataLoadListener.onCompeltedFromNet((List<VideoMusicModel>) result,
                    false, 1);
        }
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        List<VideoMusicModel> returnList = new ArrayList<VideoMusicModel>();
        returnList.add(engine.getNoMusicVideoMusicModel());
        returnList.addAll(engine.getLocalMusic());
        List<VideoMusicModel> mvMusicList = engine.loadMVMusicData();
        returnList.addAll(mvMusicList);
        List<VideoMusicModel> downList = engine.getDownloadedMVMusic();
        returnList.addAll(downList);

        // 仅权限为10001的用户加载在线音乐
        if (VideoProcessEngine.userAuthority == Constants.SINA_AUTHORITY) {
            // Online music is appended last, after all local and MV entries.
            returnList.addAll(engine.getOnlineMusic());
        }
        return returnList;
    }
}
