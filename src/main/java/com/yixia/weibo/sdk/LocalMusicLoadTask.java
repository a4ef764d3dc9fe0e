/*
 * Scans the SD card for music off the UI thread, using the path given as the first parameter. On
 * the UI thread the list is stored on the engine and passed to the local music listener.
 */
package com.yixia.weibo.sdk;

import android.os.AsyncTask;

import com.yixia.weibo.sdk.model.VideoMusicModel;

import java.util.ArrayList;

final class LocalMusicLoadTask extends AsyncTask<Object, Integer, Object> {

    final VideoProcessEngine engine;

    LocalMusicLoadTask(final VideoProcessEngine videoProcessEngine) {
        engine = videoProcessEngine;
    }

    protected final void onPostExecute(final Object result) {
        if (result != null) {
            // An empty list still counts as success and replaces engine.localMusicList.
            engine.localMusicList = (ArrayList<VideoMusicModel>) result;
            engine.onLocalMusicLoadListener.onSuccess(engine.localMusicList);
        } else {
            engine.onLocalMusicLoadListener.onFailed();
        }
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        ArrayList<VideoMusicModel> localList = new ArrayList<VideoMusicModel>();
        // Without a path argument no scan runs, and an empty list is returned.
        if (params.length > 0) {
            localList.addAll(engine.getSDCardMusic((String) params[0]));
        }
        return localList;
    }
}
