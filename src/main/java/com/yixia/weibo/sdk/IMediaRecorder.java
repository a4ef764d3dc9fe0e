package com.yixia.weibo.sdk;

import com.yixia.weibo.sdk.model.MediaObject.MediaPart;

/**
 * 录制器接口：开始/结束录制，接收音频数据，以及音频采集的错误回调。
 */
public interface IMediaRecorder {

	/**
	 * 开始录制
	 * @return 本次录制的分段
	 */
	public MediaPart startRecord();
	
	/**
	 * 结束录制
	 */
	public void stopRecord();
	
	/**
	 * 接收音频片段数据
	 * @param buffer 音频数据
	 * @param size 数据长度
	 */
	public void receiveAudioData(byte[] buffer, int size);
	
	/**
	 * 音频采集的错误回调
	 * @param what 错误码
	 * @param message 错误信息
	 */
	public void onAudioError(int what, String message);
}
