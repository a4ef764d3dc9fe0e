/*
 * Runs MediaRecorderCustom against Robolectric's camera and AudioRecord shadows, feeding preview
 * frames by hand and microphone chunks through a queue, and checks what lands in each part's YUV
 * and PCM files. Frames are written on the recorder's handler, whose looper the tests idle or
 * advance in fake time, while sound arrives without that looper, so feed polls the PCM file's
 * length before idling. Further tests cover a microphone that cannot start, and the focus reset
 * with face detection restarting.
 */
package com.yixia.weibo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioRecord;

import com.yixia.weibo.sdk.model.MediaObject;
import com.yixia.weibo.sdk.model.MediaObject.MediaPart;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** MediaRecorderCustom with the camera and microphone of the host, and its focus. */
@RunWith(RobolectricTestRunner.class)
public class MediaRecorderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the microphone hands out, one chunk a read. */
	private final LinkedBlockingQueue<byte[]> microphone = new LinkedBlockingQueue<byte[]>();

	private MediaRecorderCustom recorder;

	@After
	public void tearDown() {
		// Runs after every test so nothing the recorder holds carries over; the audio source is
		// set statically and has to be cleared.
		recorder.release();
		ShadowAudioRecord.clearSource();
	}

	private MediaObject record() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
				try {
					// The 10 ms poll keeps a read from blocking forever; with nothing queued the
					// read returns 0 bytes, not an error.
					byte[] chunk = microphone.poll(10, TimeUnit.MILLISECONDS);
					if (chunk == null)
						return 0;
					System.arraycopy(chunk, 0, audioData, offset, chunk.length);
					return chunk.length;
				} catch (InterruptedException e) {
					// An interrupted read reports AudioRecord.ERROR.
					return AudioRecord.ERROR;
				}
			}
		});
		recorder = new MediaRecorderCustom();
		MediaObject media = recorder.setOutputDirectory("clip", tmp.getRoot().getPath());
		// A SurfaceTexture on texture name 0 is enough for the shadowed camera's preview.
		recorder.startPreview(new SurfaceTexture(0));
		return media;
	}

	private static byte[] bytes(int value, int length) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) value);
		return b;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/** Feeds a frame and a chunk of sound to the recording part and waits until both are written. */
	private void feed(MediaPart part, byte[] frame, byte[] sound) throws Exception {
		// Length taken before feeding, so the wait ends once this chunk's bytes are in: at most
		// 200 tries of 10 ms.
		long pcm = new File(part.audioPath).length();
		microphone.add(sound);
		shadowOf(recorder.camera).invokePreviewCallback(frame);
		for (int i = 0; i < 200 && new File(part.audioPath).length() < pcm + sound.length; i++)
			Thread.sleep(10);
		// Runs the queued frame write on the writer looper.
		shadowOf(recorder.mHandler.getLooper()).idle();
	}

	@Test
	public void partsKeepTheirOwnFramesAndSound() throws Exception {
		MediaObject media = record();
		ShadowLooper writer = shadowOf(recorder.mHandler.getLooper());
		MediaPart first = recorder.startRecord();
		feed(first, bytes(1, 6), bytes(2, 4));
		recorder.stopRecord();
		// the preview goes on after the stop: a frame every 100 ms
		for (int i = 0; i < 4; i++) {
			shadowOf(recorder.camera).invokePreviewCallback(bytes(3, 6));
			writer.idleFor(Duration.ofMillis(100));
		}
		// Four 100 ms steps after the stop, the video file is still open, because closing waits
		// STOP_DELAY_MS; the frames sent meanwhile must still not be written, as the final check
		// of the first file shows.
		assertTrue(first.mCurrentOutputVideo != null);
		// With 400 ms already spent, only the rest of STOP_DELAY_MS is needed to close the file.
		writer.idleFor(Duration.ofMillis(MediaRecorderCustom.STOP_DELAY_MS - 400));
		assertTrue(first.mCurrentOutputVideo == null);

		recorder.mHandler.obtainMessage(3, 5, 0).sendToTarget();
		MediaPart second = recorder.startRecord();
		feed(second, bytes(4, 6), bytes(5, 4));
		// a frame queued while the writer is busy, before stopRecord, is still written
		CountDownLatch busy = new CountDownLatch(1);
		// Blocks the writer so the next frame queues behind this task.
		recorder.mHandler.post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		shadowOf(recorder.camera).invokePreviewCallback(bytes(6, 6));
		// stopRecord arrives while that frame is still queued, and the second file must still end
		// with it, bytes 6 after bytes 4.
		recorder.stopRecord();
		busy.countDown();
		writer.idle();
		// The writer is drained, then one second passes, after which the test expects the audio
		// file closed.
		writer.idleFor(Duration.ofSeconds(1));
		assertTrue(second.mCurrentOutputAudio == null);
		// a part that has stopped keeps its duration when the recorder is released
		int duration = second.duration;
		// The sleep moves the clock, so a duration recomputed on release would differ from the one
		// kept.
		Thread.sleep(10);
		recorder.release();
		// Waits for the writer's thread to end after release.
		recorder.mHandler.getLooper().getThread().join(2000);

		assertEquals(duration, second.duration);
		assertEquals(2, media.getMediaParts().size());
		assertArrayEquals(bytes(1, 6), Files.readAllBytes(new File(first.mediaPath).toPath()));
		assertArrayEquals(bytes(2, 4), Files.readAllBytes(new File(first.audioPath).toPath()));
		assertArrayEquals(concat(bytes(4, 6), bytes(6, 6)), Files.readAllBytes(new File(second.mediaPath).toPath()));
		assertArrayEquals(bytes(5, 4), Files.readAllBytes(new File(second.audioPath).toPath()));
	}

	/** A microphone that will not start. */
	@Implements(AudioRecord.class)
	public static class ShadowDeadMicrophone {
		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = ShadowDeadMicrophone.class)
	public void microphoneThatFailsToStartStopsTheRecording() throws Exception {
		record();
		MediaPart part = recorder.startRecord();
		for (int i = 0; i < 200 && part.recording; i++)
			Thread.sleep(10);
		assertFalse(part.recording);
	}

	@Test
	public void focusIsResetAfterItsDelayAndFaceDetectionRestarts() throws Exception {
		record();
		Camera camera = recorder.camera;
		Camera.Parameters parameters = camera.getParameters();
		// Declares hardware face detection so the test can check it is running again after the
		// focus reset.
		parameters.set("max-num-detected-faces-hw", 2);
		camera.setParameters(parameters);

		recorder.autoFocus();
		// The focus callback is delivered by hand, reporting success.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// One ms short of RESET_FOCUS_DELAY the state is still focused; the final ms resets it to
		// idle.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(FocusManager.RESET_FOCUS_DELAY - 1));
		assertEquals(FocusManager.STATE_FOCUSED, recorder.mFocusManager.state);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(FocusManager.STATE_IDLE, recorder.mFocusManager.state);
		// The test expects this start to throw because detection is already running.
		try {
			camera.startFaceDetection();
			fail("face detection should be running");
		} catch (RuntimeException expected) {
		}
	}
}
