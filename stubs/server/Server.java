/*
 * Stand-in for the app's backend (media-backend.example, new.media-backend.example, feeds.example,
 * new.feeds.example and the image/stream hosts), which can't be had here. It serves every endpoint
 * FeedAgent and FeedManager call over HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, with
 * answers computed from data.json beside it and from what the app sends (Backend), plus the
 * feeds, article pages, images and streams the data names (Content). Host names reach it through
 * the hosts file beside it (-Djdk.net.hosts.file); HTTPS uses the key store given as
 * -Djavax.net.ssl.trustStore (or -Dstub.keystore), whose self-signed certificate names every host.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

	// The running servers and the request log are kept in the JVM's system properties, so that
	// start() stays idempotent even when Robolectric loads this class again in another sandbox.
	private static final String SERVERS = "server.stub.servers";
	private static final String RECEIVED = "server.stub.received";

	/** Starts the stand-in (once per JVM); its threads are daemons. */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(SERVERS) != null) {
				return;
			}
			Map<String, List<Map<String, String>>> received = Collections.synchronizedMap(new LinkedHashMap<>());
			Server server = new Server(new Backend(Data.load(), received));
			List<HttpServer> servers = new ArrayList<>();
			try {
				InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
				ExecutorService pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				});
				HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
				for (HttpServer s : new HttpServer[] {https, http}) {
					s.createContext("/", server::handle);
					s.setExecutor(pool);
					s.start();
					servers.add(s);
				}
			} catch (Exception e) {
				for (HttpServer s : servers) {
					s.stop(0);
				}
				throw new IllegalStateException("backend stand-in could not start: " + e, e);
			}
			System.getProperties().put(RECEIVED, received);
			System.getProperties().put(SERVERS, servers);
		}
	}

	/** Stops the stand-in and forgets what it received. */
	@SuppressWarnings("unchecked")
	public static void stop() {
		synchronized (System.getProperties()) {
			List<HttpServer> servers = (List<HttpServer>) System.getProperties().remove(SERVERS);
			System.getProperties().remove(RECEIVED);
			if (servers != null) {
				for (HttpServer s : servers) {
					s.stop(0);
				}
			}
		}
	}

	/**
	 * The parameters of every request received on a path (an endpoint such as
	 * "/globalmedias/addstation", or content such as a stream), oldest first, keys as sent.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> received(String path) {
		Map<String, List<Map<String, String>>> received =
				(Map<String, List<Map<String, String>>>) System.getProperties().get(RECEIVED);
		List<Map<String, String>> list = (received == null) ? null : received.get(path);
		if (list == null) {
			return new ArrayList<>();
		}
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	private static SSLContext sslContext() throws Exception {
		String file = System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore"));
		String pass = System.getProperty("stub.keystorePassword",
				System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
		if (file == null) {
			throw new IllegalStateException("no key store: give -Djavax.net.ssl.trustStore=... (or -Dstub.keystore=...)");
		}
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private final Backend backend;
	private final Content content;

	private Server(Backend backend) {
		this.backend = backend;
		this.content = new Content(backend);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Request req = Request.read(ex);
			Object answer = backend.answer(req);
			if (answer != null) {
				send(ex, 200, "application/json; charset=utf-8", Data.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
			} else if (!content.serve(req, ex)) {
				send(ex, 404, "text/plain", ("not found: " + req.path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away (an endless stream ends this way)
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** One request: its host, its path (repeated slashes folded), and its query/form/multipart fields and files. */
	static class Request {
		String host;
		String path;
		Map<String, String> params = new LinkedHashMap<>();
		Map<String, Part> files = new LinkedHashMap<>();
		Map<String, List<String>> headers;

		static Request read(HttpExchange ex) throws IOException {
			Request r = new Request();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.host = (host == null) ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			r.path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			r.headers = ex.getRequestHeaders();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				parseForm(query, r.params);
			}
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), r.params);
			}
			return r;
		}

		String get(String key) {
			String v = params.get(key);
			return (v == null) ? "" : v;
		}

		int getInt(String key, int def) {
			try {
				return Integer.parseInt(get(key).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		private static void parseForm(String s, Map<String, String> into) {
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = (eq < 0) ? pair : pair.substring(0, eq);
				String v = (eq < 0) ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		private static void parseMultipart(byte[] body, String boundary, Request r) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2; // CRLF after the boundary
				int next = indexOf(body, delim, start);
				if (next < 0) {
					break;
				}
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd < 0 || headEnd > next) {
					break;
				}
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] data = new byte[Math.max(0, next - 2 - (headEnd + 4))];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				String name = headerParam(head, "name");
				String filename = headerParam(head, "filename");
				if (name != null) {
					if (filename != null) {
						Part p = new Part();
						p.filename = filename;
						p.type = head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim();
						p.data = data;
						r.files.put(name, p);
					} else {
						r.params.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
				pos = next;
			}
		}

		private static String headerParam(String head, String key) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = from; i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) {
					if (a[i + j] != b[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** A file sent in a multipart request. */
	static class Part {
		String filename;
		String type;
		byte[] data;
	}
}
