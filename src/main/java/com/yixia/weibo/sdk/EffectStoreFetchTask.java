/*
 * Loads the effect store off the UI thread: banner data from ThemeAPI, plus themes from
 * getThemes(20), each wrapped as a VideoEffectModel. Back on the UI thread, a non-empty list is
 * reported to the engine's store listener, cached, and merged into the engine's theme download
 * list. Otherwise a failure with code 1 is reported.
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

final class EffectStoreFetchTask extends AsyncTask<Object, Integer, Object> {

    final VideoProcessEngine engine;

    EffectStoreFetchTask(final VideoProcessEngine videoProcessEngine) {
        engine = videoProcessEngine;
    }

    protected final void onPostExecute(final Object result) {
        final VideoEffectStoreModel returnModel = (VideoEffectStoreModel) result;
        // doInBackground always returns a model, so success depends on the effect list being
        // non-empty. If it is empty, the else branch reports failure even when banner data
        // arrived.
        if (returnModel != null && returnModel.getVideoEffectModels() != null
                && returnModel.getVideoEffectModels().size() > 0) {
            engine.onStoreDataLoadListener.onCompeltedFromNet(returnModel, true, 0);
            CacheUtils.saveOnlineEffectData(engine.context, returnModel.getVideoEffectModels());
            // A null or empty download list is replaced by the fetched list object itself.
            // Otherwise each model is appended, so repeated fetches can add the same effects
            // again.
            if (engine.themeDownloadList == null || engine.themeDownloadList.size() <= 0) {
                engine.themeDownloadList = returnModel.getVideoEffectModels();
            } else {
                for (VideoEffectModel model : returnModel.getVideoEffectModels()) {
                    engine.themeDownloadList.add(model);
                }
            }
        } else {
            engine.onStoreDataLoadListener.onCompeltedFromNet(returnModel, false, 1);
        }
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        // Never returns null. When the theme request fails, the effect list is set to an empty
        // list.
        VideoEffectStoreModel storeModel = new VideoEffectStoreModel();
        storeModel.setVideoEffectStoreBannerModel(ThemeAPI.getVideoEffectStoreBannerModel());
        DataResult themes = ThemeAPI.getThemes(20);
        List<VideoEffectModel> videoEffectModels = new ArrayList<VideoEffectModel>();
        if (themes != null && themes.result != null && themes.result.size() > 0) {
            for (int i = 0; i < themes.result.size(); i++) {
                // Each result element is cast to POThemeSingle; an element of any other type
                // throws ClassCastException.
                videoEffectModels.add(new VideoEffectModel((POThemeSingle) themes.result.get(i)));
            }
        }
        storeModel.setVideoEffectModels(videoEffectModels);
        return storeModel;
    }
}
