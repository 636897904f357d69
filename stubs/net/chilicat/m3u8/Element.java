package net.chilicat.m3u8;

import java.net.URI;

/**
 * Stand-in for the m3u8 library's Element: one entry of a playlist, either a media URI (with
 * the duration and title of its #EXTINF line) or, after #EXT-X-STREAM-INF, the URI of a
 * further playlist. The URI is kept as written, so it may be relative.
 */
public class Element {

	private final URI uri;
	private final boolean playlist;
	private final double duration;
	private final String title;

	Element(URI uri, boolean playlist, double duration, String title) {
		this.uri = uri;
		this.playlist = playlist;
		this.duration = duration;
		this.title = title;
	}

	public URI getURI() {
		return uri;
	}

	public boolean isMedia() {
		return !playlist;
	}

	public boolean isPlayList() {
		return playlist;
	}

	/**
	 * Seconds from #EXTINF, -1 when none was given.
	 */
	public double getDuration() {
		return duration;
	}

	public String getTitle() {
		return title;
	}
}
