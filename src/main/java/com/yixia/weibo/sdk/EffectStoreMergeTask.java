/*
 * Fetches the effect store like the plain fetch task, but returns null when no themes arrive. On
 * the UI thread it swaps in locally downloaded models whose effect names match server entries. The
 * merged list is then reported, cached and added to the engine's theme download list. Both the
 * success and failure listener calls happen only from onPostExecute.
 */
package com.yixia.weibo.sdk;

import android.os.AsyncTask;

import com.yixia.weibo.sdk.api.ThemeAPI;
import com.yixia.weibo.sdk.cache.CacheUtils;
import com.yixia.weibo.sdk.model.DataResult;
import com.yixia.weibo.sdk.model.POThemeSingle;
import com.yixia.weibo.sdk.model.VideoEffectModel;
import com.yixia.weibo.sdk.model.VideoEffectStoreModel;

import java.util.ArrayList;
import java.util.List;

final class EffectStoreMergeTask extends AsyncTask<Object, Integer, Object> {

    final VideoProcessEngine engine;

    EffectStoreMergeTask(final VideoProcessEngine videoProcessEngine) {
        engine = videoProcessEngine;
    }

    protected final void onPostExecute(final Object result) {
        if (result != null) {
            // When the engine has no current effect models, a non-null result is dropped without
            // any listener call, cache write or list update.
            if (engine.mvVideoEffectFuncModel != null
                    && engine.mvVideoEffectFuncModel.currentEffectModels != null) {
                // Works on a copy. The merged copy is written back into the result only when
                // downloaded models exist; otherwise the server list is used unchanged.
                List<VideoEffectModel> temps = new ArrayList<VideoEffectModel>();
                for (VideoEffectModel model : ((VideoEffectStoreModel) result)
                        .getVideoEffectModels()) {
                    temps.add(model);
                }
                if (engine.mvVideoEffectFuncModel.downloadedEffectModels != null) {
                    for (int i = 0; i < temps.size(); i++) {
                        for (VideoEffectModel m : engine.mvVideoEffectFuncModel.downloadedEffectModels) {
                            // a downloaded model's id is the hash of its name, not the server's id
                            if (temps.get(i).effectName != null && temps.get(i).effectName.equals(m.effectName)) {
                                // For example, server [A, B, C] with a downloaded B' named like B
                                // gives [A, B', C]. If several downloaded models share a name, the
                                // last one wins.
                                temps.set(i, m);
                            }
                        }
                    }
                    ((VideoEffectStoreModel) result).setVideoEffectModels(temps);
                }
                // The result is non-null only when at least one theme was fetched, so success is
                // reported with code 0.
                engine.onStoreDataLoadListener.onCompeltedFromNet((VideoEffectStoreModel) result, true, 0);
                CacheUtils.saveOnlineEffectData(engine.context, ((VideoEffectStoreModel) result)
                        .getVideoEffectModels());
                // An empty or null download list is replaced by the result's list object;
                // otherwise the whole list is appended, so repeated runs can add duplicates.
                if (engine.themeDownloadList == null || engine.themeDownloadList.size() <= 0) {
                    engine.themeDownloadList = ((VideoEffectStoreModel) result)
                            .getVideoEffectModels();
                } else {
                    engine.themeDownloadList.addAll(((VideoEffectStoreModel) result)
                            .getVideoEffectModels());
                }
            }
        } else {
            // The result is null here, so the listener receives a null model, a false flag and
            // code 1.
            engine.onStoreDataLoadListener.onCompeltedFromNet((VideoEffectStoreModel) result, false, 1);
        }
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        VideoEffectStoreModel storeModel = new VideoEffectStoreModel();
        storeModel.setVideoEffectStoreBannerModel(ThemeAPI.getVideoEffectStoreBannerModel());
        DataResult themes = ThemeAPI.getThemes(20);
        List<VideoEffectModel> videoEffectModels = new ArrayList<VideoEffectModel>();

        if (themes != null && themes.result != null && themes.result.size() > 0) {
            for (int i = 0; i < themes.result.size(); i++) {
                videoEffectModels.add(new VideoEffectModel((POThemeSingle) themes.result.get(i)));
            }
            storeModel.setVideoEffectModels(videoEffectModels);
        } else {
            // Null signals failure and also discards the banner data that was already fetched.
            storeModel = null;
        }
        return storeModel;
    }
}
