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

/** Issue 16: watching a TV channel (TVStationFragment -> TVPlayerActivity -> GiraffePlayer). */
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
