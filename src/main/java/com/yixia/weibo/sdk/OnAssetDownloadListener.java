package com.yixia.weibo.sdk;

import com.yixia.weibo.sdk.model.VideoEffectModel;

/**
 * Hears how the download of an effect or music asset goes.
 */
public interface OnAssetDownloadListener {
	void onSuccess();

	void onSuccess(VideoEffectModel model);

	void onProgressChanged(int progress);

	void onFailed(int what);
}
