package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellenor.afriquelive.adapters.SongsAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Listening to a radio station: PlayerActivity, PlaybackService and PlayerNotification. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private static JsonObject data() throws Exception {
		// This reads the JSON file named by the stub.data system property on every call, so the
		// test run must set that property.
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** A radio of the stand-in's data, as the station lists hand it to PlayerActivity (Station.toMap). */
	private static HashMap<String, String> station(String name) throws Exception {
		// Every country's radios are searched, and the first name that matches wins.
		for (JsonElement c : data().getAsJsonArray("countries")) {
			for (JsonElement r : c.getAsJsonObject().getAsJsonArray("radios")) {
				JsonObject o = r.getAsJsonObject();
				if (o.get("name").getAsString().equals(name)) {
					Station s = new Station();
					s.setName(name);
					s.setBr(o.get("br").getAsString());
					s.setImage(o.get("image").getAsString());
					s.setDescription(o.get("description").getAsString());
					s.setUrl(o.get("url").getAsString());
					s.setCountry(c.getAsJsonObject().get("code").getAsString());
					// Station.toMap gives the same form the station lists put into the "media"
					// extra.
					return s.toMap();
				}
			}
		}
		// An unknown name fails the test, with the name as the message.
		throw new AssertionError(name);
	}

	/** The launcher, a tap on the country, then the hub with its services (the player bound). */
	private static FragmentsController openHub(String country) throws Exception {
		Activity a = AppRun.launch();
		ListView list = a.findViewById(R.id.lvMedia);
		assertTrue(AppRun.runUntil(15000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		int pos = AppRun.texts(list).indexOf(country);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Intent i, hub = null;
		while ((i = AppRun.nextStarted()) != null) if (hub == null) hub = i;
		// PlaybackService is made bindable before the hub starts, because the hub binds to it.
		AppRun.bindableService(PlaybackService.class);
		FragmentsController f = AppRun.startWithServices(FragmentsController.class, hub);
		// The hub gets 1 s to set up before the services it queued are started.
		AppRun.run(1000);
		AppRun.startServices();
		return f;
	}

	@Test
	public void playStopAndFavourite() throws Exception {
		FragmentsController hub = openHub("Cameroon");
		// without a station the player screen closes at once (a fresh process: no station kept
		// from an earlier player screen of this class's other tests)
		java.lang.reflect.Field kept = PlayerActivity.class.getDeclaredField("mRadio");
		// mRadio is static (it is set on a null instance), so it lasts across tests in the
		// process; clearing it leaves the player with no station.
		kept.setAccessible(true);
		kept.set(null, null);
		ActivityController<PlayerActivity> none = Robolectric.buildActivity(PlayerActivity.class, new Intent(hub, PlayerActivity.class)).create();
		// With no "media" extra and no kept station, the activity finishes during create.
		assertTrue(none.get().isFinishing());
		none.destroy();
		HashMap<String, String> radio = station("Bikutsi FM");
		Intent intent = new Intent(hub, PlayerActivity.class);
		intent.putExtra("media", radio);
		PlayerActivity p = AppRun.start(PlayerActivity.class, intent);
		AppRun.run(500);
		PlaybackService player = p.getPlayer();

		// favourite: kept, and listed where the favourites screen reads them
		p.findViewById(R.id.menuAddFan).performClick();
		assertTrue(Settings.getInstance(p).inFavorites(radio));
		assertTrue(Settings.getInstance(p).getPlayList().toString().contains("Bikutsi FM"));

		// play: playing state, the stream's now-playing title on the player and the hub's bar
		p.findViewById(R.id.buttonPlay).performClick();
		// The test waits for both the playing state and a non-empty stream title.
		assertTrue(AppRun.runUntil(20000, () -> player.isPlaying() && !player.getMetaStreamTitle().isEmpty()));
		AppRun.startServices();
		AppRun.run(500);
		String title = player.getMetaStreamTitle();
		// The stream title must be one of the tracks in the data file.
		assertTrue(data().getAsJsonArray("tracks").toString().contains(title));
		// The same title must show on the player's textViewBr and inside the hub's station name.
		assertTrue(AppRun.runUntil(5000, () -> player.getMetaStreamTitle().equals(((TextView) p.findViewById(R.id.textViewBr)).getText().toString())
				&& ((TextView) hub.findViewById(R.id.tvStationName)).getText().toString().contains(player.getMetaStreamTitle())));
		assertTrue(shadowOf(PlayerNotification.getInstance()).getLastForegroundNotification() != null);

		// what is stored and reported
		assertTrue(Settings.getInstance(p).getHits().contains(radio.get("url")));
		assertTrue(AppRun.runUntil(5000, () -> new MyStationDao(p).getLastListen().toString().contains("Bikutsi FM")));
		assertTrue(received("/feedcomments/update_playlist", "URL", radio.get("url")));
		assertTrue(received("/feedcomments/update_metadata", "STREAMTITLE", title));

		// the notification's stop action, then the hub's play button, then the player's stop
		RuntimeEnvironment.getApplication().startService(new Intent(p, PlayerNotification.class).setAction("com.sellenor.afriquelive.action.stop"));
		AppRun.startServices();
		assertTrue(AppRun.runUntil(10000, () -> !player.isPlaying()));
		hub.findViewById(R.id.play_button).performClick();
		assertTrue(AppRun.runUntil(20000, () -> player.isPlaying()));
		p.findViewById(R.id.buttonPlay).performClick();
		assertTrue(AppRun.runUntil(10000, () -> !player.isPlaying()));
		// runUntil returns false when its condition never holds, so this proves playback stays
		// stopped for 2 s.
		assertFalse(AppRun.runUntil(2000, () -> player.isPlaying()));

		// the country screen's bar plays the last station again and shows it
		CountryActivity countries = CountryActivity.instance;
		countries.findViewById(R.id.btnBroadcasterStreaming).performClick();
		assertTrue(AppRun.runUntil(20000, () -> player.isPlaying()));
		assertTrue(AppRun.texts(countries.findViewById(R.id.textViewTitle)).toString().contains("Bikutsi FM"));
		countries.findViewById(R.id.btnBroadcasterStreaming).performClick();
		assertTrue(AppRun.runUntil(10000, () -> !player.isPlaying()));

		// the favourites screen: a long press on the station offers its menu, whose Play plays it
		PlaylistActivity favourites = AppRun.start(PlaylistActivity.class, new Intent(hub, PlaylistActivity.class));
		ListView fl = favourites.findViewById(R.id.home_list_view);
		assertTrue(AppRun.runUntil(5000, () -> fl.getChildCount() > 0));
		fl.showContextMenuForChild(fl.getChildAt(0));
		AppRun.run(300);
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		int play = AppRun.texts(items).indexOf("Play");
		items.performItemClick(items.getChildAt(play), play, play);
		// The played URL must be this station's URL, not just any stream.
		assertTrue(AppRun.runUntil(20000, () -> player.isPlaying() && radio.get("url").equals(player.getPlayedUrl())));
		countries.findViewById(R.id.btnBroadcasterStreaming).performClick();
		assertTrue(AppRun.runUntil(10000, () -> !player.isPlaying()));

		// the word of the day was read from its feed
		List<JsonElement> words = new ArrayList<>();
		data().getAsJsonArray("words").forEach(words::add);
		// The index is days since the epoch (ms / 86400000) modulo the list size. For example, day
		// 20000 with 7 words gives 20000 % 7 = 1.
		String word = words.get((int) (System.currentTimeMillis() / 86400000L % words.size())).getAsJsonObject().get("word").getAsString();
		assertTrue(Settings.getInstance(p).getLastWod().contains(word));

		// another station: its notification is posted in a channel that exists
		PlayerActivity other = AppRun.start(PlayerActivity.class, new Intent(hub, PlayerActivity.class).putExtra("media", station("Radio Mont Febe")));
		AppRun.run(500);
		other.findViewById(R.id.buttonPlay).performClick();
		assertTrue(AppRun.runUntil(20000, () -> player.isPlaying() && String.valueOf(shadowOf(PlayerNotification.getInstance())
				.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Radio Mont Febe")));
		Notification n = shadowOf(PlayerNotification.getInstance()).getLastForegroundNotification();
		// getNotificationChannel returns null for an id that was never registered.
		assertNotNull(((NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));
	}

	/** A station without a logo: its notification is up all the same. */
	@Test
	public void stationWithoutLogoNotified() throws Exception {
		FragmentsController hub = openHub("Cameroon");
		HashMap<String, String> radio = station("Douala Jazz Club");
		// Removing the image key gives the station no logo at all.
		radio.remove("image");
		PlayerActivity p = AppRun.start(PlayerActivity.class, new Intent(hub, PlayerActivity.class).putExtra("media", radio));
		AppRun.run(500);
		p.findViewById(R.id.buttonPlay).performClick();
		assertTrue(AppRun.runUntil(20000, () -> p.getPlayer().isPlaying()));
		AppRun.startServices();
		assertTrue(AppRun.runUntil(5000, () -> shadowOf(PlayerNotification.getInstance()).getLastForegroundNotification() != null));
	}

	/**
	 * This polls for up to 10 s for any request on the path whose field key equals value.
	 */
	private static boolean received(String path, String key, String value) throws Exception {
		return AppRun.runUntil(10000, () -> {
			for (Map<String, String> r : server.Server.received(path)) {
				if (value.equals(r.get(key))) return true;
			}
			return false;
		});
	}

	/** PlaybackService resolves m3u, m3u8 (master to a relative variant) and asx playlists to the stream it plays. */
	@Test
	public void playlistsResolved() throws Exception {
		server.Server.start();
		HttpServer lists = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
		Map<String, String> files = new HashMap<>();
		String stream = "http://stations.example/stream/";
		files.put("/radio/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\n" + stream + "pl-m3u\n");
		// The master names a relative variant, "variant.m3u8", which must resolve against the
		// master's URL to /radio/variant.m3u8.
		files.put("/radio/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000\nvariant.m3u8\n");
		files.put("/radio/variant.m3u8", "#EXTM3U\n#EXTINF:10,\n" + stream + "pl-m3u8\n");
		files.put("/radio/list.asx", "<ASX version=\"3.0\"><ENTRY><REF HREF=\"" + stream + "pl-ref\"/></ENTRY></ASX>");
		lists.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		lists.start();
		try {
			String base = "http://127.0.0.1:" + lists.getAddress().getPort() + "/radio/";
			PlaybackService player = AppRun.bindableService(PlaybackService.class);
			List<String> played = new ArrayList<>();
			for (String[] c : new String[][] {{"list.m3u", "pl-m3u"}, {"master.m3u8", "pl-m3u8"}, {"list.asx", "pl-ref"}}) {
				player.sendPlaySignal(base + c[0]);
				// The player must be playing, and the server must have seen a request for the
				// resolved stream.
				assertTrue(c[0], AppRun.runUntil(20000, () -> player.isPlaying() && !server.Server.received("/stream/" + c[1]).isEmpty()));
				played.add(player.getPlayedUrl());
				// Each case starts from a stopped player, so the played URL comes from that case
				// alone.
				player.sendStopSignal();
				assertTrue(AppRun.runUntil(10000, () -> !player.isPlaying()));
			}
			// the m3u and m3u8 streams play through the stream player under their own URL; an asx
			// goes to the native decoder and keeps its playlist URL
			assertEquals(List.of(stream + "pl-m3u", stream + "pl-m3u8", base + "list.asx"), played);
		} finally {
			lists.stop(0);
		}
	}

	private static Song song(String name, String poster) {
		Song song = new Song();
		song.name = name;
		// The duration is a string.
		song.duration = "9999999";
		song.albumPoster = poster;
		return song;
	}

	@Test
	public void aSongRowRecycledWithoutPosterShowsTheMusicIconAndATapOnARemovedRowIsIgnored() throws Exception {
		server.Server.start();
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		List<Song> songs = new ArrayList<>(List.of(song("With cover", "cover.png")));
		List<Object> played = new ArrayList<>();
		// The play callback records the tag of the clicked view; an ignored tap leaves the list
		// empty.
		SongsAdapter adapter = new SongsAdapter(host, songs, v -> played.add(v.getTag()), null);
		RecyclerView rv = new RecyclerView(host);
		rv.setLayoutManager(new LinearLayoutManager(host));
		host.setContentView(rv);
		rv.setAdapter(adapter);
		ImageView cover = rv.findViewById(R.id.album_icon);
		// The wait ends once the cover has loaded, meaning the drawable is no longer the music
		// icon resource.
		assertTrue(AppRun.runUntil(10000, () -> cover.getDrawable() != null
				&& shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.ic_music_icon));

		songs.set(0, song("Without cover", null));
		adapter.notifyDataSetChanged();
		AppRun.run(300);
		// The recycled holder must show the placeholder instead of the previous song's cover.
		assertEquals(R.drawable.ic_music_icon, shadowOf(cover.getDrawable()).getCreatedFromResId());

		// The view is held across the removal, so the click lands on a row that no longer has an
		// adapter position.
		View name = rv.findViewById(R.id.song_name);
		songs.remove(0);
		adapter.notifyItemRemoved(0);
		name.performClick(); // the row on its way out
		assertTrue(played.isEmpty());
	}

	/**
	 * Live streams that never end: an ASF one goes to the native decoder, an MP3 one from an ASP
	 * backend to the stream player, and a player left for the other one or by the destroyed
	 * service lets its stream go.
	 */
	@Test
	public void liveStreamsPlayAndAreLetGo() throws Exception {
		server.Server.start();
		HttpServer live = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
		// HttpServer's default executor runs handlers on its single dispatch thread, where one
		// endless stream would block every other request. Daemon threads keep the endless handlers
		// from holding up JVM exit.
		live.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		// per path, each request's "closed" flag, set when the client goes away
		Map<String, List<java.util.concurrent.atomic.AtomicBoolean>> opened = new java.util.concurrent.ConcurrentHashMap<>();
		live.createContext("/", ex -> {
			java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
			// There is one flag per request, kept in request order per path; the indexes used
			// below follow this order.
			opened.computeIfAbsent(ex.getRequestURI().getPath(), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(closed);
			boolean asf = ex.getRequestURI().getPath().endsWith(".asf");
			ex.getResponseHeaders().add("Content-Type", asf ? "video/x-ms-asf" : "audio/mpeg");
			ex.getResponseHeaders().add("X-Powered-By", "ASP.NET");
			// A length of 0 sends a chunked body with no end.
			ex.sendResponseHeaders(200, 0);
			try {
				while (true) {
					// This writes 4096 bytes every 20 ms, about 200 KB/s. The write throws once
					// the client has gone, and that sets the flag.
					ex.getResponseBody().write(new byte[4096]);
					Thread.sleep(20);
				}
			} catch (Exception e) {
				closed.set(true);
			}
		});
		live.start();
		try {
			String base = "http://127.0.0.1:" + live.getAddress().getPort() + "/radio/";
			PlaybackService player = AppRun.bindableService(PlaybackService.class);
			// the MP3 stream from the ASP backend is an MP3 stream; played: detection, then the
			// stream player's request (a start is taken once the one before has reported its playlist)
			assertEquals(1000, player.detectStreamHeader(base + "live.mp3"));
			player.sendPlaySignal(base + "live.mp3");
			assertTrue(AppRun.runUntil(10000, () -> opened.get("/radio/live.mp3").size() == 3));
			assertTrue(received("/feedcomments/update_playlist", "URL", base + "live.mp3"));
			// the ASF stream: detection, then the native decoder's request; the stream player lets go
			player.sendPlaySignal(base + "live.asf");
			assertTrue(AppRun.runUntil(10000, () -> opened.getOrDefault("/radio/live.asf", List.of()).size() == 2
					&& opened.get("/radio/live.mp3").get(2).get()));
			assertTrue(received("/feedcomments/update_playlist", "URL", base + "live.asf"));
			// back to the MP3 stream: the native decoder lets go
			player.sendPlaySignal(base + "live.mp3");
			// There are five MP3 requests by now. ASF index 1 is the native decoder's request,
			// which must now be closed.
			assertTrue(AppRun.runUntil(10000, () -> opened.get("/radio/live.mp3").size() == 5
					&& opened.get("/radio/live.asf").get(1).get()));
			// the service destroyed: the stream player lets go
			player.onDestroy();
			// Index 4 is the stream player's last MP3 request.
			assertTrue(AppRun.runUntil(10000, () -> opened.get("/radio/live.mp3").get(4).get()));
		} finally {
			live.stop(0);
		}
	}
}
