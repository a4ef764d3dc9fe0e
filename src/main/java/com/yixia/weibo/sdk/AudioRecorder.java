/*
 * Captures mono 16-bit PCM at 44100 Hz on its own thread. stopRecording only sets the volatile
 * flag, which the loop checks before each read, so capture ends after the read in progress; the
 * finally block releases the AudioRecord on each exit once it was created.
 */
package com.yixia.weibo.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The microphone thread: reads PCM from an AudioRecord and hands each buffer to the recorder
 * until it is stopped; a failed start or read reaches the recorder's onAudioError.
 */
final class AudioRecorder extends Thread {

	private static final int SAMPLE_RATE = 44100;

	private final IMediaRecorder recorder;

	private volatile boolean stopped;

	AudioRecorder(IMediaRecorder recorder) {
		super("AudioRecorder");
		this.recorder = recorder;
	}

	void stopRecording() {
		stopped = true;
	}

	@Override
	public void run() {
		// The platform minimum size for this format sizes both the AudioRecord and every read.
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = null;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				recorder.onAudioError(AudioRecord.ERROR, "start failed");
				return;
			}
			byte[] buffer = new byte[size];
			while (!stopped) {
				int read = audioRecord.read(buffer, 0, size);
				if (read < 0) {
					recorder.onAudioError(read, "read failed");
					return;
				}
				// Only the first read bytes are valid and the buffer is reused, so the receiver
				// must copy them, as MediaRecorderCustom does.
				if (read > 0)
					recorder.receiveAudioData(buffer, read);
			}
		} catch (Exception e) {
			recorder.onAudioError(AudioRecord.ERROR, e.getMessage());
		} finally {
			if (audioRecord != null)
				audioRecord.release();
		}
	}
}
