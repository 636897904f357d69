/*
 * Exercises the hub's station lists against server.Server and the local MyStationDao store.
 * Covered here are pages taken from the store and from the server, scrolling and sorting,
 * reordering in ShuffleActivity, a country without stations, favourites, search, submitting a
 * station, and podcasts. openHub launches the app and opens the hub for a country, and showList
 * pushes a StationFragment as the hub does for a tile. openTile taps a home tile instead, and
 * names reads the txtTitle texts in view order. addStation seeds the store, and sent tells whether
 * a matching request was recorded.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.StationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Station lists, search, favourites, reorder and submitting a station. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {

	/** The station names the list shows, top to bottom. */
	static List<String> names(View v) {
		// Pre-order walk of the view tree; a view with id txtTitle is cast to TextView, and the
		// names come out in child order, top to bottom.
		List<String> out = new ArrayList<>();
		if (v.getId() == R.id.txtTitle) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(names(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** Picks the country in the launcher's list and opens the hub it starts. */
	static FragmentsController openHub(String country) throws Exception {
		Activity start = AppRun.launch();
		ListView list = start.findViewById(R.id.lvMedia);
		// Waits up to 20 seconds for the adapter to exist and show the country's name.
		assertTrue(AppRun.runUntil(20000, () -> list.getAdapter() != null && AppRun.find(list, country) != null));
		int pos = -1;
		// The loop does not stop at a match, so the last position whose item text contains the
		// country wins; with no match pos stays -1.
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getItemAtPosition(i)).contains(country)) pos = i;
		}
		list.performItemClick(null, pos, pos);
		return AppRun.startWithServices(FragmentsController.class, AppRun.nextStarted());
	}

	/** Shows the station list of a code as the hub does for its tile (createRadioFragment, pushFragment). */
	static RecyclerView showList(FragmentsController hub, String catCode, String code) throws Exception {
		// The fragment reads code, catCode and category from these arguments, and pushFragment
		// tags it with catCode, the tag openTile looks it up by.
		Bundle args = new Bundle();
		args.putString("code", code);
		args.putString("catCode", catCode);
		args.putString("category", "Radio");
		StationFragment f = (StationFragment) StationFragment.newInstance("Radio", args);
		hub.pushFragment(f, catCode);
		// Runs the looper 300 ms so the fragment's view exists before its RecyclerView is read.
		AppRun.run(300);
		return f.getView().findViewById(R.id.list_main_view);
	}

	/** Taps the category's tile on the hub's home, as a user does; the list it shows. */
	static RecyclerView openTile(FragmentsController hub, String title, String catCode) throws Exception {
		// AppRun.click is retried within the budget until it reports that the title was found and
		// clicked.
		assertTrue(AppRun.runUntil(30000, () -> AppRun.click(hub, title)));
		AppRun.run(300);
		return hub.getSupportFragmentManager().findFragmentByTag(catCode).getView().findViewById(R.id.list_main_view);
	}

	/**
	 * Stores one radio station of the country with a URL built from its name (spaces turned into
	 * hyphens) and its position as a string; addIfNew is used so a station already stored is not
	 * added again.
	 */
	static void addStation(MyStationDao dao, String code, String name, int position) {
		HashMap<String, String> m = new HashMap<>();
		m.put("name", name);
		m.put("url", "http://stations.example/stream/" + name.replace(' ', '-'));
		m.put("country", code);
		m.put("mt", "radio");
		m.put("position", "" + position);
		dao.addIfNew(m);
	}

	/**
	 * Same lookup as in ProfileTest, but returns only whether any request to path had key equal to
	 * value.
	 */
	static boolean sent(String path, String key, String value) {
		for (Map<String, String> r : server.Server.received(path)) {
			if (value.equals(r.get(key))) return true;
		}
		return false;
	}

	@Test
	public void firstPageFromStoreNextFromStandInAndTapPlays() throws Exception {
		FragmentsController hub = openHub("Senegal");
		// the stand-in serves any code; QP is one the hub itself does not load
		FeedManager feeds = new FeedManager(hub);
		List<String> all = new ArrayList<>();
		// Asks the server for up to 100 QP stations from offset 0 to get the full expected list in
		// order.
		for (com.sellenor.afriquelive.models.RADIOS r : feeds.getProviderMediaData("QP", 100, 0).getRADIOS()) all.add(r.getName());
		// an earlier visit stored the first page of two
		new MyStationDao(hub).updateFromServer("QP", feeds.getProviderMediaData("QP", 2, 0).getRADIOS());

		RecyclerView list = showList(hub, "AL1", "QP");
		// The list must match the server's full list in the same order, with no station shown
		// twice.
		assertTrue(AppRun.runUntil(20000, () -> names(list).equals(all)));
		assertTrue(all.size() > 2);
		assertTrue(sent("/globalmedias/getmedias_v2", "OFFSET", "2"));
		assertTrue(sent("/feedcomments/get_metadata", "CODE", "QP"));

		// all.get(2) is the first station taken from the server page; the loop climbs from its
		// title to the clickable row.
		View row = AppRun.find(list, all.get(2));
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		row.performClick();
		Intent play = AppRun.nextStarted();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		// The player intent carries the station as a serializable map whose name must be the
		// tapped one.
		assertEquals(all.get(2), ((Map<?, ?>) play.getSerializableExtra("media")).get("name"));
	}

	@Test
	public void scrollAppendsEachLocalPageOnceAndSortKeepsTheList() throws Exception {
		FragmentsController hub = openHub("Senegal");
		MyStationDao dao = new MyStationDao(hub);
		// 200 stored stations with zero-padded names, so name order and position order agree.
		for (int i = 0; i < 200; i++) addStation(dao, "QS", String.format("Station %03d", i), i);

		RecyclerView list = showList(hub, "AL1", "QS");
		// The first screen shows 90 stored stations while a LIMIT 200 request goes to the server.
		assertTrue(AppRun.runUntil(20000, () -> names(list).size() == 90 && sent("/globalmedias/getmedias_v2", "LIMIT", "200")));
		AppRun.run(1000);
		// Two scrolls to the last row take the list from 90 to 200; the HashSet check below proves
		// no page was appended twice.
		for (int page = 0; page < 2; page++) {
			list.scrollToPosition(names(list).size() - 1);
			AppRun.run(500);
		}
		List<String> shown = names(list);
		assertEquals(200, shown.size());
		assertEquals("Station 199", shown.get(199));
		assertEquals(200, new java.util.HashSet<>(shown).size());

		// The first sort reverses the order (Station 199 first); the second restores Station 000
		// first.
		shadowOf(hub).clickMenuItem(R.id.sortorder);
		AppRun.run(300);
		shown = names(list);
		assertEquals(200, shown.size());
		assertEquals("Station 199", shown.get(0));
		shadowOf(hub).clickMenuItem(R.id.sortorder);
		AppRun.run(300);
		assertEquals("Station 000", names(list).get(0));

		// a reorder of another country's stations (603) leaves the sorted list; one of QS reloads it
		shadowOf(hub).clickMenuItem(R.id.sortorder);
		Bundle other = new Bundle();
		other.putString("CODE", "SN");
		org.greenrobot.eventbus.EventBus.getDefault().post(new com.sellenor.afriquelive.config.Messages(603, other));
		AppRun.run(300);
		assertEquals("Station 199", names(list).get(0));
		Bundle own = new Bundle();
		own.putString("CODE", "QS");
		org.greenrobot.eventbus.EventBus.getDefault().post(new com.sellenor.afriquelive.config.Messages(603, own));
		AppRun.run(300);
		assertEquals("Station 000", names(list).get(0));
	}

	@Test
	public void reorderIsSavedAndShownInTheList() throws Exception {
		FragmentsController hub = openHub("Senegal");
		// The expected count is what the server holds for SN, up to 100.
		int count = new FeedManager(hub).getProviderMediaData("SN", 100, 0).getRADIOS().length;
		RecyclerView list = openTile(hub, "Senegal radios", "AL1");
		assertTrue(count + " " + names(list), AppRun.runUntil(20000, () -> names(list).size() == count));
		List<String> before = names(list);

		shadowOf(hub).clickMenuItem(R.id.shuffle);
		AppRun.run(300);
		Intent shuffle = AppRun.nextStarted();
		while (shuffle != null && !shuffle.getComponent().getClassName().equals(ShuffleActivity.class.getName())) shuffle = AppRun.nextStarted();
		assertEquals("SN", shuffle.getStringExtra("code"));
		ShuffleActivity s = AppRun.start(ShuffleActivity.class, shuffle);
		View order0 = s.findViewById(R.id.sh_container);
		while (!(order0 instanceof ListView)) order0 = ((ViewGroup) order0).getChildAt(0);
		ListView order = (ListView) order0;
		List<String> moved = new ArrayList<>();
		for (int i = 0; i < order.getCount(); i++) moved.add((String) order.getItemAtPosition(i));
		// The expected order moves the first name to index 2: [a, b, c, d] becomes [b, c, a, d].
		moved.add(2, moved.remove(0));
		// a tap picks the first station, a tap on the third row puts it there
		order.performItemClick(null, 0, 0);
		order.performItemClick(null, 2, 2);
		// The new order is already in MyStationDao as soon as the second tap is made.
		assertEquals(moved, new MyStationDao(hub).getStationNames("SN"));
		s.finish();
		AppRun.run(500);
		// Keeping only the names the list showed, in the new order, gives what the list must show
		// once the shuffle screen closes.
		moved.retainAll(before);
		assertEquals(moved, names(list));
		assertTrue(!moved.equals(before));
	}

	@Test
	public void mostListenedOfACountryWithNoStationSaysSo() throws Exception {
		FragmentsController hub = openHub("Senegal");
		// an exception on a background thread ends the app on Android
		List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the default handler for this test only; the finally block puts the old one back
		// so other tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// no station of QZ is stored
			showList(hub, "AA1", "QZ");
			// The no-stations message must appear for QZ, which has no stored station.
			assertTrue(AppRun.runUntil(10000, () -> AppRun.find(hub.getWindow().getDecorView(), hub.getString(R.string.ErrNoStationsString)) != null));
			AppRun.run(500);
			// An empty list here means no background thread threw while the empty list was
			// handled.
			assertEquals(List.of(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	public void favouriteListedAndRemovedWithItsDeleteIcon() throws Exception {
		FragmentsController hub = openHub("Senegal");
		Settings settings = Settings.getInstance(hub);
		// Two favourites of country QV are stored through Settings before the favourites screen is
		// opened.
		for (String n : new String[] {"Fav One", "Fav Two"}) {
			HashMap<String, String> radio = new HashMap<>();
			radio.put("name", n);
			radio.put("url", "http://stations.example/stream/" + n.replace(' ', '-'));
			radio.put("country", "QV");
			settings.addToFavoriteNew(radio);
		}
		assertTrue(AppRun.runUntil(20000, () -> AppRun.click(hub, hub.getString(R.string.action_favorite))));
		assertTrue(String.valueOf(names(hub.getWindow().getDecorView())), AppRun.runUntil(10000, () -> names(hub.getWindow().getDecorView()).equals(java.util.Arrays.asList("Fav One", "Fav Two"))));
		View row = AppRun.find(hub.getWindow().getDecorView(), "Fav One");
		while (row.findViewById(R.id.delFavoriteIcon) == null) row = (View) row.getParent();
		row.findViewById(R.id.delFavoriteIcon).performClick();
		assertTrue(AppRun.runUntil(5000, () -> names(hub.getWindow().getDecorView()).equals(java.util.Arrays.asList("Fav Two"))));
	}

	@Test
	public void searchFindsAStoredStationThatPlays() throws Exception {
		FragmentsController hub = openHub("Senegal");
		addStation(new MyStationDao(hub), "QF", "Zebra Sound", 0);
		assertTrue(AppRun.runUntil(20000, () -> AppRun.click(hub, hub.getString(R.string.action_find))));
		AppRun.run(300);
		// the options menu as Android builds it for the screen shown
		Menu menu = new android.widget.PopupMenu(hub, hub.getWindow().getDecorView()).getMenu();
		hub.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		SearchView search = (SearchView) menu.findItem(R.id.station_search).getActionView();
		// The lower-case query must still find "Zebra Sound", so the search does not depend on
		// case.
		search.setQuery("zebra", true);
		AppRun.run(300);
		View row = AppRun.find(hub.getWindow().getDecorView(), "Zebra Sound");
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		row.performClick();
		Intent play = AppRun.nextStarted();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("Zebra Sound", ((Map<?, ?>) play.getSerializableExtra("media")).get("name"));
	}

	@Test
	public void submittedStationReachesTheStandInAndItsAnswerIsShown() throws Exception {
		// Ivory Coast's list is shown first so the submitted station carries its code, CI.
		FragmentsController hub = openHub("Ivory Coast");
		showList(hub, "AL1", "CI");
		shadowOf(hub).clickMenuItem(R.id.submit_a_radio);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.station_name)).setText("Radio Submitted");
		((EditText) d.findViewById(R.id.station_desc)).setText("Submitted by a test");
		((EditText) d.findViewById(R.id.station_genre)).setText("news");
		((EditText) d.findViewById(R.id.station_url)).setText("http://stations.example/stream/submitted");
		// The yes button sends the form to addstation; the request is found by its NAME.
		d.findViewById(R.id.btn_yes).performClick();
		assertTrue(AppRun.runUntil(10000, () -> sent("/globalmedias/addstation", "NAME", "Radio Submitted")));
		// The toast text is compared exactly as the app spells it.
		assertTrue(AppRun.runUntil(5000, () -> "Request sucessful!".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(sent("/globalmedias/addstation", "COUNTRY", "CI"));
	}

	@Test
	public void eachCountrysPodcastsListedOnce() throws Exception {
		FragmentsController hub = openHub("Senegal");
		RecyclerView sn = showList(hub, "AL6", "SN");
		assertTrue(String.valueOf(names(sn)), AppRun.runUntil(20000, () -> names(sn).equals(List.of("Teranga Voices", "Lions de la Teranga"))));
		RecyclerView cm = showList(hub, "AL6", "CM");
		assertTrue(String.valueOf(names(cm)), AppRun.runUntil(20000, () -> names(cm).equals(List.of("Lions Talk", "Makossa Stories"))));
	}

}
