/*
 * Stands in for the app's back end: the content API (ContentApi), the user API (UserApi), the
 * analytics collector, the error-report upload, the YouTube video look-up and the image files,
 * on 127.0.0.1 (or the address in system property backend.ip) ports 80 (HTTP) and 443 (HTTPS). Requests are routed by path only; the app's
 * host names are pointed here by the hosts file next to this folder (-Djdk.net.hosts.file).
 * Data comes from stubs/server/data (system property backend.dir names stubs/server); all
 * state is kept in memory.
 * keystore.jks / truststore.jks (password changeit) were made with: keytool -genkeypair
 * -alias backend -keyalg RSA -keysize 2048 -validity 7300 -dname "CN=backend stand-in"
 * -ext SAN=dns:<every https host in src/main/java> -keystore keystore.jks -storetype JKS, then
 * keytool -exportcert and keytool -importcert of that certificate into truststore.jks.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final File DIR = new File(System.getProperty("backend.dir", "stubs/server"));
	static final String JSON = "application/json;charset=utf-8", TEXT = "text/plain;charset=utf-8";
	/** Analytics events and error reports the app sent, newest last. */
	static final List<JsonObject> collected = new ArrayList<>();
	private static ContentApi content;
	private static UserApi users;
	private static boolean started;

	private BackendServer() {
	}

	/** Starts both servers once; returns when they are listening. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			content = new ContentApi(load("catalog.json"), load("extras.json"));
			users = new UserApi(load("community.json"), content.images);
			String ip = System.getProperty("backend.ip", "127.0.0.1");
			HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(new File(DIR, "keystore.jks"))) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// Sets the JDK's TLS classes up now: a provider a test installs later (Conscrypt) cannot.
			ssl.createSSLEngine().getSupportedCipherSuites();
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			// Threads inherit daemon status, so the dispatcher threads are started from a daemon.
			Thread starter = new Thread(() -> {
				for (HttpServer s : new HttpServer[] {http, https}) {
					s.createContext("/", BackendServer::serve);
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "backend");
						t.setDaemon(true);
						return t;
					}));
					s.start();
				}
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("back-end stand-in did not start", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("back end listening on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	private static void serve(HttpExchange ex) {
		Resp r;
		try {
			Req q = new Req(ex);
			synchronized (BackendServer.class) {
				r = route(q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Resp(500, TEXT, new byte[0]);
		}
		try (OutputStream out = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			out.write(r.body);
		} catch (Exception e) {
			// the client went away
		}
	}

	private static Resp route(Req q) throws Exception {
		String p = q.path;
		if (p.startsWith("/mangaapi/android/")) {
			return content.handle(q.from(2));
		} else if (p.startsWith("/usermanagerapi/usermanager/")) {
			return users.handle(q.from(2));
		} else if (p.startsWith("/files/")) {
			return file(q.from(1));
		} else if (p.startsWith("/DataCollection/data/collection/")) {
			collected.add(obj("kind", q.from(3).seg(0), "query", GSON.toJsonTree(q.query), "country",
					q.ex.getRequestHeaders().getFirst("Accept-Language-country"), "time", now()));
			return text("1");
		} else if (p.equals("/cdn-cgi/trace")) {
			return text("h=" + q.host + "\nip=" + q.ex.getRemoteAddress().getAddress().getHostAddress() + "\nts="
					+ System.currentTimeMillis() / 1000 + "\nvisit_scheme=" + (q.ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http")
					+ "\nuag=" + q.ex.getRequestHeaders().getFirst("User-Agent") + "\n");
		} else if (p.equals("/upload") && q.post) {
			collected.add(obj("kind", "error-report", "report", q.json(), "time", now()));
			return text("1");
		} else if (p.equals("/youtube/v3/videos")) {
			return json(content.videos(q.q("id")));
		}
		return new Resp(404, TEXT, new byte[0]);
	}

	/** /files/p/{chapterId}/{n}.png is page n of a chapter; other names are uploads or data/img files. */
	private static Resp file(Req q) throws Exception {
		String name = q.seg(q.seg(0).equals("p") ? 2 : 0);
		if (q.seg(0).equals("p")) {
			name = "page" + (Integer.parseInt(name.replaceAll("\\D", "")) % 3 + 1) + ".png";
		}
		byte[] b = users.upload(name);
		File f = new File(DIR, "data/img/" + name);
		if (b == null && f.isFile() && !name.contains("..")) {
			b = Files.readAllBytes(f.toPath());
		}
		if (b == null && name.equals(content.app.get("file").getAsString())) {
			b = apk();
		}
		return b == null ? new Resp(404, TEXT, new byte[0]) : new Resp(200, mediaType(b), b);
	}

	/** The update file: a zip holding the release notes, as the real download holds the app. */
	private static byte[] apk() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("release-notes.txt"));
			z.write(content.app.get("summary").getAsString().getBytes(StandardCharsets.UTF_8));
		}
		return bo.toByteArray();
	}

	static String mediaType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
			return "image/png";
		} else if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		} else if (b.length > 2 && b[0] == 'P' && b[1] == 'K') {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	// ---- JSON helpers shared by the two APIs ----

	static JsonObject load(String name) throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "data/" + name).toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Builds an object from key/value pairs; null values are left out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static void put(JsonObject o, String k, Object v) {
		if (v instanceof JsonElement) {
			o.add(k, (JsonElement) v);
		} else if (v instanceof Collection) {
			o.add(k, arr((Collection<?>) v));
		} else if (v instanceof Number) {
			o.addProperty(k, (Number) v);
		} else if (v instanceof Boolean) {
			o.addProperty(k, (Boolean) v);
		} else if (v != null) {
			o.addProperty(k, v.toString());
		}
	}

	static JsonArray arr(Collection<?> c) {
		JsonArray a = new JsonArray();
		for (Object v : c) {
			a.add(v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(String.valueOf(v)));
		}
		return a;
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long n(JsonObject o, String k) {
		return num(s(o, k), 0);
	}

	static long num(String v, long otherwise) {
		return v == null || !v.trim().matches("-?\\d{1,18}") ? otherwise : Long.parseLong(v.trim());
	}

	static boolean empty(String v) {
		return v == null || v.trim().isEmpty();
	}

	/** Page {@code page} (from 1) of {@code size} items; past the end the page is empty. */
	static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Resp json(JsonElement e) {
		return new Resp(200, JSON, GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	static Resp text(String t) {
		return new Resp(200, TEXT, t.getBytes(StandardCharsets.UTF_8));
	}

	/** An answer: status code, media type and body, always sent with its Content-Length. */
	static final class Resp {
		final int code;
		final String type;
		final byte[] body;

		Resp(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** A request: decoded path segments (from an offset), query parameters and body. */
	static final class Req {
		final HttpExchange ex;
		final String path, host;
		final boolean post;
		final String[] segs;
		final int off;
		final Map<String, String> query = new LinkedHashMap<>();
		final byte[] body;

		Req(HttpExchange ex) throws Exception {
			this.ex = ex;
			path = ex.getRequestURI().getRawPath();
			host = ex.getRequestHeaders().getFirst("Host");
			post = "POST".equalsIgnoreCase(ex.getRequestMethod());
			String[] raw = path.substring(1).split("/", -1);
			segs = new String[raw.length];
			for (int i = 0; i < raw.length; i++) {
				segs[i] = URLDecoder.decode(raw[i], "UTF-8");
			}
			off = 0;
			String rq = ex.getRequestURI().getRawQuery();
			for (String kv : rq == null ? new String[0] : rq.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
		}

		private Req(Req r, int off) {
			ex = r.ex;
			path = r.path;
			host = r.host;
			post = r.post;
			segs = r.segs;
			this.off = off;
			query.putAll(r.query);
			body = r.body;
		}

		Req from(int n) {
			return new Req(this, off + n);
		}

		String seg(int i) {
			return off + i < segs.length ? segs[off + i] : "";
		}

		int num(int i) {
			return (int) BackendServer.num(seg(i), 1);
		}

		String q(String k) {
			return query.get(k);
		}

		JsonObject json() {
			try {
				return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				return new JsonObject();
			}
		}

		/** The bytes of the first file part of a multipart/form-data body. */
		byte[] filePart() {
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			int b = ct.indexOf("boundary=");
			if (b < 0) {
				return null;
			}
			byte[] end = ("\r\n--" + ct.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			int stop = start < 0 ? -1 : indexOf(body, end, start + 4);
			return stop < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, stop);
		}

		private static int indexOf(byte[] a, byte[] p, int from) {
			outer:
			for (int i = from; i <= a.length - p.length; i++) {
				for (int j = 0; j < p.length; j++) {
					if (a[i + j] != p[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}
