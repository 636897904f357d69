/*
 * Stand-in for the app's backend: the content its data names, on every host - RSS feeds and the
 * word of the day, article pages with og: tags, station logos, avatars and article images (small
 * generated PNGs, or the avatar/media the app uploaded), endless ICY radio streams with in-band
 * StreamTitle, live HLS TV playlists and podcast files (silent MPEG audio).
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class Content {

	private static final int FRAME = 417; // one MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz
	private static final int META_INT = 16000;

	private final Backend backend;

	Content(Backend backend) {
		this.backend = backend;
	}

	static String articleUrl(JsonObject feed, int n) {
		return "https://feeds.example/article/" + Data.str(feed, "feedhash") + "/" + n;
	}

	static String articleImage(JsonObject feed, JsonObject article) {
		List<JsonObject> list = Data.objects(feed.getAsJsonArray("articles"));
		return "https://media.example/img/article/" + Data.str(feed, "feedhash") + "-" + (list.indexOf(article) + 1) + ".png";
	}

	/** An ISO date of the data as RSS wants it. */
	static String rfc822(String iso) {
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
			return rfc822(in.parse(iso));
		} catch (java.text.ParseException e) {
			return iso;
		}
	}

	private static String rfc822(Date d) {
		SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		return out.format(d);
	}

	/** The title a stream of the stand-in plays now (it changes every minute), or null for a URL that is not one. */
	static String nowPlaying(Data data, String url) {
		int i = url.indexOf("/stream/");
		if (i < 0 || !url.contains(".example/")) {
			return null;
		}
		String id = url.substring(i + 8);
		List<String> tracks = new java.util.ArrayList<>();
		data.root.getAsJsonArray("tracks").forEach(t -> tracks.add(t.getAsString()));
		long minute = System.currentTimeMillis() / 60000;
		return tracks.get((int) ((Math.abs((long) id.hashCode()) + minute) % tracks.size()));
	}

	boolean serve(Server.Request r, HttpExchange ex) throws IOException {
		String p = r.path;
		Server.Part upload;
		synchronized (backend) {
			upload = backend.uploads.get(p);
			if (p.startsWith("/feedcomments/get_media/")) {
				upload = backend.uploads.entrySet().stream()
						.filter(e -> e.getKey().startsWith("/uploads/" + p.substring(24) + "/") && !e.getKey().endsWith("/thumb.png"))
						.map(e -> e.getValue()).findFirst().orElse(null);
			}
		}
		if (upload != null) {
			Server.send(ex, 200, upload.type.isEmpty() ? "application/octet-stream" : upload.type, upload.data);
		} else if (p.matches("/rss/word-of-the-day(\\.xml)?")) {
			Server.send(ex, 200, "application/rss+xml; charset=utf-8", wordOfTheDay());
		} else if (p.matches("/rss/[^/]+\\.xml")) {
			JsonObject feed = feed(p.substring(5, p.length() - 4));
			if (feed == null) {
				return false;
			}
			Server.send(ex, 200, "application/rss+xml; charset=utf-8", rss(feed));
		} else if (p.matches("/article/[^/]+/\\d+")) {
			String[] parts = p.split("/");
			JsonObject feed = feed(parts[2]);
			List<JsonObject> articles = (feed == null) ? null : Data.objects(feed.getAsJsonArray("articles"));
			int n = Integer.parseInt(parts[3]);
			if (articles == null || n < 1 || n > articles.size()) {
				return false;
			}
			Server.send(ex, 200, "text/html; charset=utf-8", article(feed, articles.get(n - 1), n));
		} else if (p.matches("/site/[^/]+")) {
			JsonObject feed = feed(p.substring(6));
			if (feed == null) {
				return false;
			}
			Server.send(ex, 200, "text/html; charset=utf-8", site(feed));
		} else if (p.matches("/img/.+\\.(png|jpe?g|gif)") || p.equals("/favicon.ico")) {
			Server.send(ex, 200, "image/png", png(p));
		} else if (p.matches("/stream/[^/]+")) {
			stream(ex, p.substring(8));
		} else if (p.matches("/tv/[^/]+\\.m3u8")) {
			Server.send(ex, 200, "application/vnd.apple.mpegurl", hls(p.substring(4, p.length() - 5)));
		} else if (p.matches("/tv/[^/]+/\\d+\\.ts")) {
			Server.send(ex, 200, "video/mp2t", transportStream());
		} else if (p.matches("/podcast/[^/]+\\.mp3")) {
			byte[] audio = new byte[FRAME * 38 * 30]; // 30 s
			for (int i = 0; i < audio.length; i += FRAME) {
				frame(audio, i);
			}
			Server.send(ex, 200, "audio/mpeg", audio);
		} else {
			return false;
		}
		return true;
	}

	private JsonObject feed(String hash) {
		for (JsonObject c : backend.data.countries()) {
			for (JsonObject f : Data.objects(c.getAsJsonArray("feeds"))) {
				if (Data.str(f, "feedhash").equals(hash)) {
					return f;
				}
			}
		}
		return null;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private byte[] rss(JsonObject feed) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		sb.append("<title>").append(xml(Data.str(feed, "name"))).append("</title>\n");
		sb.append("<link>").append(xml(Data.str(feed, "website"))).append("</link>\n");
		sb.append("<description>").append(xml(Data.str(feed, "desc"))).append("</description>\n");
		sb.append("<image><url>http://feeds.example/img/radio_icon/").append(xml(Data.str(feed, "logo")))
				.append("</url><title>").append(xml(Data.str(feed, "name"))).append("</title><link>")
				.append(xml(Data.str(feed, "website"))).append("</link></image>\n");
		List<JsonObject> articles = Data.objects(feed.getAsJsonArray("articles"));
		for (int i = articles.size() - 1; i >= 0; i--) {
			JsonObject a = articles.get(i);
			String link = articleUrl(feed, i + 1);
			String image = articleImage(feed, a);
			String html = "<p>" + xml(Data.str(a, "description")) + "</p><img src=\"" + image + "\"/>";
			sb.append("<item>\n<title>").append(xml(Data.str(a, "title"))).append("</title>\n");
			sb.append("<link>").append(link).append("</link>\n<guid>").append(link).append("</guid>\n");
			sb.append("<description>").append(xml(html)).append("</description>\n");
			sb.append("<pubDate>").append(rfc822(Data.str(a, "pubdate"))).append("</pubDate>\n");
			sb.append("<enclosure url=\"").append(image).append("\" type=\"image/png\" length=\"0\"/>\n</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The words of the data, today's first, one a day going back. */
	private byte[] wordOfTheDay() {
		List<JsonObject> words = Data.objects(backend.data.root.getAsJsonArray("words"));
		long day = System.currentTimeMillis() / 86400000L;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
				+ "<title>Word of the day</title>\n<link>https://feeds.example/rss/word-of-the-day.xml</link>\n"
				+ "<description>A word a day</description>\n");
		for (int i = 0; i < words.size(); i++) {
			JsonObject w = words.get((int) ((day - i) % words.size()));
			sb.append("<item>\n<title>").append(xml(Data.str(w, "word"))).append("</title>\n");
			sb.append("<description>").append(xml("<b>" + xml(Data.str(w, "word")) + "</b>: " + xml(Data.str(w, "meaning"))))
					.append("</description>\n");
			sb.append("<pubDate>").append(rfc822(new Date((day - i) * 86400000L))).append("</pubDate>\n</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] article(JsonObject feed, JsonObject a, int n) {
		String url = articleUrl(feed, n);
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
				+ "<title>" + xml(Data.str(a, "title")) + "</title>\n"
				+ "<link rel=\"icon\" href=\"https://feeds.example/favicon.ico\">\n"
				+ "<meta property=\"og:title\" content=\"" + xml(Data.str(a, "title")) + "\">\n"
				+ "<meta property=\"og:url\" content=\"" + url + "\">\n"
				+ "<meta property=\"og:description\" content=\"" + xml(Data.str(a, "description")) + "\">\n"
				+ "<meta property=\"og:image\" content=\"" + articleImage(feed, a) + "\">\n"
				+ "<meta property=\"og:image:width\" content=\"48\">\n"
				+ "<meta property=\"og:site_name\" content=\"" + xml(Data.str(feed, "name")) + "\">\n"
				+ "</head><body>\n<h1>" + xml(Data.str(a, "title")) + "</h1>\n"
				+ "<p><i>" + xml(Data.str(feed, "name")) + ", " + rfc822(Data.str(a, "pubdate")) + "</i></p>\n"
				+ "<img src=\"" + articleImage(feed, a) + "\">\n"
				+ "<p>" + xml(Data.str(a, "description")) + "</p>\n</body></html>\n";
		return html.getBytes(StandardCharsets.UTF_8);
	}

	private byte[] site(JsonObject feed) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(xml(Data.str(feed, "name"))).append("</title></head><body>\n<h1>").append(xml(Data.str(feed, "name"))).append("</h1>\n<ul>\n");
		List<JsonObject> articles = Data.objects(feed.getAsJsonArray("articles"));
		for (int i = 0; i < articles.size(); i++) {
			sb.append("<li><a href=\"").append(articleUrl(feed, i + 1)).append("\">").append(xml(Data.str(articles.get(i), "title"))).append("</a></li>\n");
		}
		return sb.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---- audio and video ----

	private static void frame(byte[] b, int at) {
		b[at] = (byte) 0xFF;
		b[at + 1] = (byte) 0xFB; // MPEG-1 layer III, no CRC
		b[at + 2] = (byte) 0x90; // 128 kbit/s, 44.1 kHz, no padding
		b[at + 3] = (byte) 0xC4; // mono; the rest of the frame (zeros) is silence
	}

	/** An endless radio stream: silent MPEG audio at 128 kbit/s, with ICY metadata when the client asks (Icy-MetaData: 1). */
	private void stream(HttpExchange ex, String id) throws IOException {
		String url = "http://stations.example/stream/" + id;
		String name = id;
		String genre = "";
		for (JsonObject c : backend.data.countries()) {
			for (JsonObject s : Data.objects(c.getAsJsonArray("radios"))) {
				if (Data.str(s, "url").endsWith("/stream/" + id)) {
					name = Data.str(s, "name");
					genre = Data.str(s, "genre");
				}
			}
		}
		boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("icy-name", name);
		ex.getResponseHeaders().set("icy-genre", genre);
		ex.getResponseHeaders().set("icy-br", "128");
		if (icy) {
			ex.getResponseHeaders().set("icy-metaint", "" + META_INT);
		}
		ex.sendResponseHeaders(200, 0);
		byte[] frames = new byte[FRAME * 10];
		for (int i = 0; i < frames.length; i += FRAME) {
			frame(frames, i);
		}
		OutputStream out = ex.getResponseBody();
		int sinceMeta = 0;
		while (true) {
			int off = 0;
			while (off < frames.length) {
				int n = icy ? Math.min(frames.length - off, META_INT - sinceMeta) : frames.length - off;
				out.write(frames, off, n);
				off += n;
				sinceMeta += n;
				if (icy && sinceMeta == META_INT) {
					out.write(icyBlock(nowPlaying(backend.data, url)));
					sinceMeta = 0;
				}
			}
			out.flush();
			try {
				Thread.sleep(261); // ten frames of 26.1 ms
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static byte[] icyBlock(String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 15) / 16;
		byte[] b = new byte[1 + blocks * 16];
		b[0] = (byte) blocks;
		System.arraycopy(text, 0, b, 1, text.length);
		return b;
	}

	/** A live HLS playlist: three 10 s segments, sliding with the clock. */
	private static byte[] hls(String id) {
		long seq = System.currentTimeMillis() / 10000;
		StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
		for (long s = seq; s < seq + 3; s++) {
			sb.append("#EXTINF:10.0,\n/tv/").append(id).append("/").append(s).append(".ts\n");
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** An MPEG transport stream segment of null packets. */
	private static byte[] transportStream() {
		byte[] b = new byte[188 * 64];
		for (int i = 0; i < b.length; i += 188) {
			b[i] = 0x47;
			b[i + 1] = 0x1F;
			b[i + 2] = (byte) 0xFF;
			b[i + 3] = 0x10;
		}
		return b;
	}

	// ---- images ----

	/** A 48x48 PNG in two colours taken from the path, so each logo or avatar looks its own. */
	static byte[] png(String path) {
		String h = Data.sha1(path);
		int c1 = Integer.parseInt(h.substring(0, 6), 16);
		int c2 = Integer.parseInt(h.substring(6, 12), 16) | 0x404040;
		int size = 48;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				int c = (Math.abs(x - y) < 8 || (x - 24) * (x - 24) + (y - 24) * (y - 24) < 64) ? c2 : c1;
				raw.write(c >> 16);
				raw.write((c >> 8) & 0xFF);
				raw.write(c & 0xFF);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}
}
