package net.chilicat.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the m3u8 library's Playlist: parses M3U / extended M3U (m3u8) text into its
 * elements. "#EXTINF:<seconds>,<title>" gives the next URI its duration and title, and a URI
 * after "#EXT-X-STREAM-INF" (a variant of a master playlist) is a playlist element. Other tags,
 * comments and lines that are not URIs are skipped.
 */
public class Playlist {

	private final List<Element> elements;

	private Playlist(List<Element> elements) {
		this.elements = elements;
	}

	/**
	 * Reads the stream to its end (as UTF-8) and closes it.
	 */
	public static Playlist parse(InputStream in) throws IOException {
		List<Element> elements = new ArrayList<Element>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			double duration = -1;
			String title = null;
			boolean variant = false;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("\uFEFF"))
					line = line.substring(1);
				if (line.isEmpty())
					continue;
				if (line.startsWith("#")) {
					if (line.startsWith("#EXTINF:")) {
						String info = line.substring("#EXTINF:".length());
						int comma = info.indexOf(',');
						String seconds = comma >= 0 ? info.substring(0, comma) : info;
						// attributes may follow the duration: "-1 tvg-id=..."
						seconds = seconds.trim().split("\\s+")[0];
						try {
							duration = Double.parseDouble(seconds);
						} catch (NumberFormatException e) {
							duration = -1;
						}
						title = comma >= 0 ? info.substring(comma + 1).trim() : null;
					} else if (line.startsWith("#EXT-X-STREAM-INF")) {
						variant = true;
					}
					continue;
				}
				try {
					URI uri = new URI(line.replace(" ", "%20"));
					boolean playlist = variant || uri.getPath() != null
							&& (uri.getPath().endsWith(".m3u8") || uri.getPath().endsWith(".m3u"));
					elements.add(new Element(uri, playlist, duration, title));
				} catch (URISyntaxException e) {
					// not a URI: skipped
				}
				duration = -1;
				title = null;
				variant = false;
			}
		} finally {
			reader.close();
		}
		return new Playlist(elements);
	}

	public List<Element> getElements() {
		return elements;
	}
}
