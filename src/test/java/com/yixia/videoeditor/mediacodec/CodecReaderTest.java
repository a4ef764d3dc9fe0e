/*
 * Drives the video and audio codec readers the way the native engine does, with Robolectric
 * shadows replacing the engine's callbacks so that every notification lands in the shared heard
 * list as a short string. setUp registers pass-through decoders for AVC and AAC and two files: a
 * one-second 320x240 video and a mono 44.1 kHz audio track. Tests send the readers numbered
 * commands, then pump the main looper so the SurfaceTexture's frame callback reaches the reader,
 * and compare what was heard. The heard list is static, shared by both shadows and cleared before
 * each test.
 */
package com.yixia.videoeditor.mediacodec;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the native video engine: it drives the codec readers as the engine does and hears
 * their callbacks, over the host's extractor, codecs, EGL and SurfaceTexture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CodecReaderTest.ShadowNativeEngine.class, CodecReaderTest.ShadowNativeAudio.class })
public class CodecReaderTest {

	/** What the engine heard: "info texture WxH", "command:error" per frame, or "audio source pin size channels". */
	static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	/** The native side of the video reader. */
	@Implements(AndroidMediaCodecVideoReader.class)
	public static class ShadowNativeEngine {
		@Implementation
		protected void notifyVideoFrame(int sourceID, int pin, long frameTimeUs, int command, int error) {
			// Only the command and the error are kept, so the order and outcome of frames can be
			// compared as strings like 1:0.
			heard.add(command + ":" + error);
		}

		/**
		 * The texture id can differ between runs, so tests check only this entry's prefix and its
		 * size suffix.
		 */
		@Implementation
		protected void notifyVideoInfo(int sourceID, int pin, int textureID, int width, int height) {
			heard.add("info " + textureID + " " + width + "x" + height);
		}
	}

	/** The native side of the audio reader. */
	@Implements(AndroidMediaCodecAudioReader.class)
	public static class ShadowNativeAudio {
		/**
		 * Source id and pin are kept for audio so a test can check that the reader passes on the
		 * values it was built with, such as 7 and 2.
		 */
		@Implementation
		protected void notifyAudioSamples(int sourceID, int pin, int size, int channels) {
			heard.add("audio " + sourceID + " " + pin + " " + size + " " + channels);
		}
	}

	/** The host's extractor, its samples 200 ms apart. */
	@Implements(MediaExtractor.class)
	public static class ShadowTimedExtractor extends ShadowMediaExtractor {
		/**
		 * Sample time in microseconds: 0 before the first advance and 200000 more after each, so
		 * samples sit at 0, 200 and 400 ms.
		 */
		private long time;

		@Implementation
		protected boolean advance() {
			// Counted before super.advance, so the time moves even on the call that runs past the
			// last sample.
			time += 200000;
			return super.advance();
		}

		@Implementation
		protected long getSampleTime() {
			return time;
		}
	}

	/**
	 * Frames the decoders made; a video decoder draws each that holds data into its output Surface,
	 * and nothing for the empty end-of-stream buffer, as a device's does.
	 */
	private final AtomicInteger decoded = new AtomicInteger();

	@Before
	public void setUp() {
		heard.clear();
		// Each mime gets a decoder that copies input to output unchanged and counts every buffer,
		// so the decoded counter shows whether a call decoded anything.
		for (String mime : new String[] { "video/avc", "audio/mp4a-latm" }) {
			ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(16, 16, new ShadowMediaCodec.CodecConfig.Codec() {
				private Surface surface;

				@Override
				public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
					// Only a decoder configured with a Surface draws; one configured with none
					// just counts its buffers.
					this.surface = surface;
				}

				@Override
				public void process(ByteBuffer in, ByteBuffer out) {
					// Read before put, because put drains the input and afterwards it would never
					// have bytes left, hiding the end-of-stream buffer.
					boolean data = in.hasRemaining();
					out.put(in);
					decoded.incrementAndGet();
					// Posting a canvas fires the SurfaceTexture's frame-available callback through
					// the main looper, which pump then runs.
					if (surface != null && data)
						surface.unlockCanvasAndPost(surface.lockCanvas(null));
				}
			}));
		}
		// The 320x240 size is what the info entry must report.
		MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
		video.setLong(MediaFormat.KEY_DURATION, 1000000L);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("/video.mp4"), video, new byte[48]);
		// One channel, which is the last number of each audio entry.
		MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("/audio.m4a"), audio, new byte[64]);
	}

	// Reads a private field by reflection; only fields declared on the object's own class are
	// found, not inherited ones.
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Hands the reader its frames one at a time, each once it has taken the one before, for at most
	 * steps of 2 ms or until the condition holds; tells whether it holds.
	 */
	private static boolean pump(AndroidMediaCodecVideoReader reader, int steps, BooleanSupplier until) throws Exception {
		// m_frameAvailable is true while the surface holds a frame the reader has not taken; a
		// looper task runs only when it is false, so at most one frame is ever pending, as the
		// surface demands.
		OutputSurface surface = (OutputSurface) field(reader, "m_outputSurface");
		for (int i = 0; i < steps && !until.getAsBoolean(); i++) {
			if (!(Boolean) field(surface, "m_frameAvailable"))
				shadowOf(getMainLooper()).runOneTask();
			// The sleep gives the reader thread time to take the frame; 2000 steps allow about
			// four seconds.
			Thread.sleep(2);
		}
		return until.getAsBoolean();
	}

	private static void pump(AndroidMediaCodecVideoReader reader, BooleanSupplier until) throws Exception {
		// The heard list is the failure message, so a timeout shows what the engine did get.
		assertTrue(heard.toString(), pump(reader, 2000, until));
	}

	private static AndroidMediaCodecVideoReader open(String path) {
		AndroidMediaCodecVideoReader reader = new AndroidMediaCodecVideoReader(1, 0);
		assertTrue(reader.openFile(path));
		return reader;
	}

	@Test
	public void videoFramesAreReportedUntilTheEnd() throws Exception {
		final AndroidMediaCodecVideoReader reader = open("/video.mp4");
		// The info entry must come first, before any frame command is sent.
		reader.startPlayback();
		assertEquals("info", heard.get(0).substring(0, 4));
		assertTrue(heard.get(0), heard.get(0).endsWith(" 320x240"));

		reader.sendMessage(1, 0);
		pump(reader, () -> reader.m_curTextureFrameTimestamp == 0);
		reader.sendMessage(2, 0);
		pump(reader, () -> heard.contains("1:1"));
		// Three good frames, then 1:1 once the frames run out; index 0, the info entry, is
		// skipped.
		assertEquals("[1:0, 1:0, 1:0, 1:1]", heard.subList(1, heard.size()).toString());

		int frames = decoded.get();
		// seekFrame must succeed with 0 and decode nothing new, which the unchanged counter
		// proves.
		assertEquals(0, reader.seekFrame(50000));
		assertEquals(frames, decoded.get());
		reader.sendMessage(0, 2000000);
		pump(reader, () -> heard.contains("0:1"));

		// After exit the thread must end and release both its decoder and the output Surface, read
		// by reflection because they are private.
		reader.exit();
		reader.join(2000);
		assertFalse(reader.isAlive());
		assertNull(field(reader, "m_decoder"));
		assertNull(field(field(reader, "m_outputSurface"), "m_surface"));
		// startPlayback opened nothing a second time
		assertEquals(1, ShadowLog.getLogsForTag("AndroidMediaCodecVideoReader").stream().filter(l -> l.msg.startsWith("mcsrc openFile")).count());
	}

	@Test
	public void pausedDecodingStopsTheFrameLoop() throws Exception {
		final AndroidMediaCodecVideoReader reader = open("/video.mp4");
		reader.sendMessage(1, 0);
		pump(reader, () -> reader.m_curTextureFrameTimestamp == 0);
		reader.sendMessage(2, 0);
		pump(reader, () -> heard.size() > 2);
		// One frame already under way may still arrive after the pause, but a second extra one
		// within 100 steps fails the test.
		reader.pauseDecoing();
		int atPause = heard.size();
		pump(reader, () -> heard.size() > atPause);
		assertFalse(pump(reader, 100, () -> heard.size() > atPause + 1));
		assertFalse(heard.contains("1:1"));
		reader.exit();
	}

	@Test
	public void fileWithoutTheTrackFailsEveryCall() throws Exception {
		final AndroidMediaCodecVideoReader reader = open("/audio.m4a");
		// The audio file has no video track, so preparing fails with 2, and the later commands 0
		// and 2 are answered as 0:2 and 1:1.
		assertEquals(2, reader.preparePlayback(0));
		reader.sendMessage(0, 0);
		reader.sendMessage(2, 0);
		// Polled without pumping, since no frame is ever drawn without a track.
		for (int i = 0; i < 500 && heard.size() < 2; i++)
			Thread.sleep(2);
		assertEquals("[0:2, 1:1]", heard.toString());
		reader.exit();

		// The reverse for audio: the video file has no audio track, so preparing also returns 2.
		AndroidMediaCodecAudioReader audio = new AndroidMediaCodecAudioReader(1, 0, "/video.mp4");
		assertEquals(2, audio.preparePlayback(0));
	}

	@Test
	@Config(shadows = ShadowTimedExtractor.class)
	public void audioFrameReachesTheEngineOnceForOneTime() throws Exception {
		AndroidMediaCodecAudioReader reader = new AndroidMediaCodecAudioReader(7, 2, "/audio.m4a");
		// Preparing at time 0 decodes and reports the first frame once, with source 7, pin 2, 16
		// bytes and 1 channel.
		assertEquals(0, reader.preparePlayback(0));
		assertEquals("[audio 7 2 16 1]", heard.toString());
		int frames = decoded.get();
		// Preparing the same time again decodes nothing and reports nothing new.
		assertEquals(0, reader.preparePlayback(0));
		assertEquals(frames, decoded.get());
		assertEquals(1, heard.size());

		// the frame at 200 ms is passed over on the way to 500 ms
		assertEquals(0, reader.preparePlayback(500000));
		// 400000 is the last 200 ms step not beyond 500000, and only that frame is reported,
		// bringing the count to 2.
		assertEquals(400000L, field(reader, "m_curAudioFrameTimestamp"));
		assertEquals(2, heard.size());
	}

	/** Takes every input buffer of the codec and queues it empty, so each is held until its output is released. */
	private static void holdInputs(Object codec) {
		// Stops when dequeueInputBuffer returns a negative value, meaning no free input buffer is
		// left.
		for (int i; (i = ((MediaCodec) codec).dequeueInputBuffer(0)) >= 0;)
			((MediaCodec) codec).queueInputBuffer(i, 0, 0, 0, 0);
	}

	@Test
	public void readersDrainTheOutputWhileEveryInputIsHeld() throws Exception {
		final AndroidMediaCodecAudioReader audio = new AndroidMediaCodecAudioReader(7, 2, "/audio.m4a");
		holdInputs(field(audio, "m_decoder"));
		// Prepared on its own thread, so a reader stuck waiting for input shows as a thread still
		// alive after two seconds instead of blocking the test.
		Thread prepare = new Thread(() -> audio.preparePlayback(0));
		prepare.start();
		prepare.join(2000);
		assertFalse(prepare.isAlive());
		// Size 0: the frame reported is one of the empty inputs queued by holdInputs.
		assertEquals("[audio 7 2 0 1]", heard.toString());

		final AndroidMediaCodecVideoReader video = open("/video.mp4");
		holdInputs(field(video, "m_decoder"));
		video.sendMessage(1, 0);
		// The video reader must also reach its first frame with every input already taken.
		pump(video, () -> video.m_curTextureFrameTimestamp == 0);
		video.exit();
	}

	@Test
	public void outputSurfaceTakesOneFrameAtATime() throws Exception {
		OutputSurface surface = new OutputSurface(64, 48);
		assertNotNull(surface.getSurface());
		assertTrue(surface.GetTextureID() != 0);
		// Drawing once and running the main looper delivers a frame, so awaitNewImage returns
		// true.
		surface.getSurface().unlockCanvasAndPost(surface.getSurface().lockCanvas(null));
		shadowOf(getMainLooper()).idle();
		assertTrue(surface.awaitNewImage());

		// A frame left pending makes a second callback throw; release is then called twice, and
		// the second call must not throw.
		surface.onFrameAvailable(null);
		try {
			surface.onFrameAvailable(null);
			fail("a second frame before the first is taken must throw");
		} catch (RuntimeException expected) {
		}
		surface.release();
		surface.release();
	}
}
