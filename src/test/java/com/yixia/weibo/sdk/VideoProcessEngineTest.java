/*
 * Drives VideoProcessEngine under Robolectric against a catalogue served over HTTP by
 * StandInServer. It covers loading and refreshing the effect store, listing music from installed
 * themes, finished downloads and the online list, scanning a folder for audio, and downloading
 * effects and music. Every listener pushes what it receives into the shared heard queue in arrival
 * order, so each test reads results back with poll or next in the order they were reported.
 * AsyncTask work runs inline, and the main looper is idled after each asynchronous call so
 * callbacks have run before the queue is read.
 */
package com.yixia.weibo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.yixia.weibo.sdk.cache.CacheUtils;
import com.yixia.weibo.sdk.download.DownloaderProvider;
import com.yixia.weibo.sdk.model.VideoEffectModel;
import com.yixia.weibo.sdk.model.VideoEffectStoreModel;
import com.yixia.weibo.sdk.model.VideoMusicModel;
import com.yixia.weibo.sdk.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StandInServer;
import server.TestCatalogue;

/** VideoProcessEngine's stores, local music and asset downloads against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoProcessEngineTest {

	/**
	 * A fresh folder per test holds the served catalogue, the themes folder and any download rows'
	 * files, so nothing carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	private TestCatalogue catalogue;

	private StandInServer server;

	/**
	 * The folder the engine reads installed themes from; install copies catalogue themes into it
	 * as if they had been downloaded and unpacked.
	 */
	private File themes;

	private VideoProcessEngine engine;

	/** What the listeners heard, in order. */
	private final BlockingQueue<Object> heard = new ArrayBlockingQueue<Object>(200);

	/**
	 * Pushes two entries per callback, the model (or the string "null" when there is none) and
	 * then "success code", so each callback must be read back with two polls in that order.
	 */
	private final VideoProcessEngine.OnStoreDataLoadListener storeListener = new VideoProcessEngine.OnStoreDataLoadListener() {
		@Override
		public void onCompeltedFromNet(VideoEffectStoreModel model, boolean success, int code) {
			heard.add(model == null ? "null" : model);
			heard.add(success + " " + code);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Makes AsyncTask background work run on the calling thread, so idling the main looper is
		// enough to deliver results; without it the callbacks could arrive after the asserts.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		app = RuntimeEnvironment.getApplication();
		catalogue = new TestCatalogue(tmp.newFolder());
		server = catalogue.serve();
		themes = tmp.newFolder("themes");
		engine = new VideoProcessEngine(app, themes);
		// userAuthority is static, so it is reset here; the music store test raises it, and the
		// new value would otherwise leak into later tests.
		VideoProcessEngine.userAuthority = 0;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Copies one theme folder from the catalogue into themes, giving the engine an already
	 * installed theme without a download.
	 */
	private void install(String theme) throws Exception {
		File from = new File(StandInServer.CATALOGUE, "themes/" + theme);
		File to = new File(themes, theme);
		to.mkdirs();
		for (File f : from.listFiles())
			Files.copy(f.toPath(), new File(to, f.getName()).toPath());
	}

	@Test
	public void effectStoreLoadsCachesAndListsTheServersEffects() throws Exception {
		engine.loadEffectStore(storeListener);
		shadowOf(getMainLooper()).idle();

		// The model is queued before the "success code" entry, so this poll and the next are order
		// dependent.
		VideoEffectStoreModel store = (VideoEffectStoreModel) heard.poll();
		assertEquals("true 0", heard.poll());
		assertEquals("Spring themes", store.getVideoEffectStoreBannerModel().getTitle());
		assertEquals("Sakura", store.getVideoEffectModels().get(0).effectName);
		assertEquals(5, store.getVideoEffectModels().get(0).effectType);
		// Loading also writes the online effects to the cache, in the store's order, so Honey sits
		// second behind Sakura.
		List<?> cached = CacheUtils.getOnlineEffectList(app);
		assertEquals("Honey", ((VideoEffectModel) cached.get(1)).effectName);
		assertEquals(2, engine.themeDownloadList.size());

		// Sakura is downloaded already: the refreshed store holds the downloaded model
		ContentValues row = new ContentValues();
		// The row looks like a finished download: ext1 names the theme, and type 5 matches the
		// effect type Sakura has in the store.
		row.put("url", "http://api.video-app.example/themes/Sakura.zip");
		row.put("_data", new File(tmp.getRoot(), "Sakura.zip").getPath());
		row.put("ext1", "Sakura");
		row.put("type", 5);
		row.put("status", DownloaderProvider.STATUS_DONE);
		app.getContentResolver().insert(DownloaderProvider.CONTENT_URI, row);
		// loadMVEffects runs before the refresh so the engine knows the downloaded model; the
		// refreshed store then holds that model in Sakura's place.
		engine.loadMVEffects();
		engine.refreshEffectStore(storeListener);
		shadowOf(getMainLooper()).idle();
		List<VideoEffectModel> refreshed = ((VideoEffectStoreModel) heard.poll()).getVideoEffectModels();
		assertEquals(2, refreshed.size());
		assertEquals(engine.mvVideoEffectFuncModel.downloadedEffectModels.get(0), refreshed.get(0));
		assertEquals("Honey", refreshed.get(1).effectName);
		assertEquals("true 0", heard.poll());
		// The list grows from 2 after the first load to 4 after the refresh.
		assertEquals(4, engine.themeDownloadList.size());
	}

	@Test
	public void emptyStoreFails() throws Exception {
		// An empty result array makes both the load and the refresh report failure.
		catalogue.write("m/sina_theme.json", "{\"result\": []}");
		engine.loadEffectStore(storeListener);
		engine.refreshEffectStore(storeListener);
		// One idle delivers the callbacks of both calls, queued in call order.
		shadowOf(getMainLooper()).idle();

		// The load reports an empty store with "false 1", while the refresh reports no model at
		// all with the same code.
		assertTrue(((VideoEffectStoreModel) heard.poll()).getVideoEffectModels().isEmpty());
		assertEquals("false 1", heard.poll());
		assertEquals("null", heard.poll());
		assertEquals("false 1", heard.poll());
		assertNull(engine.themeDownloadList);
	}

	@Test
	public void musicStoreListsNoLocalMvDownloadedAndOnlineMusic() throws Exception {
		install("Rain");
		install("Sakura");
		// Sepia is marked as a filter and has no music, and the expected list leaves it out.
		new File(themes, "Sepia").mkdirs();
		Files.write(new File(themes, "Sepia/Sepia.json").toPath(), "{\"themeName\": \"Sepia\", \"isFilter\": true}".getBytes());
		// a music download unpacked beside its zip
		File wind = new File(tmp.getRoot(), "Wind");
		wind.mkdirs();
		Files.write(new File(wind, "Wind.json").toPath(), "{\"themeName\": \"Wind\", \"music\": [{\"musicName\": \"wind\"}]}".getBytes());
		new File(wind, "wind.mp3").createNewFile();
		ContentValues row = new ContentValues();
		row.put("url", "http://api.video-app.example/themes/Wind.zip");
		row.put("_data", new File(tmp.getRoot(), "Wind.zip").getPath());
		row.put("ext1", "Wind");
		row.put("title", "Wind");
		row.put("type", 3);
		row.put("status", DownloaderProvider.STATUS_DONE);
		app.getContentResolver().insert(DownloaderProvider.CONTENT_URI, row);
		VideoProcessEngine.OnMusicStoreDataLoadListener listener = new VideoProcessEngine.OnMusicStoreDataLoadListener() {
			@Override
			public void onCompeltedFromNet(List<VideoMusicModel> musics, boolean success, int code) {
				List<String> titles = new ArrayList<String>();
				for (VideoMusicModel m : musics)
					titles.add(m.musicTitle);
				heard.add(titles + " " + success + " " + code);
			}
		};

		engine.loadMusicStore(listener);
		shadowOf(getMainLooper()).idle();
		// Order: the no-music entry first, then the installed themes, then the finished download;
		// Sepia is absent.
		assertEquals("[" + Constants.NONE_MUSIC_EFFECTNAME_CHINESE + ", Rain, Sakura, Wind] true 0", heard.poll());
		assertEquals(4, CacheUtils.getCacheMusicList(app).size());
		assertTrue(new File(engine.musicDownloadList.get(1).musicPath).exists());
		// Wind's music path resolves to the mp3 inside the folder beside its zip.
		assertEquals(new File(wind, "wind.mp3").getPath(), engine.musicDownloadList.get(3).musicPath);

		// With this authority the online music list is appended after the local entries.
		VideoProcessEngine.userAuthority = Constants.SINA_AUTHORITY;
		engine.loadMusicStore(listener);
		shadowOf(getMainLooper()).idle();
		assertEquals("[" + Constants.NONE_MUSIC_EFFECTNAME_CHINESE + ", Rain, Sakura, Wind, 雨声] true 0", heard.poll());
	}

	@Test
	public void localMusicIsTheAudioFilesOfAFolder() throws Exception {
		File dir = tmp.newFolder("music");
		new File(dir, "song.mp3").createNewFile();
		new File(dir, "voice.wav").createNewFile();
		// The text file is not an audio file, so only song and voice come back, with their
		// extensions dropped.
		new File(dir, "notes.txt").createNewFile();
		VideoProcessEngine.OnLocalMusicLoadListener listener = new VideoProcessEngine.OnLocalMusicLoadListener() {
			@Override
			public void onSuccess(ArrayList<VideoMusicModel> musics) {
				List<String> names = new ArrayList<String>();
				for (VideoMusicModel m : musics)
					names.add(m.musicName);
				// Sorted because folder listing order is not fixed.
				java.util.Collections.sort(names);
				heard.add(names);
			}

			@Override
			public void onFailed() {
				heard.add("failed");
			}
		};

		engine.loadLocalMusic(dir.getPath(), listener);
		// An empty folder still reaches onSuccess with an empty list, not onFailed.
		engine.loadLocalMusic(tmp.newFolder("empty").getPath(), listener);
		shadowOf(getMainLooper()).idle();
		assertEquals("[song, voice]", heard.poll().toString());
		assertEquals("[]", heard.poll().toString());
	}

	/**
	 * Records each callback in order; progress goes in as an Integer so next can skip it.
	 */
	private OnAssetDownloadListener assetListener() {
		return new OnAssetDownloadListener() {
			@Override
			public void onSuccess() {
				heard.add("success");
			}

			@Override
			public void onSuccess(VideoEffectModel model) {
				heard.add(model);
			}

			@Override
			public void onProgressChanged(int progress) {
				heard.add(progress);
			}

			@Override
			public void onFailed(int what) {
				heard.add("failed " + what);
			}
		};
	}

	/** The next thing heard that is not a progress. */
	private Object next() throws InterruptedException {
		// Blocks up to 10 s per poll because downloads finish on other threads; returns null if
		// nothing arrives in time.
		Object o;
		do {
			o = heard.poll(10, TimeUnit.SECONDS);
		} while (o instanceof Integer);
		return o;
	}

	/** The README's example: the engine loads the store and downloads its first effect. */
	@Test
	public void readmeExampleLoadsTheStoreAndDownloadsAnEffect() throws Exception {
		// The download completes after idle returns, so the test waits on this latch, counted down
		// in onSuccess(VideoEffectModel), for up to 10 s.
		final java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
		Context context = app;
		// README example, from here
		final VideoProcessEngine engine = new VideoProcessEngine(context, new File(context.getFilesDir(), "themes"));
		engine.loadEffectStore(new VideoProcessEngine.OnStoreDataLoadListener() {
			@Override
			public void onCompeltedFromNet(VideoEffectStoreModel store, boolean success, int code) {
				// A failed load hands no usable store, so nothing is downloaded.
				if (!success)
					return;
				engine.downloadEffect(store.getVideoEffectModels().get(0), new OnAssetDownloadListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onSuccess(VideoEffectModel effect) {
						Log.d("demo", effect.effectName + " is ready");
						ready.countDown();
					}

					@Override
					public void onProgressChanged(int progress) {
					}

					@Override
					public void onFailed(int what) {
						Log.e("demo", "download failed: " + what);
					}
				});
			}
		});
		// to here
		shadowOf(getMainLooper()).idle();
		assertTrue(ready.await(10, TimeUnit.SECONDS));
		// The downloaded zip is unpacked into a folder named after the effect under the engine's
		// themes folder.
		assertTrue(new File(context.getFilesDir(), "themes/Sakura/Sakura.json").exists());
		assertEquals("Sakura", engine.loadMVEffects().currentEffectModels.get(0).effectName);
	}

	@Test
	public void effectMissingOnTheServerFails() throws Exception {
		// The catalogue has no Gone.zip, so the request fails.
		VideoEffectModel gone = new VideoEffectModel();
		gone.effectName = "Gone";
		gone.effectDownloadUrl = "http://api.video-app.example/themes/Gone.zip";
		engine.downloadEffect(gone, assetListener());
		// The failure is reported as -202, and no theme folder is left behind.
		assertEquals("failed -202", next());
		assertFalse(new File(themes, "Gone").exists());
	}

	@Test
	public void musicIsAppliedAtOnceOrAfterItsDownload() throws Exception {
		install("Sakura");
		// rain comes from the online list and still needs a download; sakura comes from an
		// installed theme.
		VideoMusicModel rain = engine.getOnlineMusic().get(0);
		VideoMusicModel sakura = engine.loadMVMusicData().get(0);
		VideoProcessEngine.OnMusicApplyListener listener = new VideoProcessEngine.OnMusicApplyListener() {
			@Override
			public void downloadAssetsProcess(int progress) {
				heard.add(progress);
			}

			@Override
			public void downloadAssetsSuccess(VideoEffectModel model) {
				heard.add(model);
			}

			@Override
			public void onFailed(int what) {
				heard.add("failed " + what);
			}
		};

		// Installed music is applied at once: downloadAssetsSuccess runs before applyMusic
		// returns, so a plain poll finds it.
		engine.applyMusic(sakura, listener);
		assertEquals(sakura, heard.poll());
		// Online music is downloaded first; next waits and skips the progress reports.
		engine.applyMusic(rain, listener);
		assertEquals(rain, next());
		assertEquals(100, rain.downloadProgress);
		assertEquals("Rain", engine.getLocalMusic().get(0).effectName);
		assertTrue(new File(rain.musicPath).exists());
		// Once the download finishes, its task is no longer held in the pool under its url.
		assertFalse(engine.mThreadPool.hasTask(rain.effectDownloadUrl));
	}
}
