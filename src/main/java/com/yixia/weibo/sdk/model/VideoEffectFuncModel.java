package com.yixia.weibo.sdk.model;

import java.util.List;

/**
 * The MV effects: those in the theme folder and those downloaded.
 */
public class VideoEffectFuncModel {

	public List<VideoEffectModel> currentEffectModels;

	public List<VideoEffectModel> downloadedEffectModels;
}
