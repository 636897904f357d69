/*
 * Reads the first feed from the JSON file named by the stub.data system property, then fetches its
 * feedUrl from server.Server with FeedReader.read. It checks the status, the row count and the
 * fields of the newest article's row. A second test shows that an unknown feed gives null rows and
 * status 404. firstFeed is also used by OpenGraphTest.
 */
package com.sellenor.afriquelive.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellenor.afriquelive.utils.MutableInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FeedReaderTest {

	/** The first feed channel of the backend stand-in's data. */
	static JsonObject firstFeed() throws Exception {
		try (FileReader r = new FileReader(System.getProperty("stub.data"))) {
			// Walks countries[0].feeds[0] of the parsed file.
			JsonObject country = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("countries").get(0).getAsJsonObject();
			return country.getAsJsonArray("feeds").get(0).getAsJsonObject();
		}
	}

	@Test
	public void readsEveryArticleOfAServedRssFeed() throws Exception {
		server.Server.start();
		JsonObject feed = firstFeed();
		JsonArray articles = feed.getAsJsonArray("articles");
		// MutableInt carries the HTTP status out of read.
		MutableInt status = new MutableInt(0);
		ArrayList<HashMap<String, String>> rows = new FeedReader(RuntimeEnvironment.getApplication())
				.read(feed.get("feedUrl").getAsString(), null, null, null, status);

		assertEquals(200, status.value);
		assertEquals(articles.size(), rows.size());
		// the feed lists its newest article first
		JsonObject first = articles.get(0).getAsJsonObject();
		// The newest article comes first in the feed but is compared with the last row, so the
		// reader returns the rows in the opposite order.
		HashMap<String, String> row = rows.get(rows.size() - 1);
		String hash = feed.get("feedhash").getAsString();
		assertEquals(first.get("title").getAsString(), row.get("title"));
		// The link and image come from feedhash and article number 1; a hash h gives
		// .../article/h/1 and .../h-1.png.
		assertEquals("https://feeds.example/article/" + hash + "/1", row.get("link"));
		assertEquals(first.get("description").getAsString(), row.get("description_short"));
		assertEquals("https://media.example/img/article/" + hash + "-1.png", row.get("image"));
		assertEquals(feed.get("name").getAsString(), row.get("maintitle"));
		// The timestamp is the ISO pubdate as epoch milliseconds in decimal text.
		assertEquals("" + Instant.parse(first.get("pubdate").getAsString()).toEpochMilli(), row.get("timestamp"));
	}

	@Test
	public void aFeedTheServerDoesNotHaveGivesNullAndItsStatus() {
		server.Server.start();
		MutableInt status = new MutableInt(0);
		assertNull(new FeedReader(RuntimeEnvironment.getApplication())
				.read("https://feeds.example/rss/no-such-feed.xml", null, null, null, status));
		assertEquals(404, status.value);
	}
}
