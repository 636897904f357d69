/*
 * Runs MyFeedDao against its database. It inserts articles and marks one read, then queries the
 * read and unread lists, with and without a channel name or a search term. The last test writes
 * the hide-read preference straight into shared preferences before the queries.
 */
package com.sellenor.afriquelive.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFeedDaoTest {

	/**
	 * Each article is filed under code "QR" and category "AL2", with a link built from its title
	 * and the current time as its timestamp.
	 */
	private static Feed article(String title) {
		Feed f = new Feed();
		f.setCode("QR");
		f.setCategory("AL2");
		f.setTitle(title);
		f.setLink("https://feeds.example/article/qr/" + title.replace(' ', '-'));
		f.setTimestamp("" + System.currentTimeMillis());
		return f;
	}

	@Test
	public void anArticleMarkedReadIsListedAmongTheReadOnes() {
		MyFeedDao dao = new MyFeedDao(RuntimeEnvironment.getApplication());
		// insert returns the row id, which markAsRead takes.
		long read = dao.insert(article("FeedDaoTest read"));
		dao.insert(article("FeedDaoTest unread"));
		dao.markAsRead(read);
		assertEquals(-1, dao.markAsRead(read + 1000)); // an id that names no article changes nothing

		Feed where = new Feed();
		where.setCode("QR");
		where.setCategory("AL2");
		List<String> titles = new ArrayList<>();
		// Each row becomes "title readed", so only the read article, flagged "yes", may appear.
		for (HashMap<String, String> m : dao.getListFromReadedLastWithRelated(where, 0)) titles.add(m.get("title") + " " + m.get("readed"));
		assertEquals(Arrays.asList("FeedDaoTest read yes"), titles);
	}

	@Test
	public void searchInANamedChannelFindsItsArticles() {
		MyFeedDao dao = new MyFeedDao(RuntimeEnvironment.getApplication());
		Feed f = article("FeedDaoTest needle");
		f.setName("FeedDaoTest channel");
		dao.insert(f);
		Feed where = new Feed();
		where.setCode("QR");
		where.setName("FeedDaoTest channel");
		List<String> titles = new ArrayList<>();
		// The unread query is filtered by code and channel name and searches for "needle" within
		// the title.
		for (HashMap<String, String> m : dao.getListFromUnreadLastWithRelated(where, 0, "needle")) titles.add(m.get("title"));
		assertEquals(Arrays.asList("FeedDaoTest needle"), titles);
	}

	@Test
	public void aPartnerReadThreeTimesIsHiddenWhenReadArticlesAre() {
		// commit writes the preference synchronously, before the dao is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("afriquelive_settings", 0).edit().putBoolean("hide_read_feed", true).commit();
		MyFeedDao dao = new MyFeedDao(RuntimeEnvironment.getApplication());
		Feed right = article("FeedDaoTest read partner");
		right.setCode("QS");
		right.setImage("https://feeds.example/img/right.jpg");
		right.setTimestamp("1000");
		// A read counter of 3 with hide_read_feed on must keep the older partner out of the list,
		// and also out of left's right_feed, which stays null.
		right.setReadcounter(3);
		dao.insert(right);
		Feed left = article("FeedDaoTest left");
		left.setCode("QS");
		left.setImage("https://feeds.example/img/left.jpg");
		left.setTimestamp("2000");
		dao.insert(left);
		Feed where = new Feed();
		where.setCode("QS");
		List<String> shown = new ArrayList<>();
		for (HashMap<String, String> m : dao.getListFromUnreadLastWithRelated(where, 0, null)) shown.add(m.get("title") + " " + m.get("right_feed"));
		assertEquals(Arrays.asList("FeedDaoTest left null"), shown);
	}
}
