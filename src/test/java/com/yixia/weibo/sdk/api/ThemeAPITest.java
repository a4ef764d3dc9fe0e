/*
 * Checks that ThemeAPI requests parse the served catalogue into theme, banner and push data. It
 * also checks that malformed JSON or a stopped server produce null, empty lists or empty banner
 * fields instead of exceptions, and that BaseAPI's request helpers add os and a default version
 * unless the caller gives one. The last test routes plain HTTP through a loopback HttpServer set
 * as the proxy, so requests to BaseAPI.BASE_URL reach it and are recorded.
 */
package com.yixia.weibo.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.yixia.weibo.sdk.model.DataResult;
import com.yixia.weibo.sdk.model.POThemeSingle;
import com.yixia.weibo.sdk.model.VideoEffectStoreBannerModel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import server.TestCatalogue;

/** ThemeAPI and BaseAPI against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ThemeAPITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void themeRequestsGiveTheServersData() throws Exception {
		// The finally block stops the server even when an assertion fails.
		StandInServer server = StandInServer.start(StandInServer.CATALOGUE);
		try {
			DataResult themes = ThemeAPI.getThemes(20);
			assertEquals(2, themes.result.size());
			// Results keep the catalogue's order, with Sakura first.
			POThemeSingle sakura = (POThemeSingle) themes.result.get(0);
			assertEquals("Sakura", sakura.themeName);
			assertEquals(5, sakura.themeType);
			assertEquals("http://api.video-app.example/themes/Sakura.zip", sakura.themeDownloadUrl);

			// The recommendation carries a type of its own, 99, unlike the store's themes.
			ArrayList<POThemeSingle> recommended = ThemeAPI.getRecommendTheme(1);
			assertEquals(1, recommended.size());
			assertEquals(99, recommended.get(0).themeType);

			VideoEffectStoreBannerModel banner = ThemeAPI.getVideoEffectStoreBannerModel();
			assertEquals("Spring themes", banner.getTitle());
			assertEquals("http://api.video-app.example/store/spring", banner.getSchemaUrl());

			// The music list maps the category onto categoryBackup and carries the music type, 3.
			ArrayList<POThemeSingle> music = ThemeAPI.getThemeMusic();
			assertEquals(1, music.size());
			assertEquals("Rain", music.get(0).themeName);
			assertEquals("Nature", music.get(0).categoryBackup);
			assertEquals(3, music.get(0).themeType);

			// getPush returns the response body as a raw string, so the test parses it itself.
			JSONObject push = new JSONObject(ThemeAPI.getPush("com.yixia.camera"));
			assertEquals(200, push.getInt("status"));
			assertEquals("yixia://open", push.getJSONObject("data").getString("openApp"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void badAnswersAndAnAbsentServerGiveEmptyResults() throws Exception {
		// write returns the catalogue, so calls chain: the themes file is not JSON and the
		// banner's result is a number instead of an object.
		StandInServer server = new TestCatalogue(tmp.newFolder()).write("m/sina_theme.json", "not json")
				.write("m/sina_banner.json", "{\"result\": 1}").serve();
		// An unparsable body gives null themes, an empty music list and a banner object whose
		// fields are null.
		assertNull(ThemeAPI.getThemes(20));
		assertTrue(ThemeAPI.getThemeMusic().isEmpty());
		assertNull(ThemeAPI.getVideoEffectStoreBannerModel().getTitle());
		server.stop();

		// With nothing listening, every call still returns: null, an empty list, a banner with
		// null fields, or a null push.
		assertNull(ThemeAPI.getThemes(20));
		assertTrue(ThemeAPI.getRecommendTheme(5).isEmpty());
		assertTrue(ThemeAPI.getThemeMusic().isEmpty());
		assertNull(ThemeAPI.getVideoEffectStoreBannerModel().getImageUrl());
		assertNull(ThemeAPI.getPush("com.yixia.camera"));
	}

	@Test
	public void helpersAddOsAndVersionUnlessGiven() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// Port 0 lets the system pick a free loopback port.
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", ex -> {
			// Records the method, the raw query and the body of each request, in arrival order.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The length 2 matches the "ok" body written next.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		echo.start();
		// With these properties plain HTTP connections go through the echo server, which sees
		// every request.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(echo.getAddress().getPort()));
		try {
			HashMap<String, Object> form = new HashMap<String, Object>();
			form.put("name", "a b");
			assertEquals("ok", BaseAPI.postRequestString(BaseAPI.BASE_URL + BaseAPI.FEEDBACK, form));
			HashMap<String, Object> own = new HashMap<String, Object>();
			own.put("version", "9");
			assertEquals("ok", BaseAPI.getRequestString(BaseAPI.BASE_URL + BaseAPI.UPDATE, own));
		} finally {
			echo.stop(0);
		}
		// The POST has no query string; its parameters travel form-encoded in the body, with the
		// space in "a b" sent as a plus.
		assertTrue(seen.get(0), seen.get(0).startsWith("POST null "));
		assertTrue(seen.get(0), seen.get(0).contains("name=a+b"));
		assertTrue(seen.get(0), seen.get(0).contains("os=android"));
		// With no version given, the helper adds 4.0.0.
		assertTrue(seen.get(0), seen.get(0).contains("version=4.0.0"));
		// The caller's version 9 is kept for the GET, and os is still added.
		assertTrue(seen.get(1), seen.get(1).contains("version=9") && seen.get(1).contains("os=android"));
	}
}
