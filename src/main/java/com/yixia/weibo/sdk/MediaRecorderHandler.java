/*
 * Writes recorded media on the looper given at construction. Message 1 carries a YUV frame that is
 * written arg2 times, message 2 carries audio bytes, and message 3 stops a part. In every case
 * arg1 selects the part index in the recorder's media object. Messages for a missing media object
 * or part are dropped.
 */
package com.yixia.weibo.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yixia.weibo.sdk.model.MediaObject.MediaPart;
import com.yixia.weibo.sdk.util.Log;

import java.io.IOException;

final class MediaRecorderHandler extends Handler {

	final MediaRecorderCustom recorder;

	public MediaRecorderHandler(MediaRecorderCustom mediaRecorder, Looper looper) {
		super(looper);
		recorder = mediaRecorder;
	}

	public final void handleMessage(Message message) {

		int index = message.arg1;
		switch (message.what) {
		case 1: // 保存视频帧
			int realFrames = message.arg2;
			final byte[] yuv = (byte[]) message.obj;
			final MediaPart part;
			if (recorder.mMediaObject != null) {// 存YUV
				part = recorder.mMediaObject.getPart(index);
				if (part != null && part.mCurrentOutputVideo != null) {
					try {
						// The same frame buffer is repeated, for example realFrames 3 writes it
						// three times.
						for (int i = 0; i < realFrames; i++) {
							part.writeVideoData(yuv);
						}
					} catch (IOException e) {
						// A write failure is only logged. The stop check below still runs.
						Log.e("MediaRecorder", "save_yuv", e);
					}

					// Once the part is no longer recording, a pending stop is pushed back to one
					// second after this frame. If no stop is pending, nothing is scheduled.
					if (!part.recording && hasMessages(3)) {
						removeMessages(3);
						sendMessageDelayed(obtainMessage(3, index, 0), 1000L);
					}
				}
			}
			break;
		case 2: // 保存音频数据
			final MediaPart part2;
			if (recorder.mMediaObject != null) {// 存PCM
				part2 = recorder.mMediaObject.getPart(index);
				if (part2 != null) {
					try {
						// The message's byte array is written as is; no length is passed.
						part2.writeAudioData((byte[]) message.obj);
					} catch (IOException e) {
						Log.e("MediaRecorder", "save_yuv", e);
					}
				}
			}
			break;
		case 3: // 停止分段
			final MediaPart part3;
			// Uses the same arg1 index lookup as the write cases.
			if ((recorder.mMediaObject != null) && ((part3 = recorder.mMediaObject.getPart(index)) != null))
				part3.stop();
			break;
		}

		super.handleMessage(message);
	}

}
