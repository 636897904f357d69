/*
 * Fetches pages from server.Server through OpenGraph.Builder and checks the parsed OpenGraphData.
 * An article page's og values must match the first article of the first feed. The feed's website
 * page, which has no og tags, must still give its title and url.
 */
package com.sellenor.afriquelive.net;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenGraphTest {

	@Test
	public void readsTheOgTagsOfAServedArticlePage() throws Exception {
		server.Server.start();
		JsonObject feed = FeedReaderTest.firstFeed();
		JsonObject article = feed.getAsJsonArray("articles").get(0).getAsJsonObject();
		String hash = feed.get("feedhash").getAsString();
		// This is the same url that FeedReaderTest expects as the first article's link.
		String url = "https://feeds.example/article/" + hash + "/1";

		OpenGraphData data = new OpenGraph.Builder(url).build().getOpenGraph();
		assertEquals(article.get("title").getAsString(), data.getTitle());
		assertEquals(article.get("description").getAsString(), data.getDescription());
		assertEquals("https://media.example/img/article/" + hash + "-1.png", data.getImage());
		assertEquals(url, data.getUrl());
		// The favicon is expected at the root of the article's host.
		assertEquals("https://feeds.example/favicon.ico", data.getFavicon());
	}

	@Test
	public void aPageWithoutOgTagsGivesItsTitleAndUrl() throws Exception {
		server.Server.start();
		JsonObject feed = FeedReaderTest.firstFeed();
		String url = feed.get("website").getAsString();

		OpenGraphData data = new OpenGraph.Builder(url).build().getOpenGraph();
		// With no og:title, the page title is used, and for the website page it equals the feed's
		// name.
		assertEquals(feed.get("name").getAsString(), data.getTitle());
		assertEquals(url, data.getUrl());
	}
}
