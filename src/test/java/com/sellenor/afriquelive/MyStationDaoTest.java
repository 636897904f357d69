/*
 * Exercises MyStationDao under Robolectric in several ways. Rows arrive in bulk from a server
 * answer, read through FeedManager once server.Server.start has run, or one entry at a time
 * through addIfNew. The tests then read them back by country, favourite flag, position and
 * last-listened order. Each test uses its own station names or country codes, so its assertions do
 * not depend on rows added elsewhere.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.TVS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyStationDaoTest {

	private final Context c = RuntimeEnvironment.getApplication();

	/**
	 * Collects getName in array order, so the server's stations can be compared with the names the
	 * dao lists.
	 */
	private static List<String> names(RADIOS[] radios) {
		List<String> names = new ArrayList<>();
		for (RADIOS r : radios) names.add(r.getName());
		return names;
	}

	/**
	 * Reads the "name" key of each map; a null list gives an empty list, so a contains check fails
	 * as an assertion instead of throwing.
	 */
	private static List<String> names(List<HashMap<String, String>> maps) {
		List<String> names = new ArrayList<>();
		if (maps != null) for (HashMap<String, String> m : maps) names.add(m.get("name"));
		return names;
	}

	private static HashMap<String, String> entry(String code, String name, String mt) {
		HashMap<String, String> m = new HashMap<>();
		m.put("name", name);
		m.put("url", "http://stations.example/stream/" + name.replace(' ', '-'));
		m.put("country", code);
		m.put("mt", mt);
		return m;
	}

	/**
	 * Uses country QD, the same code that example sets, so listByExample can find rows added here.
	 */
	private long add(MyStationDao dao, String name, String mt) {
		return dao.addIfNew(entry("QD", name, mt));
	}

	/**
	 * A Station with only its name and country set, used as the pattern that listByExample matches
	 * against.
	 */
	private static Station example(String name) {
		Station s = new Station();
		s.setName(name);
		s.setCountry("QD");
		return s;
	}

	@Test
	public void serverStationsAreStoredOnceAndListedByTheirCountry() throws Exception {
		server.Server.start();
		FeedManager manager = new FeedManager(c);
		RADIOS[] cm = manager.getProviderMediaData("CM", 100, 0).getRADIOS();
		RADIOS[] sn = manager.getProviderMediaData("SN", 100, 0).getRADIOS();
		MyStationDao dao = new MyStationDao(c);
		dao.updateFromServer("CM", cm);
		dao.updateFromServer("SN", sn);
		// The favourite flag and the position are set between the two answers, so the third
		// updateFromServer call must keep them. Passing cm.length as the position puts the first
		// station last, which is what the later check on the last stored name expects.
		dao.markAsFavorite(cm[0].getName(), true);
		dao.setPositionFromName(cm[0].getName(), "CM", cm.length);
		dao.updateFromServer("CM", cm); // a second answer updates the rows, it adds none

		List<String> stored = dao.getStationNames("CM");
		// Every CM station appears exactly once despite the repeated answer, and no SN station
		// leaks into the CM list.
		for (String name : names(cm)) assertEquals(name, 1, Collections.frequency(stored, name));
		for (String name : names(sn)) assertFalse(name, stored.contains(name));
		assertTrue(dao.getStationNames("SN").containsAll(names(sn)));
		// the listener's favourite and order outlive the second answer
		assertTrue(dao.isFavorite(cm[0].getName()));
		assertEquals(cm[0].getName(), stored.get(stored.size() - 1));

		// a clean-up against the radio list keeps the country's TV channels
		TVS[] tvs = manager.getProviderMediaData("CM", 100, 0).getTVS();
		// The TV channels come from the same CM answer; cleanUpFromServer is then given only the
		// radios, and the count check after it expects every TV row to survive.
		dao.updateTVsFromServer("CM", tvs);
		dao.cleanUpFromServer("CM", cm);
		assertEquals(tvs.length, dao.getTVStationByCountry("CM", 0).size());
		// The radio list after the clean-up must equal the one read before, including its order.
		assertEquals(stored, dao.getStationNames("CM"));
	}

	@Test
	public void anEntryUpdatesTheRowItNamesWithItsPosition() {
		MyStationDao dao = new MyStationDao(c);
		ArrayList<HashMap<String, String>> answer = new ArrayList<>(List.of(entry("QE", "DaoTest One FM", "radio"), entry("QE", "DaoTest Two FM", "radio")));
		// The second answer lists the same two entries in reverse order, and the stored order must
		// follow it. This shows each entry updates the row with its name and position instead of
		// adding a new one.
		dao.updateFromServer("QE", answer, 90);
		Collections.reverse(answer);
		dao.updateFromServer("QE", answer, 90);
		assertEquals(List.of("DaoTest Two FM", "DaoTest One FM"), dao.getStationNames("QE"));

		// two rows already share a name and country: the entry updates one of them, it adds no third
		for (int i = 0; i < 2; i++) {
			Station twin = example("DaoTest Twin FM");
			twin.setUrl("http://stations.example/stream/DaoTest-Twin-FM");
			// insert bypasses addIfNew, so this loop leaves two rows with the same name, country
			// and URL for the check below.
			dao.insert(twin);
		}
		// With two matching rows already stored, addIfNew must leave the count at 2 rather than
		// add a third.
		add(dao, "DaoTest Twin FM", "radio");
		assertEquals(2, dao.listByExample(example("DaoTest Twin FM")).size());
	}

	@Test
	public void favouritesListOnlyMarkedRadios() {
		MyStationDao dao = new MyStationDao(c);
		add(dao, "DaoTest Fav FM", "radio");
		add(dao, "DaoTest Other FM", "radio");
		// The TV entry is marked as a favourite too, yet getFavorites must leave it out, because
		// only radios are listed.
		add(dao, "DaoTest Fav TV", "tv");
		dao.markAsFavorite("DaoTest Fav FM", true);
		dao.markAsFavorite("DaoTest Fav TV", true);

		List<String> favourites = names(dao.getFavorites());
		assertTrue(favourites.contains("DaoTest Fav FM"));
		assertFalse(favourites.contains("DaoTest Other FM"));
		assertFalse(favourites.contains("DaoTest Fav TV"));
		assertTrue(dao.isFavorite("DaoTest Fav FM"));
		assertFalse(dao.isFavorite("DaoTest Other FM"));
	}

	@Test
	public void lastListenedComeNewestFirstUntilUnset() throws Exception {
		MyStationDao dao = new MyStationDao(c);
		add(dao, "DaoTest Early FM", "radio");
		add(dao, "DaoTest Late FM", "radio");
		add(dao, "DaoTest Never FM", "radio");
		dao.setListenLast("DaoTest Early FM", "http://stations.example/stream/DaoTest-Early-FM");
		// The pause separates the two setListenLast calls in time, so the newest-first order
		// asserted below is fixed.
		Thread.sleep(20);
		dao.setListenLast("DaoTest Late FM", "http://stations.example/stream/DaoTest-Late-FM");

		List<String> last = new ArrayList<>();
		for (Station s : dao.getLastListen()) last.add(s.getName());
		assertTrue(last.indexOf("DaoTest Late FM") >= 0 && last.indexOf("DaoTest Late FM") < last.indexOf("DaoTest Early FM"));
		assertFalse(last.contains("DaoTest Never FM"));

		// Unsetting removes only the Late station from getLastListen; the Early one stays listed.
		dao.unsetListenLast("DaoTest Late FM", "http://stations.example/stream/DaoTest-Late-FM");
		last.clear();
		for (Station s : dao.getLastListen()) last.add(s.getName());
		assertFalse(last.contains("DaoTest Late FM"));
		assertTrue(last.contains("DaoTest Early FM"));
	}
}
