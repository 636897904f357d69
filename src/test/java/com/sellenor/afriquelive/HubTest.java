package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.services.FeedUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Choosing a country and the hub it opens (issue 13). */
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
}
