package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sellenor.afriquelive.adapters.LastStationAdapter;
import com.sellenor.afriquelive.adapters.MostReadFeedAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.models.MostView;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.FeedUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Choosing a country and the hub it opens. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

	/** Starts the hub the launcher opened, waiting until its home shows the country's radio tile. */
	static FragmentsController hub(Intent intent, String country) throws Exception {
		assertEquals(FragmentsController.class.getName(), intent.getComponent().getClassName());
		FragmentsController hub = AppRun.startWithServices(FragmentsController.class, intent);
		assertTrue(AppRun.runUntil(20000, () -> home(hub).contains(country + " radios")));
		return hub;
	}

	/** Starts the app with a country stored by an earlier visit and the hub it opens. */
	static FragmentsController launchStored(String code, String country) throws Exception {
		Settings settings = Settings.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		settings.saveLastSelectedCode(code);
		settings.saveLastSelectedCountryName(country);
		Activity start = AppRun.launch();
		assertTrue(AppRun.runUntil(5000, start::isFinishing));
		Intent intent = AppRun.nextStarted();
		assertEquals(code, intent.getStringExtra("code"));
		return hub(intent, country);
	}

	static List<String> home(FragmentsController hub) {
		return AppRun.texts(hub.findViewById(R.id.fragment_container));
	}

	/** Clicks the clickable view that shows the text. */
	static void click(View root, String text) {
		List<View> found = new java.util.ArrayList<>();
		root.findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/** Opens a drawer entry as a tap on its row does. */
	static void drawer(FragmentsController hub, String entry) {
		ListView list = hub.findViewById(R.id.lvDrawer);
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			View row = list.getAdapter().getView(pos, null, list);
			if (AppRun.texts(row).contains(entry)) {
				list.performItemClick(row, pos, pos);
				return;
			}
		}
		throw new AssertionError("no drawer entry " + entry);
	}

	@Test
	public void pickedCountryOpensHubWithItsCategoriesAndTileOpensStations() throws Exception {
		Activity start = AppRun.launch();
		ListView list = start.findViewById(R.id.lvMedia);
		assertTrue(AppRun.runUntil(10000, () -> AppRun.texts(list).contains("Senegal")));
		AppRun.run(1000);
		int pos = AppRun.texts(list).indexOf("Senegal");
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		assertTrue(start.isFinishing());

		FragmentsController hub = hub(AppRun.nextStarted(), "Senegal");
		assertEquals("SN", Settings.getInstance(hub).getLastSelectedCode());
		assertTrue(AppRun.runUntil(10000, () -> home(hub).containsAll(List.of("TV", "Podcasts", "Discover", "Hits of the week", "Popular"))));
		assertTrue(AppRun.runUntil(10000, () -> ((android.view.ViewGroup) hub.findViewById(R.id.most_view_list)).getChildCount() > 0));

		click(hub.findViewById(R.id.fragment_container), "Senegal radios");
		assertTrue(AppRun.runUntil(20000, () -> home(hub).contains("Radio Teranga")));
		assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StationFragment);
		// a tile glyph's text follows its font prefix, colons and all; text without one shows as it is
		com.sellenor.afriquelive.fonts.MusicTextView glyph = new com.sellenor.afriquelive.fonts.MusicTextView(hub);
		glyph.setText("m0:10:30 news");
		assertEquals("10:30 news", glyph.getText().toString());
		glyph.setText("Hello");
		assertEquals("Hello", glyph.getText().toString());

		// the bottom bar's Home shows the home again, however often it is tapped; Back from there
		// leaves the home in place
		click(hub.findViewById(R.id.navigation), "Home");
		AppRun.run(300);
		assertTrue(home(hub).contains("Senegal radios"));
		click(hub.findViewById(R.id.navigation), "Home");
		AppRun.run(300);
		assertTrue(home(hub).contains("Senegal radios"));
		click(hub.findViewById(R.id.fragment_container), "Podcasts");
		assertTrue(AppRun.runUntil(20000, () -> hub.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StationFragment));
		click(hub.findViewById(R.id.navigation), "Home");
		AppRun.run(300);
		assertTrue(home(hub).contains("Senegal radios"));
		hub.onBackPressed();
		AppRun.run(300);
		assertTrue(home(hub).contains("Senegal radios"));

		// the news took no radio tile's place: after it, the radios still open from the home
		click(hub.findViewById(R.id.navigation), "News");
		AppRun.run(300);
		click(hub.findViewById(R.id.navigation), "Home");
		AppRun.run(300);
		click(hub.findViewById(R.id.fragment_container), "Senegal radios");
		assertTrue(AppRun.runUntil(20000, () -> home(hub).contains("Radio Teranga")));
	}

	@Test
	public void withoutTheBackendTheCountryListStaysEmpty() throws Exception {
		server.Server.stop();
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		Activity start = AppRun.start(CountryActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		AppRun.run(3000); // both fetches of the countries fail
		assertEquals(0, ((ListView) start.findViewById(R.id.lvMedia)).getCount());
	}

	@Test
	public void inviteFromTheNewsMenuOffersTheRewardOfTheServer() throws Exception {
		FragmentsController hub = launchStored("SN", "Senegal");
		assertTrue(AppRun.runUntil(10000, () -> Settings.getInstance(hub).isUserRewardEnabled()));
		click(hub.findViewById(R.id.navigation), "News");
		AppRun.run(300);
		shadowOf(hub).clickMenuItem(R.id.menu_invite_feed);
		AppRun.run(300);
		assertEquals("Invite 5 friends to earn 30.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tvTileOnlyWhileTheCountryHasTvAndStoredCountryGoesStraightToHub() throws Exception {
		FragmentsController hub = launchStored("CI", "Ivory Coast");
		assertTrue(home(hub).contains("TV"));

		// the country's TVs are gone, as an update whose answer lists none leaves them; the next
		// start builds the hub from what is stored
		new MyStationDao(hub).cleanDeadTVStations("CI", null);
		FragmentsController next = launchStored("CI", "Ivory Coast");
		assertFalse(home(next).contains("TV"));
		assertTrue(home(next).contains("Podcasts"));
	}

	@Test
	public void settingsSavesTheFeedUpdateRateWhichTheNextStartSchedules() throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		FragmentsController hub = launchStored("SN", "Senegal");
		long before = Settings.getInstance(app).getFeedUpdateRate();

		for (String rate : new String[] {"5", "45"}) {
			drawer(hub, "Settings");
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			((EditText) d.findViewById(R.id.feed_auto_update_min)).setText(rate);
			d.findViewById(R.id.settings_ok).performClick();
			assertFalse(d.isShowing());
			// 5 minutes or less would flood the feeds: not saved
			assertEquals(rate.equals("5") ? before : 45, Settings.getInstance(app).getFeedUpdateRate());
		}

		AppRun.launch();
		AppRun.startWithServices(FragmentsController.class, AppRun.nextStarted());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long interval = -1;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(FeedUpdateService.class.getName()))
				interval = a.getIntervalMs();
		}
		assertEquals(45 * 60 * 1000L, interval);
	}

	/** A list of the home screen shown on its own, with its adapter. */
	static RecyclerView homeList(FragmentActivity host, RecyclerView.Adapter<?> adapter) throws Exception {
		RecyclerView rv = new RecyclerView(host);
		rv.setLayoutManager(new LinearLayoutManager(host));
		host.setContentView(rv);
		rv.setAdapter(adapter);
		AppRun.run(100);
		return rv;
	}

	/** The row showing the text: the nearest view holding it that takes clicks. */
	static View row(View root, String text) {
		View v = AppRun.find(root, text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		return v;
	}

	/** Presses the view past the long-press time, then lifts the finger. */
	static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mostReadRowsShowTheirTitleAndMenuAndIgnoreATapOnARemovedRow() throws Exception {
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		List<MostView> most = new ArrayList<>();
		most.add(new com.google.gson.Gson().fromJson("{\"Readfeed\":{\"title\":\"Most read story\","
				+ "\"imagelink\":\"http://media.example/img/article/most.png\",\"link\":\"https://feeds.example/article/x/1\"}}", MostView.class));
		MostReadFeedAdapter adapter = new MostReadFeedAdapter(host, most);
		RecyclerView rv = homeList(host, adapter);
		View row = row(rv, "Most read story");
		longPress(row); // the menu only
		assertNull(shadowOf(host).getNextStartedActivity());
		most.remove(0);
		adapter.notifyItemRemoved(0);
		row.performClick(); // the row on its way out
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void recentStationLongPressOnlyOffersRemovalAndATapOnARemovedRowIsIgnored() throws Exception {
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		Station station = new Station();
		station.setName("Recent FM");
		station.setUrl("http://stations.example/stream/recent-fm");
		List<Station> recent = new ArrayList<>(List.of(station));
		LastStationAdapter adapter = new LastStationAdapter(host, recent);
		View row = row(homeList(host, adapter), "Recent FM");
		longPress(row);
		assertNull(shadowOf(host).getNextStartedActivity());
		recent.remove(0);
		adapter.notifyItemRemoved(0);
		row.performClick();
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
