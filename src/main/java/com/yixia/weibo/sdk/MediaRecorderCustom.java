package com.yixia.weibo.sdk;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.yixia.weibo.sdk.model.MediaObject;
import com.yixia.weibo.sdk.model.MediaObject.MediaPart;
import com.yixia.weibo.sdk.util.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * Records camera preview frames (YUV) and microphone PCM into the parts of a MediaObject; a
 * writer thread running MediaRecorderHandler does the file writes.
 */
public class MediaRecorderCustom implements IMediaRecorder, Camera.PreviewCallback, FocusManager.Listener {

	/** How long after stopRecord the part is stopped, so frames still queued are written first. */
	static final long STOP_DELAY_MS = 500L;

	MediaObject mMediaObject;

	private final HandlerThread mWriterThread;

	final MediaRecorderHandler mHandler;

	final FocusManager mFocusManager;

	Camera camera;

	private AudioRecorder mAudioRecorder;

	private volatile MediaPart mCurrentPart;

	public MediaRecorderCustom() {
		mWriterThread = new HandlerThread("MediaRecorderWriter");
		mWriterThread.start();
		mHandler = new MediaRecorderHandler(this, mWriterThread.getLooper());
		mFocusManager = new FocusManager(this);
	}

	public MediaObject setOutputDirectory(String key, String path) {
		mMediaObject = new MediaObject(key, path);
		return mMediaObject;
	}

	/** Opens the camera and shows its preview on the texture, with frames coming here. */
	public void startPreview(SurfaceTexture texture) throws IOException {
		camera = Camera.open();
		camera.setPreviewTexture(texture);
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	public void autoFocus() {
		if (camera != null)
			camera.autoFocus(mFocusManager);
	}

	@Override
	public void startFaceDetection() {
		if (camera != null && camera.getParameters().getMaxNumDetectedFaces() > 0) {
			camera.stopFaceDetection();
			camera.startFaceDetection();
		}
	}

	@Override
	public MediaPart startRecord() {
		try {
			mCurrentPart = mMediaObject.buildMediaPart();
		} catch (IOException e) {
			Log.e("MediaRecorder", "startRecord", e);
			return null;
		}
		mAudioRecorder = new AudioRecorder(this);
		mAudioRecorder.start();
		return mCurrentPart;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		MediaPart part = mCurrentPart;
		if (part != null && part.recording)
			mHandler.obtainMessage(1, part.index, 1, data).sendToTarget();
	}

	@Override
	public void receiveAudioData(byte[] buffer, int size) {
		MediaPart part = mCurrentPart;
		if (part != null && part.recording)
			mHandler.obtainMessage(2, part.index, 0, Arrays.copyOf(buffer, size)).sendToTarget();
	}

	@Override
	public void stopRecord() {
		MediaPart part = mCurrentPart;
		if (part == null)
			return;
		part.recording = false;
		if (mAudioRecorder != null) {
			mAudioRecorder.stopRecording();
			mAudioRecorder = null;
		}
		mHandler.sendMessageDelayed(mHandler.obtainMessage(3, part.index, 0), STOP_DELAY_MS);
	}

	@Override
	public void onAudioError(int what, String message) {
		Log.e("MediaRecorder", "audio error " + what + ": " + message);
		stopRecord();
	}

	/** Stops the preview, the recording and the writer thread; the last part is stopped now. */
	public void release() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		stopRecord();
		MediaPart part = mCurrentPart;
		if (part != null)
			mHandler.obtainMessage(3, part.index, 0).sendToTarget();
		mWriterThread.quitSafely();
	}
}
