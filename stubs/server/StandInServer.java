/*
 * Stand-in for the API host http://api.video-app.example/, which cannot be had here. A small HTTP
 * server (JDK com.sun.net.httpserver) on 127.0.0.1 that the code reaches through the JVM's standard
 * proxy properties, so the code's URLs stay as they are. It answers from a catalogue folder
 * (stubs/catalogue, or one that a test writes), so its answers follow the catalogue:
 *   /m/sina_theme.json            the themes of m/sina_theme.json of the asked type, paged by page/per
 *   /m/sina_recommend_theme.json  at most size themes of m/sina_recommend_theme.json
 *   /m/sdkpush.json               the entry of m/sdkpush.json for pn, status 404 when there is none
 *   /themes/<name>.zip            the folder themes/<name>/ zipped
 *   anything else                 the catalogue's file, with Content-Length, ETag, Last-Modified and
 *                                 Range (206); 404 when it is not there
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * handle picks the route by path, and any exception becomes a 500 whose body is the exception's
 * text. inside keeps served paths within the catalogue folder. JSON answers always carry HTTP
 * status 200, with the answer's own status in the body, so a push miss is 200 with status 404
 * inside.
 */
public class StandInServer {

	public static final File CATALOGUE = new File("stubs/catalogue");

	private final HttpServer server;

	private final File catalogue;

	private StandInServer(File catalogue) throws IOException {
		this.catalogue = catalogue;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on a free port and points the JVM's HTTP proxy at it. */
	public static StandInServer start(File catalogue) throws IOException {
		StandInServer s = new StandInServer(catalogue);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
		return s;
	}

	/** Stops answering; the proxy properties stay, so the host is then away. */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/m/sina_theme.json")) {
				JSONArray all = json("m/sina_theme.json").getJSONArray("result");
				int type = Integer.parseInt(query.get("type"));
				int page = Integer.parseInt(query.getOrDefault("page", "1"));
				int per = Integer.parseInt(query.getOrDefault("per", "20"));
				JSONArray result = new JSONArray();
				int seen = 0;
				for (int i = 0; i < all.length(); i++) {
					JSONObject theme = all.getJSONObject(i);
					if (theme.optInt("type") != type)
						continue;
					if (seen >= (page - 1) * per && seen < page * per)
						result.put(theme);
					seen++;
				}
				reply(ex, new JSONObject().put("status", 200).put("result", result));
			} else if (path.equals("/m/sina_recommend_theme.json")) {
				JSONArray all = json("m/sina_recommend_theme.json").getJSONArray("result");
				int size = Integer.parseInt(query.get("size"));
				JSONArray result = new JSONArray();
				for (int i = 0; i < all.length() && i < size; i++)
					result.put(all.get(i));
				reply(ex, new JSONObject().put("status", 200).put("result", result));
			} else if (path.equals("/m/sdkpush.json")) {
				JSONObject data = json("m/sdkpush.json").optJSONObject(query.get("pn"));
				reply(ex, data == null ? new JSONObject().put("status", 404).put("msg", "no push for " + query.get("pn"))
						: new JSONObject().put("status", 200).put("data", data));
			} else if (path.startsWith("/themes/") && path.endsWith(".zip")) {
				File dir = new File(catalogue, path.substring(1, path.length() - 4));
				if (!inside(dir) || !dir.isDirectory()) {
					send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
					for (File f : dir.listFiles()) {
						zip.putNextEntry(new ZipEntry(f.getName()));
						zip.write(Files.readAllBytes(f.toPath()));
						zip.closeEntry();
					}
				}
				send(ex, 200, bytes.toByteArray());
			} else {
				serveFile(ex, new File(catalogue, path.substring(1)));
			}
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, File file) throws IOException {
		if (!inside(file) || !file.isFile()) {
			send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String etag = "\"" + Long.toHexString(file.lastModified()) + "-" + Integer.toHexString(body.length) + "\"";
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		String lastModified = http.format(new Date(file.lastModified()));
		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Last-Modified", lastModified);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		String ifRange = ex.getRequestHeaders().getFirst("If-Range");
		boolean sameFile = ifRange == null || ifRange.equals(etag) || ifRange.equals(lastModified);
		if (range != null && range.startsWith("bytes=") && sameFile) {
			// Only a single bytes=from-to or bytes=from- range is read. A suffix range such as
			// bytes=-500, or a list of ranges, fails parseInt and gives a 500, unlike HTTP
			// servers, which send the last 500 bytes or the listed parts.
			String[] bounds = range.substring(6).split("-", 2);
			int from = Integer.parseInt(bounds[0]);
			int to = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
			if (from >= body.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			byte[] part = new byte[to - from + 1];
			System.arraycopy(body, from, part, 0, part.length);
			send(ex, 206, part);
		} else {
			send(ex, 200, body);
		}
	}

	private boolean inside(File file) throws IOException {
		return file.getCanonicalPath().startsWith(catalogue.getCanonicalPath() + File.separator);
	}

	private JSONObject json(String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(catalogue, name).toPath()), StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw == null)
			return params;
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static void reply(HttpExchange ex, JSONObject body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
