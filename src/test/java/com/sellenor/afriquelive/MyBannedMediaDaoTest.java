/*
 * Checks that MyBannedMediaDao refuses to store the same media twice and that isBanned matches a
 * stored row by its name or by its URL, but never through an empty name alone.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBannedMediaDaoTest {

	@Test
	public void aBannedMediaIsFoundByItsNameOrItsUrl() {
		MyBannedMediaDao dao = new MyBannedMediaDao(RuntimeEnvironment.getApplication());
		// The first add must return a positive id, and the identical second add must return -1, so
		// a duplicate name and URL pair is not stored again.
		assertTrue(dao.addSong("BanTest clip", "http://media.example/uploads/bantest/1.mp4") > 0);
		assertEquals(-1, dao.addSong("BanTest clip", "http://media.example/uploads/bantest/1.mp4"));

		// A match on either field is enough: the first check reuses the name with a new URL, the
		// second reuses the URL with a new name, and the third shares neither and must not be
		// banned.
		assertTrue(dao.isBanned("BanTest clip", "http://media.example/uploads/bantest/2.mp4"));
		assertTrue(dao.isBanned("BanTest renamed", "http://media.example/uploads/bantest/1.mp4"));
		assertFalse(dao.isBanned("BanTest other", "http://media.example/uploads/bantest/3.mp4"));
	}

	@Test
	public void anEmptyNameBansNothingElse() {
		MyBannedMediaDao dao = new MyBannedMediaDao(RuntimeEnvironment.getApplication());
		// The stored row and the query share only the empty name, not the URL, so the false result
		// shows that an empty name does not count as a match.
		dao.addSong("", "http://media.example/uploads/bantest/4.mp4");
		assertFalse(dao.isBanned("", "http://media.example/uploads/bantest/5.mp4"));
	}
}
