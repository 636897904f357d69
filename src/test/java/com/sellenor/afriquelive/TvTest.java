package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellenor.afriquelive.services.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Watching a TV channel (TVStationFragment -> TVPlayerActivity -> GiraffePlayer). */
@RunWith(RobolectricTestRunner.class)
public class TvTest {

	/** Picks the country in the launcher's list and opens the hub it starts. */
	static Activity openHub(String country) throws Exception {
		Activity start = AppRun.launch();
		ListView list = start.findViewById(R.id.lvMedia);
		assertTrue(AppRun.runUntil(20000, () -> list.getAdapter() != null && list.getCount() > 0
				&& AppRun.find(list, country) != null));
		int pos = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getItemAtPosition(i)).contains(country)) pos = i;
		}
		list.performItemClick(null, pos, pos);
		Intent hub = AppRun.nextStarted();
		assertEquals(FragmentsController.class.getName(), hub.getComponent().getClassName());
		return AppRun.startWithServices(FragmentsController.class, hub);
	}

	@Test
	public void tapOnChannelPlaysItsStream() throws Exception {
		PlaybackService radio = AppRun.bindableService(PlaybackService.class);
		Activity hub = openHub("Cameroon");
		radio.sendPlaySignal("http://stations.example/stream/cm-campus-hits");
		assertTrue(AppRun.runUntil(30000, () -> AppRun.click(hub, hub.getString(R.string.tv))));
		assertTrue(AppRun.runUntil(20000, () -> AppRun.click(hub, "CRTV Live")));
		Intent tv = AppRun.nextStarted();
		assertNull("one tap opens one player", AppRun.nextStarted());
		assertEquals(TVPlayerActivity.class.getName(), tv.getComponent().getClassName());
		Map<String, String> media = (HashMap<String, String>) tv.getSerializableExtra("media");
		assertEquals("http://media.example/tv/cm-crtv-live.m3u8", media.get("url"));

		assertTrue(AppRun.runUntil(10000, radio::isPlaying));
		int before = server.Server.received("/tv/cm-crtv-live.m3u8").size();
		TVPlayerActivity player = AppRun.start(TVPlayerActivity.class, tv);
		assertEquals("CRTV Live", player.getTitle().toString());
		assertTrue(AppRun.runUntil(15000, () -> server.Server.received("/tv/cm-crtv-live.m3u8").size() > before));
		assertTrue("the radio stops for the TV", AppRun.runUntil(5000, () -> !radio.isPlaying()));
	}

	@Test
	public void scrollAppendsEachPageOnceAndReloadShowsTheStore() throws Exception {
		FragmentsController hub = (FragmentsController) openHub("Cameroon");
		MyStationDao dao = new MyStationDao(hub);
		for (int i = 0; i < 200; i++) addTv(dao, String.format("TV %03d", i), i);
		android.os.Bundle args = new android.os.Bundle();
		args.putString("code", "QT");
		com.sellenor.afriquelive.fragments.TVStationFragment f =
				(com.sellenor.afriquelive.fragments.TVStationFragment) com.sellenor.afriquelive.fragments.TVStationFragment.newInstance("TV", args);
		hub.pushFragment(f, "AL7");
		android.support.v7.widget.RecyclerView list = f.getView().findViewById(R.id.list_main_view);
		assertTrue(AppRun.runUntil(10000, () -> StationsTest.names(list).size() == 90));
		for (int page = 0; page < 2; page++) {
			list.scrollToPosition(StationsTest.names(list).size() - 1);
			AppRun.run(500);
		}
		assertEquals(200, new java.util.HashSet<>(StationsTest.names(list)).size());
		assertEquals("TV 199", StationsTest.names(list).get(199));

		// sorted twice, then reloaded with a channel added first: the list shows the store again
		f.sortMediaList();
		f.sortMediaList();
		addTv(dao, "TV New", -1);
		f.reload();
		AppRun.run(300);
		assertEquals("TV New", StationsTest.names(list).get(0));
		list.scrollToPosition(89);
		AppRun.run(500);
		assertEquals(180, new java.util.HashSet<>(StationsTest.names(list)).size());
		assertEquals("TV 178", StationsTest.names(list).get(179));
	}

	static void addTv(MyStationDao dao, String name, int position) {
		HashMap<String, String> m = new HashMap<>();
		m.put("name", name);
		m.put("url", "http://media.example/tv/" + name.replace(' ', '-') + ".m3u8");
		m.put("country", "QT");
		m.put("mt", "tv");
		m.put("position", "" + position);
		dao.addIfNew(m);
	}

	@Test
	public void channelWithoutUrlShowsInfo() throws Exception {
		HashMap<String, String> media = new HashMap<>();
		media.put("name", "No Stream TV");
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TVPlayerActivity.class);
		intent.putExtra("media", media);
		TVPlayerActivity player = AppRun.start(TVPlayerActivity.class, intent);
		AppRun.run(300);
		assertEquals(player.getString(R.string.did_not_find_any_result), ShadowToast.getTextOfLatestToast());
		assertNull(player.player);
		assertFalse(player.isFinishing());
	}
}
