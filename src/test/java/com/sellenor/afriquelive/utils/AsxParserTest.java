/*
 * Checks AsxParser.parsing on playlist text prepared by asPlaybackReadsIt. The reference URLs of
 * REF and ENTRYREF elements come back in document order, with entities decoded, and a playlist
 * without any references gives null.
 */
package com.sellenor.afriquelive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class AsxParserTest {

	/** The playlist text as PlaybackService hands it over: control characters dropped, "href" upper-cased. */
	private static String asPlaybackReadsIt(String asx) {
		// Stripping the characters 0x00 to 0x1f removes the CR/LF line ends, so the lines run
		// together into one line. Only the lower-case "href" is upper-cased.
		return asx.replaceAll("[\\x00-\\x1f]", "").trim().replaceAll("href", "HREF");
	}

	@Test
	public void readsTheStreamUrlsOfARealPlaylistInOrder() {
		String asx = "<ASX version=\"3.0\">\r\n"
				+ "  <TITLE>Radio Mont Febe</TITLE>\r\n"
				+ "  <!-- main stream -->\r\n"
				+ "  <ENTRY>\r\n"
				+ "    <TITLE>Live</TITLE>\r\n"
				+ "    <REF href=\"mms://stations.example/live?id=7&amp;q=hi\" />\r\n"
				+ "    <Ref href = 'http://stations.example:8000/live.mp3'/>\r\n"
				+ "  </ENTRY>\r\n"
				+ "  <ENTRYREF href=\"http://stations.example/more.asx\"/>\r\n"
				+ "</ASX>\r\n";
		assertEquals(Arrays.asList("mms://stations.example/live?id=7&q=hi", "http://stations.example:8000/live.mp3",
				"http://stations.example/more.asx"), new AsxParser().parsing(asPlaybackReadsIt(asx)));
	}

	@Test
	public void aPlaylistWithoutReferencesGivesNull() {
		// PlaybackService then takes the stream for a binary (MMS) one
		assertNull(new AsxParser().parsing(asPlaybackReadsIt("<ASX version=\"3.0\">\n<TITLE>Off air</TITLE>\n<ENTRY></ENTRY>\n</ASX>")));
	}
}
