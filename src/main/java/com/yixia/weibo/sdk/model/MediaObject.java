package com.yixia.weibo.sdk.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One recording: its output folder and key, and its parts in the order they were recorded.
 */
public class MediaObject implements Serializable {

	private final String mKey;

	private final String mOutputDirectory;

	private final ArrayList<MediaPart> mMediaList = new ArrayList<MediaPart>();

	public MediaObject(String key, String outputDirectory) {
		this.mKey = key;
		this.mOutputDirectory = outputDirectory;
	}

	public List<MediaPart> getMediaParts() {
		return mMediaList;
	}

	/** The part at index, null when there is none. */
	public MediaPart getPart(int index) {
		if (index < 0 || index >= mMediaList.size())
			return null;
		return mMediaList.get(index);
	}

	/** Adds the next part, with its YUV and PCM files open in the output folder. */
	public MediaPart buildMediaPart() throws IOException {
		MediaPart part = new MediaPart();
		part.index = mMediaList.size();
		part.mediaPath = new File(mOutputDirectory, mKey + "_" + part.index + ".yuv").getPath();
		part.audioPath = new File(mOutputDirectory, mKey + "_" + part.index + ".pcm").getPath();
		part.mCurrentOutputVideo = new FileOutputStream(part.mediaPath);
		part.mCurrentOutputAudio = new FileOutputStream(part.audioPath);
		part.startTime = System.currentTimeMillis();
		part.recording = true;
		mMediaList.add(part);
		return part;
	}

	/** One recorded part: raw YUV frames and PCM audio. */
	public static class MediaPart implements Serializable {
		public int index;
		public String mediaPath;
		public String audioPath;
		public long startTime;
		/** Milliseconds from the start of the part to its stop. */
		public int duration;
		public volatile transient boolean recording;
		public transient FileOutputStream mCurrentOutputVideo;
		public transient FileOutputStream mCurrentOutputAudio;

		public void writeVideoData(byte[] data) throws IOException {
			if (mCurrentOutputVideo != null)
				mCurrentOutputVideo.write(data);
		}

		public void writeAudioData(byte[] data) throws IOException {
			if (mCurrentOutputAudio != null)
				mCurrentOutputAudio.write(data);
		}

		/** Closes both files and keeps the part's duration; a part already stopped stays as it is. */
		public void stop() {
			recording = false;
			if (mCurrentOutputVideo == null)
				return;
			duration = (int) (System.currentTimeMillis() - startTime);
			try {
				mCurrentOutputVideo.close();
				if (mCurrentOutputAudio != null)
					mCurrentOutputAudio.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mCurrentOutputVideo = null;
			mCurrentOutputAudio = null;
		}
	}
}
