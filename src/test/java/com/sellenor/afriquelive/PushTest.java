/*
 * Delivers push messages to the app as ordered broadcasts of the push receive action and checks
 * what each message type causes. News events store a Feed in MyFeedDao and post a notification
 * whose intent opens FeedViewActivity with its id. Later news and user messages reuse the channel
 * the first one created. Chat messages flag a room only when their CODE matches the picked
 * country. Each test first calls pickCountry, because the country picked there is the code the
 * pushes carry.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The country list up, a country picked (the one push messages are then for); returns its code. */
	static String pickCountry() throws Exception {
		Activity a = AppRun.launch();
		ListView list = a.findViewById(R.id.lvMedia);
		// Waits for more than one row, since row 1 (the second) is the one clicked.
		assertTrue(AppRun.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The returned code is the one the click just stored as last selected.
		return Settings.getInstance(a).getLastSelectedCode();
	}

	/** Sends a push message as the push service does: an ordered broadcast of its action to the app. */
	static void push(String... keysAndValues) throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// setPackage limits delivery to this app's receivers.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// Arguments are read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int k = 0; k < keysAndValues.length; k += 2) i.putExtra(keysAndValues[k], keysAndValues[k + 1]);
		app.sendOrderedBroadcast(i, null);
		// Gives the receiver 200 ms of looper time to handle the broadcast before returning.
		AppRun.run(200);
	}

	@Test
	public void newsEventStoresArticleAndNotifies() throws Exception {
		String code = pickCountry();
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push("TYPE", "NEWS_EVENT", "CODE", code, "CATEGORY", "Sport", "SOURCE", "Push Daily", "TITLE", "Lions win the cup",
				"ARTICLE", "The Lions won the final.", "LINK", "http://news.example/lions-cup", "TIME", "Mon, 01 Jul 2024 10:00:00 GMT",
				"IMG", "http://media.example/img/article/lions.png", "BEEP", "0", "ALERT", "2");
		assertTrue(AppRun.runUntil(10000, () -> shadowOf(nm).getAllNotifications().size() > 0));

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's saved intent carries the stored feed's id as a string extra, parsed
		// to a long for the MyFeedDao lookup.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FeedViewActivity.class.getName(), open.getComponent().getClassName());
		Feed stored = new MyFeedDao(app).get(Long.parseLong(open.getStringExtra("id")));
		assertEquals("Lions win the cup", stored.getTitle());
		assertEquals("http://news.example/lions-cup", stored.getLink());

		// another headline, this one without BEEP: shown as well, in the channel the first one made
		int channels = nm.getNotificationChannels().size();
		// This second headline leaves out BEEP, so it checks that a missing BEEP still gives a
		// notification.
		push("TYPE", "NEWS_EVENT", "CODE", code, "CATEGORY", "Sport", "SOURCE", "Push Daily", "TITLE", "Lions parade in town",
				"ARTICLE", "The Lions paraded.", "LINK", "http://news.example/lions-parade", "TIME", "Mon, 01 Jul 2024 12:00:00 GMT",
				"IMG", "http://media.example/img/article/lions.png", "ALERT", "2");
		assertTrue(AppRun.runUntil(10000, () -> "Lions parade in town".equals(
				String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)))));
		// The channel count after the second push equals the count after the first, so no new
		// channel was made.
		assertEquals(channels, nm.getNotificationChannels().size());

		// Opening the first notification's intent still shows the first article, since its id
		// refers to that stored feed.
		FeedViewActivity view = AppRun.start(FeedViewActivity.class, open);
		assertEquals("Lions win the cup", ((TextView) view.findViewById(R.id.txt_row_feed_title)).getText().toString());
	}

	@Test
	public void userNotificationsAreShownInOneChannel() throws Exception {
		String code = pickCountry();
		NotificationManager nm = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// -1 means not yet recorded: the channel count is taken once, after the first message is
		// shown, and compared after the second.
		int channels = -1;
		for (String title : new String[] {"Welcome", "New stations"}) {
			push("TYPE", "USER_NOTIFICATION", "CODE", code, "TITLE", title, "MSG", "Listen now", "LINK", "http://news.example/welcome", "IMG", "http://media.example/img/article/lions.png");
			assertTrue(AppRun.runUntil(10000, () -> shadowOf(nm).getAllNotifications().stream().anyMatch(
					n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))));
			if (channels < 0) channels = nm.getNotificationChannels().size();
		}
		// the second message, with another title, is shown in the channel the first one made
		assertEquals(channels, nm.getNotificationChannels().size());
	}

	@Test
	public void chatMessageMarksItsRoomOnlyForTheCountry() throws Exception {
		String code = pickCountry();
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// the launch registered the device with the push service (message 801)
		assertTrue(AppRun.runUntil(5000, () -> !Settings.getInstance(app).getRegID().isEmpty()));

		// CODE XX is not the picked country, so this room must stay unflagged; the next push uses
		// the picked code and must flag its room.
		push("CODE", "XX", "ROOM", "Other Room FM", "MSG", "hello", "WHO", "Ama");
		push("CODE", code, "ROOM", "Push Room FM", "MSG", "hello", "WHO", "Ama");
		assertTrue(Settings.getInstance(app).inRoomWithMessage("Push Room FM"));
		assertFalse(Settings.getInstance(app).inRoomWithMessage("Other Room FM"));
	}
}
