/*
 * Exercises the download package under Robolectric: DownloaderService with ThemeDownloadHelper
 * fetching and unpacking theme zips, VideoDownloader's HTTP resume and HLS downloads,
 * DownloaderProvider's row storage, and the service pausing work when Wi-Fi turns off. Downloads
 * run on background threads, so tests poll with await, which also idles the main looper so
 * broadcasts and posted work are delivered. The info and error listeners append "what extra" or
 * "error what" strings to heard. Tests read codes from it, such as 101 entries carrying a
 * percentage and a final "103 0" after a complete download.
 */
package com.yixia.weibo.sdk.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;
import com.yixia.weibo.sdk.model.POThemeSingle;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;
import server.TestCatalogue;

/** The download package against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	private TestCatalogue catalogue;

	private StandInServer server;

	private final List<String> heard = new ArrayList<String>();

	private final VideoDownloader.OnInfoListener info = (what, extra) -> {
		heard.add(what + " " + extra);
		return true;
	};

	private final VideoDownloader.OnErrorListener error = (what, extra) -> {
		heard.add("error " + what);
		return true;
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		catalogue = new TestCatalogue(tmp.newFolder());
		server = catalogue.serve();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Creates the service, then unwraps it through its LocalBinder the way a bound client would.
	 */
	private DownloaderService service() {
		DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
		return ((DownloaderService.LocalBinder) service.onBind(null)).getService();
	}

	/**
	 * The name goes into the download url unescaped, which the "../../Evil" case relies on.
	 */
	private static POThemeSingle theme(String name, int type) {
		POThemeSingle theme = new POThemeSingle();
		theme.themeName = name;
		theme.themeDisplayName = name;
		theme.themeType = type;
		theme.themeDownloadUrl = "http://api.video-app.example/themes/" + name + ".zip";
		return theme;
	}

	/**
	 * Checks up to 200 times, 25 ms apart (about 5 s), idling the main looper each round, then
	 * fails with the given message.
	 */
	private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(what, done.getAsBoolean());
	}

	/**
	 * Counts provider rows stored for the url, to check that a repeated download adds no row.
	 */
	private int rows(String url) {
		try (Cursor c = app.getContentResolver().query(DownloaderProvider.CONTENT_URI, null, "url=?", new String[] { url }, null)) {
			return c.getCount();
		}
	}

	@Test
	public void themeDownloadsLandUnpackedAndListed() throws Exception {
		final DownloaderService service = service();
		ThemeDownloadHelper.IDownloaderService owner = () -> service;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File root = tmp.newFolder("root");
		HashMap<String, POThemeSingle> themes = new HashMap<String, POThemeSingle>();
		AtomicInteger changes = new AtomicInteger();
		// The receiver is registered before any download starts, so no progress broadcast is
		// missed.
		app.registerReceiver(ThemeDownloadHelper.getDownloaderReceiver(activity, root, themes, changes::incrementAndGet, owner),
				new IntentFilter(DownloaderService.ACTION_PROGRESS));

		POThemeSingle rain = theme("Rain", 3);
		POThemeSingle sakura = theme("Sakura", 5);
		// The last argument is the type: 3 for music, 5 for effects; the type decides the folder
		// the zip lands in.
		ThemeDownloadHelper.startDownload(rain, owner, root, themes, changes::incrementAndGet, 3);
		ThemeDownloadHelper.startDownload(sakura, owner, root, themes, changes::incrementAndGet, 5);
		await("both done", () -> rain.status == DownloaderProvider.STATUS_DONE && sakura.status == DownloaderProvider.STATUS_DONE);

		// Music goes under MusicDownloads with the zip kept and its unpacked folder beside it;
		// effects go under MusicVideoDownloads.
		assertTrue(new File(root, "Downloads/MusicDownloads/Rain.zip").exists());
		assertTrue(new File(root, "Downloads/MusicDownloads/Rain/rain.mp3").exists());
		assertTrue(new File(root, "Downloads/MusicVideoDownloads/Sakura/Sakura.json").exists());
		assertEquals(100, rain.percent);
		assertTrue(changes.get() > 2);
		POThemeSingle listed = ThemeDownloadHelper.getDownloaderList(app, 3).get(0);
		assertEquals("Rain", listed.themeName);
		// The listed extension follows the type: .mp3 for music, .mp4 for effects.
		assertEquals(".mp3", listed.fileExt);
		assertEquals(100, listed.percent);
		assertEquals(".mp4", ThemeDownloadHelper.getDownloaderList(app, 5).get(0).fileExt);

		// Starting a finished download again sets its status back to STATUS_INIT at once and
		// reuses its row, so one row remains.
		ThemeDownloadHelper.startDownload(rain, owner, root, themes, changes::incrementAndGet, 3);
		assertEquals(DownloaderProvider.STATUS_INIT, rain.status);
		await("again done", () -> rain.status == DownloaderProvider.STATUS_DONE);
		assertEquals(1, rows(rain.themeDownloadUrl));

		// A name that climbs out of root is refused: status -1 and no row is stored.
		POThemeSingle outside = theme("../../Evil", 3);
		ThemeDownloadHelper.startDownload(outside, owner, root, themes, changes::incrementAndGet, 3);
		assertEquals(-1, outside.status);
		assertEquals(0, rows(outside.themeDownloadUrl));
		// Nothing is listed for a type no download used.
		assertEquals(0, ThemeDownloadHelper.getDownloaderList(app, 98).size());
	}

	@Test
	public void httpDownloadResumesFromItsSavedOffset() throws Exception {
		// A seeded Random makes the body the same on every run.
		byte[] body = new byte[300000];
		new Random(7).nextBytes(body);
		catalogue.write("files/big.mp4", body);
		String path = new File(tmp.getRoot(), "big.mp4").getPath();
		String url = "http://api.video-app.example/files/big.mp4";

		// Leaves a partial file, so the download that follows has to resume from its length.
		cut(url, path, body.length);
		VideoDownloader.create(url, path, info, error).start();
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		assertEquals("103 0", heard.get(heard.size() - 1));
		for (String h : heard)
			assertTrue(h, !h.startsWith("101 ") || Integer.parseInt(h.substring(4)) <= 100);

		// https also maps to HTTPDownloader, while an ftp url is refused with
		// UnknownStreamException.
		assertTrue(VideoDownloader.create("https://api.video-app.example/files/big.mp4", path, info, error) instanceof HTTPDownloader);
		try {
			VideoDownloader.create("ftp://api.video-app.example/files/big.mp4", path, info, error);
			fail();
		} catch (UnknownStreamException expected) {
		}

		// a host that redirects, then ignores the range: the probe follows the redirect, and the whole
		// file that comes back is written from its start
		HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers with a 302 whose Location is the big file's url, which the proxy routes back to
		// this server.
		moved.createContext("/files/moved.mp4", ex -> {
			ex.getResponseHeaders().set("Location", url);
			ex.sendResponseHeaders(302, 5);
			ex.getResponseBody().write("moved".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		// Sends the whole file with 200 whatever Range was asked for.
		moved.createContext("/files/big.mp4", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		moved.start();
		// Only the port changes, so plain HTTP now goes through this server.
		System.setProperty("http.proxyPort", String.valueOf(moved.getAddress().getPort()));
		try {
			String movedPath = new File(tmp.getRoot(), "moved.mp4").getPath();
			cut("http://api.video-app.example/files/moved.mp4", movedPath, body.length);
			VideoDownloader.create("http://api.video-app.example/files/moved.mp4", movedPath, info, error).start();
			// The file equals the body exactly, so the whole response replaced the cut part
			// instead of being appended to it.
			assertArrayEquals(body, Files.readAllBytes(new File(movedPath).toPath()));
		} finally {
			moved.stop(0);
		}
	}

	/** Downloads the url until its first progress report, then interrupts it; a part of the file is left. */
	private void cut(String url, String path, int length) throws Exception {
		heard.clear();
		// start runs on the calling thread, so interrupting it at the first progress report stops
		// the download midway.
		VideoDownloader.create(url, path, (what, extra) -> {
			if (what == VideoDownloader.INF_PROGRESS)
				Thread.currentThread().interrupt();
			return true;
		}, error).start();
		// interrupted also clears the flag, so later blocking calls in the test are not cut short.
		assertTrue(Thread.interrupted());
		// An interrupted download reports -203.
		assertEquals("error -203", heard.remove(0));
		long cut = new File(path).length();
		assertTrue(cut > 0 && cut < length);
	}

	@Test
	public void hlsFollowsTheBestVariantAndResumesAfterACut() throws Exception {
		// 7.ts is a stale file in the output folder, and removing seg2 from the catalogue makes
		// the first run fail partway.
		File out = tmp.newFolder("hls");
		new File(out, "7.ts").createNewFile();
		new File(catalogue.dir, "files/hls/high/seg2.ts").delete();
		String url = "http://api.video-app.example/files/hls/master.m3u8";

		VideoDownloader.create(url, out.getPath(), info, error).start();
		assertEquals("error -202", heard.get(heard.size() - 1));
		// The failed run removes the stale 7.ts and leaves status.obj behind for resuming.
		assertFalse(new File(out, "7.ts").exists());
		assertTrue(new File(out, "status.obj").exists());

		// a segment large enough for several percent reports
		byte[] segment = new byte[300000];
		new Random(3).nextBytes(segment);
		// seg0 is changed on the server after the cut; the output keeping the old text shows that
		// finished segments are not fetched again.
		catalogue.write("files/hls/high/seg0.ts", "changed\n").write("files/hls/high/seg2.ts", segment);
		VideoDownloader.create(url, out.getPath(), info, error).start();
		assertEquals("103 0", heard.get(heard.size() - 1));
		assertEquals("high segment 0\nhigh segment 1\n", read(new File(out, "0.ts")));
		assertArrayEquals(segment, Files.readAllBytes(new File(out, "1.ts").toPath()));
		// Percentages must never fall, and a large segment gives at least two reports.
		int percent = 0, reports = 0;
		for (String h : heard) {
			if (h.startsWith("101 ")) {
				int next = Integer.parseInt(h.substring(4));
				assertTrue(heard.toString(), next >= percent);
				percent = next;
				reports++;
			}
		}
		assertTrue(reports >= 2);
		// The rewritten playlist names the local numbered segments, taken from the high variant,
		// with a discontinuity between them.
		assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:8,\n0.ts\n#EXT-X-DISCONTINUITY\n"
				+ "#EXTINF:2,\n1.ts\n#EXT-X-ENDLIST\n", read(new File(out, "index.m3u8")));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void providerKeepsRowsAndDeletesTheirFiles() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		File file = tmp.newFile("a.zip");
		ContentValues values = new ContentValues();
		values.put("url", "http://api.video-app.example/a.zip");
		values.put("_data", file.getPath());
		values.put("type", 3);
		// The row is inserted without a status.
		Uri row = resolver.insert(DownloaderProvider.CONTENT_URI, values);

		values.put("percent", 40);
		assertEquals(1, resolver.update(row, values, null, null));
		try (Cursor c = resolver.query(row, new String[] { "percent", "status" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(40, c.getInt(0));
			// An inserted row without a status reads back as STATUS_INIT.
			assertEquals(DownloaderProvider.STATUS_INIT, c.getInt(1));
		}
		try (Cursor c = resolver.query(DownloaderProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
		}
		// A second insert for the same url throws SQLException, so the url identifies a single
		// row.
		try {
			resolver.insert(DownloaderProvider.CONTENT_URI, values);
			fail();
		} catch (android.database.SQLException expected) {
		}

		// Deleting a row by id also removes the file named in its _data column.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(DownloaderProvider.CONTENT_URI, ContentUris.parseId(row)), null, null));
		assertFalse(file.exists());
		try {
			// A path the provider does not serve throws IllegalArgumentException.
			resolver.query(Uri.parse("content://" + DownloaderProvider.AUTHORITY + "/other"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void wifiOffPausesRunningDownloads() throws Exception {
		// The catalogue server is stopped so the slow server below answers every request.
		server.stop();
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each request blocks until release, which keeps the download running while the Wi-Fi
		// broadcasts are sent.
		slow.createContext("/", ex -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The 404 carries no body; it is only sent once the test releases the handler.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		slow.start();
		System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
		try {
			DownloaderService service = service();
			ContentValues values = new ContentValues();
			values.put("url", "http://api.video-app.example/files/slow.mp4");
			assertTrue(service.startDownload("http://api.video-app.example/files/slow.mp4", "slow.mp4", tmp.getRoot().getPath(), values));
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// A running download shows exactly one notification.
			await("running", () -> status() == DownloaderProvider.STATUS_ING);
			assertEquals(1, shadowOf(notifications).size());

			// Wi-Fi turning on leaves a running download as it is.
			app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra("wifi_state", WifiManager.WIFI_STATE_ENABLED));
			shadowOf(getMainLooper()).idle();
			assertEquals(DownloaderProvider.STATUS_ING, status());

			// Wi-Fi turning off pauses the download and removes its notification.
			app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra("wifi_state", WifiManager.WIFI_STATE_DISABLED));
			shadowOf(getMainLooper()).idle();
			assertEquals(DownloaderProvider.STATUS_PAUSE, status());
			assertEquals(0, shadowOf(notifications).size());
		} finally {
			// Releasing first lets the blocked handler finish before the server stops.
			release.countDown();
			slow.stop(0);
		}
	}

	/**
	 * Reads the status of the first row, or -1 when there is none.
	 */
	private int status() {
		try (Cursor c = app.getContentResolver().query(DownloaderProvider.CONTENT_URI, new String[] { "status" }, null, null, null)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}
}
