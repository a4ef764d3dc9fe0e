/*
 * Pairs the effect store's list of effects with its banner; both start null, and the setter keeps
 * the list it is given rather than a copy, so caller and model share one list.
 */
package com.yixia.weibo.sdk.model;

import java.util.List;

/**
 * The effect store: its effects and its banner.
 */
public class VideoEffectStoreModel {

	private List<VideoEffectModel> videoEffectModels;

	private VideoEffectStoreBannerModel bannerModel;

	public List<VideoEffectModel> getVideoEffectModels() {
		return videoEffectModels;
	}

	public void setVideoEffectModels(List<VideoEffectModel> videoEffectModels) {
		this.videoEffectModels = videoEffectModels;
	}

	public VideoEffectStoreBannerModel getVideoEffectStoreBannerModel() {
		return bannerModel;
	}

	public void setVideoEffectStoreBannerModel(VideoEffectStoreBannerModel bannerModel) {
		this.bannerModel = bannerModel;
	}
}
