/*
 * Drives the alarm clock under Robolectric. saveAlarm fills and saves the player's alarm dialog,
 * and alarms() reads back the AlarmManager entries aimed at AlarmReceiver. The first test fires
 * those entries, follows the started activities into the hub and waits for PlaybackService to play
 * the saved station. The started-activity queue is drained before each step whose starts are
 * counted. The second test runs PurgeService over one three-day-old image and one new image.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PurgeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/** The alarm clock (player menu -> AlarmReceiver -> CountryActivity -> hub -> playback) and PurgeService. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	static final String URL = "http://stations.example/stream/cm-bikutsi-fm";
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from Sunday = 1 to Saturday = 7, so slot 0 is
	 * unused and DAY_BOXES[2] is the Monday box.
	 */
	static final int[] DAY_BOXES = {0, R.id.alarm_su, R.id.alarm_mo, R.id.alarm_tu, R.id.alarm_we, R.id.alarm_th, R.id.alarm_fr, R.id.alarm_sa};

	/** The alarm clock broadcasts scheduled now. */
	static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
		// Other alarms, such as the feed update one, share the AlarmManager. Only pending intents
		// whose saved intent names AlarmReceiver are kept, and implicit intents with a null
		// component are skipped.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(AlarmReceiver.class.getName())) out.add(a);
		}
		return out;
	}

	/** Opens the alarm dialog from the player's menu, sets enable and the given days, and saves. */
	static void saveAlarm(PlayerActivity player, boolean enable, int... days) {
		shadowOf(player).clickMenuItem(R.id.action_alarm);
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.alarm_enable)).setChecked(enable);
		// All seven boxes are cleared first so that only the given days end up checked; with no
		// days given, as when disabling, none is.
		for (int day = 1; day <= 7; day++) ((CheckBox) d.findViewById(DAY_BOXES[day])).setChecked(false);
		for (int day : days) ((CheckBox) d.findViewById(DAY_BOXES[day])).setChecked(true);
		((TimePicker) d.findViewById(R.id.alarmDatePicker1)).setCurrentHour(0); // today's 00:00 has passed
		((TimePicker) d.findViewById(R.id.alarmDatePicker1)).setCurrentMinute(0);
		// The save happens on this click, after the enable box, the days and the time have all
		// been set.
		d.findViewById(R.id.btn_save).performClick();
	}

	@Test
	public void alarmPlaysItsStationAndDisablingCancelsIt() throws Exception {
		// Created before any activity starts, so the hub's bindService gets this service's own
		// binder and ps is the instance that later plays.
		PlaybackService ps = AppRun.bindableService(PlaybackService.class);
		TvTest.openHub("Cameroon");
		HashMap<String, String> media = new HashMap<>();
		media.put("name", "Bikutsi FM");
		media.put("url", URL);
		media.put("country", "CM");
		media.put("image", "cm-bikutsi-fm.png");
		PlayerActivity player = AppRun.start(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("media", media));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// The day after today, wrapping round: Saturday 7 gives 7 % 7 + 1 = 1 (Sunday), and
		// Tuesday 3 gives 4.
		int other = today % 7 + 1;
		saveAlarm(player, true, today, other);
		Settings settings = Settings.getInstance(player);
		assertTrue(settings.isAlarmEnabled());
		assertEquals(URL, settings.getAlarmStationUrl());
		assertEquals("CM", settings.getAlarmStationCountry());
		// One repeating alarm per checked day, so the two days give two entries.
		assertEquals(2, alarms().size());
		// each day rings weekly from its next 00:00: today's, already past, from next week
		for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
			assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());
			assertEquals(7 * AlarmManager.INTERVAL_DAY, a.getIntervalMs());
		}

		// The playback the player started is stopped and every recorded activity start is drained,
		// so the alarm's own starts can be counted alone.
		ps.sendStopSignal();
		assertTrue(AppRun.runUntil(10000, () -> !ps.isPlaying()));
		AppRun.run(1000);
		while (AppRun.nextStarted() != null) ;
		AlarmManager am = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
		// Both alarms fire now regardless of their trigger times; the check below expects exactly
		// one started activity from the two of them.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms()) shadowOf(am).fireAlarm(a);
		AppRun.run(300);
		Intent ring = AppRun.nextStarted();
		assertNull("only today's alarm rings", AppRun.nextStarted());
		assertEquals(CountryActivity.class.getName(), ring.getComponent().getClassName());
		// CountryActivity gets the alarm's intent and must start the hub within 5 s. The hub is
		// started with its services, and the 20 s wait is for ps to play the alarm's URL.
		AppRun.start(CountryActivity.class, ring);
		assertTrue(AppRun.runUntil(5000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		AppRun.startWithServices(FragmentsController.class, AppRun.nextStarted());
		assertTrue(AppRun.runUntil(20000, () -> ps.isPlaying() && URL.equals(ps.getPlayedUrl())));

		// Unchecking enable, with all days cleared, must cancel every AlarmReceiver alarm and
		// clear the enabled flag.
		saveAlarm(player, false);
		assertTrue(alarms().isEmpty());
		assertFalse(settings.isAlarmEnabled());

		// a later plain start of the app opens the stored country, not the alarm's station
		while (AppRun.nextStarted() != null) ;
		// launch also starts server.Server. The launcher's first recorded start must carry neither
		// the onAlarm flag nor a station URL.
		AppRun.launch();
		assertTrue(AppRun.runUntil(5000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Intent plain = AppRun.nextStarted();
		assertFalse(plain.getBooleanExtra("onAlarm", false));
		assertNull(plain.getStringExtra("station_url"));
	}

	@Test
	public void purgeRemovesOldImagesOnly() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		CountryActivity.instance = null; // no country list open (statics outlive an activity of another test)
		// Marked as mounted so that the image directory named by shared_directory_instar can be
		// created under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.shared_directory_instar));
		assertTrue(dir.mkdirs());
		File old = new File(dir, "old.png"), fresh = new File(dir, "new.png");
		assertTrue(old.createNewFile() && fresh.createNewFile());
		// Three days back is 3 × 24 × 3600 × 1000 = 259,200,000 ms; fresh keeps its creation time.
		old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		// The service is created and given one start here, and the asserts follow at once, so the
		// deletion must be done by the time startCommand returns.
		Robolectric.buildService(PurgeService.class, new Intent(app, PurgeService.class)).create().startCommand(0, 1);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}
}
