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
		long read = dao.insert(article("FeedDaoTest read"));
		dao.insert(article("FeedDaoTest unread"));
		dao.markAsRead(read);

		Feed where = new Feed();
		where.setCode("QR");
		where.setCategory("AL2");
		List<String> titles = new ArrayList<>();
		for (HashMap<String, String> m : dao.getListFromReadedLastWithRelated(where, 0)) titles.add(m.get("title") + " " + m.get("readed"));
		assertEquals(Arrays.asList("FeedDaoTest read yes"), titles);
	}
}
