/*
 * Drives the news side of the app under Robolectric: the hub's News tab and tag bar, the article
 * viewer and the history screen. It also covers the channel shuffle screen, the background
 * FeedUpdateService with its notification, recycled ArticleAdapter rows, date formatting under a
 * Chinese default locale and favicon lookup from a page's link tag. The helpers find views by
 * visible text and click the nearest ancestor that has a listener. AppRun.runUntil polls until an
 * asynchronous step has landed, so each check waits on its condition rather than on a fixed delay.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.ArticleAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The news job: the stand-in's RSS feeds listed by category, an article read, the history, the new-article notification. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/** The first visible TextView under v whose text contains text. */
	static TextView find(View v, String text) {
		// A view that is not VISIBLE is skipped along with all its children, so text in a hidden
		// tab cannot match. The search is depth first, so the first match in child order wins.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** The visible tag of the tag bar that reads name. */
	static TextView tag(View root, String name) {
		// A touchable TextView with exactly this text is accepted only when it or one of its
		// ancestors has the id tagview. A bottom navigation label such as "News" is therefore not
		// taken for the tag of the same name.
		for (View bar : root.getTouchables()) {
			if (bar instanceof TextView && ((TextView) bar).getText().toString().equals(name)) {
				for (View p = bar; p.getParent() instanceof View; p = (View) p.getParent())
					if (p.getId() == R.id.tagview) return (TextView) bar;
			}
		}
		// Returns null when no tag matches, and passing that null to click then throws.
		return null;
	}

	/**
	 * Climbs from v to the first ancestor with a click listener, because the found text usually
	 * sits inside a clickable row. If no view up to the root has a listener, the cast on the
	 * root's parent fails.
	 */
	static void click(View v) {
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	@Test
	public void readAnArticleThenSeeItInHistory() throws Exception {
		Activity a = AppRun.launch();
		ListView list = a.findViewById(R.id.lvMedia);
		// Waits until the launcher's country list has an adapter with at least one row.
		assertTrue(AppRun.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// The row's index among the list's texts serves as both position and id for the item
		// click.
		int pos = AppRun.texts(list).indexOf("Cameroon");
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// The hub is built from the intent that the country click queued.
		FragmentsController hub = AppRun.startWithServices(FragmentsController.class, AppRun.nextStarted());
		View root = hub.getWindow().getDecorView();
		assertTrue(AppRun.runUntil(20000, () -> find(root, "Cameroon radios") != null));

		// News tab: the channel's RSS items, newest first, unread
		click(find(hub.mBottomNavigationView, "News"));
		assertTrue(AppRun.runUntil(20000, () -> find(root, "Cameroon Daily: news story 1") != null));
		List<String> texts = AppRun.texts(root);
		// Newest first: story 3 must come before story 1 in the screen's text order.
		assertTrue(texts.indexOf("Cameroon Daily: news story 3 from Yaoundé") < texts.indexOf("Cameroon Daily: news story 1 from Yaoundé"));
		// The unread colour here, 0xff555555, differs from the history's 0xe6555555 for the same
		// article only in its top byte.
		assertEquals(0xff555555, find(root, "news story 3").getCurrentTextColor());

		// the tag bar switches category (the server's "sport" is filed as Sports)
		click(tag(root, "Sports"));
		assertTrue(AppRun.runUntil(20000, () -> find(root, "Lions Sport: sport story 2") != null));
		// Switching back to News must bring the news items back.
		click(tag(root, "News"));
		assertTrue(AppRun.runUntil(20000, () -> find(root, "Cameroon Daily: news story 3") != null));

		// a long article opens in the app's viewer, which reports the reading and marks it read
		click(find(root, "Cameroon Daily: news story 3"));
		// The tap queues an intent instead of starting the viewer, so the test builds
		// FeedViewActivity itself from that intent.
		Intent read = AppRun.nextStarted();
		assertEquals(FeedViewActivity.class.getName(), read.getComponent().getClassName());
		ActivityController<FeedViewActivity> c = Robolectric.buildActivity(FeedViewActivity.class, read).setup();
		FeedViewActivity view = c.get();
		// Polls until the WebView has received page data through loadDataWithBaseURL.
		assertTrue(AppRun.runUntil(10000, () -> shadowOf((WebView) view.findViewById(R.id.fd_desc_webview)).getLastLoadDataWithBaseURL() != null));
		// left before its comments are due (5 s after the page) and come back to: they still load
		c.pause().stop().restart().start().resume();
		assertTrue(AppRun.runUntil(15000, () -> view.getSupportFragmentManager().findFragmentById(R.id.related_comments) != null));
		// The reading is reported to /feeds/notify_reading with the article's TITLE and the
		// country CODE.
		assertTrue(AppRun.runUntil(10000, () -> server.Server.received("/feeds/notify_reading").stream()
				.anyMatch(r -> "Cameroon Daily: news story 3 from Yaoundé".equals(r.get("TITLE")) && "CM".equals(r.get("CODE")))));
		String page = shadowOf((WebView) view.findViewById(R.id.fd_desc_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("What happened in Yaoundé today, told by Cameroon Daily (news, item 3)."));

		// rotated, the article stays; its invite link opens the invitation only
		c.recreate();
		// The WebView is looked up again in the recreated activity, because the earlier view
		// belonged to the destroyed instance.
		WebView web = c.get().findViewById(R.id.fd_desc_webview);
		assertFalse(c.get().isFinishing());
		assertTrue(AppRun.runUntil(10000, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("What happened in Yaoundé today")));
		while (AppRun.nextStarted() != null) ;
		// The queue of started intents was drained just before, so anything started within the
		// next 300 ms comes from this link, and the loop after it checks that none carries the
		// link as its data.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://invite/");
		AppRun.run(300);
		for (Intent started; (started = AppRun.nextStarted()) != null; )
			assertNotEquals("http://invite/", String.valueOf(started.getData()));

		// the history lists the read article only, shown as read
		shadowOf(hub).clickMenuItem(R.id.menu_history_feed);
		// HistoryActivity is built from the intent that the history menu item queued.
		HistoryActivity history = AppRun.start(HistoryActivity.class, AppRun.nextStarted());
		View h = history.getWindow().getDecorView();
		assertTrue(AppRun.runUntil(10000, () -> find(h, "news story 3") != null));
		// Story 2 was never opened, so the history must not list it.
		assertNull(find(h, "news story 2"));
		assertEquals(0xe6555555, find(h, "news story 3").getCurrentTextColor());

		// another article read: the history, told its list changed (513), shows it too
		click(find(root, "Cameroon Daily: news story 2"));
		// Story 2 is marked read directly through MyFeedDao with the viewer intent's "id" extra,
		// instead of building a second viewer.
		new MyFeedDao(hub).markAsRead(Long.parseLong(AppRun.nextStarted().getStringExtra("id")));
		// Message 513 is posted on the default EventBus, and the history must then show story 2
		// without being reopened.
		org.greenrobot.eventbus.EventBus.getDefault().post(new com.sellenor.afriquelive.config.Messages(513));
		assertTrue(AppRun.runUntil(10000, () -> find(h, "news story 2") != null));
	}

	@Test
	public void shuffleFromTheNewsMenuReordersTheCategorysChannels() throws Exception {
		// HubTest.launchStored opens the hub with Senegal already selected.
		FragmentsController hub = HubTest.launchStored("SN", "Senegal");
		View root = hub.getWindow().getDecorView();
		click(find(hub.mBottomNavigationView, "News"));
		assertTrue(AppRun.runUntil(20000, () -> find(root, "Dakar Matin: news story 1") != null));
		Settings settings = Settings.getInstance(hub);
		// A second news channel is pushed into Settings after the first has loaded, so the shuffle
		// list holds two channels.
		settings.pushChannel("SN", "news", "Dakar Soir", "", "https://feeds.example/rss/sn-dakar-soir.xml",
				"sn-dakar-soir", 2, 0, 0, "", "", true);

		shadowOf(hub).clickMenuItem(R.id.menu_shuffle_feed);
		ShuffleActivity shuffle = AppRun.start(ShuffleActivity.class, AppRun.nextStarted());
		AppRun.run(300);
		// The list is found as the parent of the row whose text reads "Dakar Matin".
		ListView list = (ListView) find(shuffle.getWindow().getDecorView(), "Dakar Matin").getParent();
		assertEquals(List.of("Dakar Matin", "Dakar Soir"), AppRun.texts(list));
		list.performItemClick(list.getChildAt(0), 0, 0); // pick Dakar Matin
		list.performItemClick(list.getChildAt(1), 1, 1); // put it in Dakar Soir's place
		List<String> order = new ArrayList<>();
		// The order is read back from Settings, so the check shows the swap was stored and not
		// only shown.
		for (HashMap<String, Object> channel : settings.getFeedChannels("SN", "news"))
			order.add((String) channel.get("name"));
		assertEquals(List.of("Dakar Soir", "Dakar Matin"), order);
	}

	@Test
	public void updateRunNotifiesANewArticleOfAKnownChannel() throws Exception {
		server.Server.start();
		Context app = RuntimeEnvironment.getApplication();
		Settings settings = Settings.getInstance(app);
		// The last selected code and name are stored before the service starts.
		settings.saveLastSelectedCode("SN");
		settings.saveLastSelectedCountryName("Senegal");
		settings.pushChannel("SN", "news", "Dakar Matin", "", "https://feeds.example/rss/sn-dakar-matin.xml",
				"sn-dakar-matin", 1, 0, 0, "", "", true);
		CountryFeed channel = new CountryFeed("SN", "news");
		channel.setName("Dakar Matin");
		settings.setChannelLastUpdate(channel, null);
		// the channel was read before, when it had its first article only
		MyFeedDao dao = new MyFeedDao(app);
		// Removes stored articles 2 and 3 of this channel, so that only article 1 is known. The
		// pattern matches a link such as .../article/sn-dakar-matin/3 but not
		// .../sn-dakar-matin/1.
		for (Feed f : dao.listAll())
			if ("SN".equals(f.getCode()) && f.getLink().matches(".*/sn-dakar-matin/[23]")) dao.delete(f.getId());
		HashMap<String, String> first = new HashMap<>();
		first.put("title", "Dakar Matin: news story 1 from Dakar");
		first.put("link", "https://feeds.example/article/sn-dakar-matin/1");
		ArrayList<HashMap<String, String>> known = new ArrayList<>();
		known.add(first);
		// The saved group holds article 1 only, as the size check after it confirms.
		settings.pushFeedGroup("SN", "news", "Dakar Matin", known, 0);
		assertEquals(1, settings.getAllFeedGroup("SN", "news", "Dakar Matin").size());

		// the update rate's alarm starts the service
		Robolectric.buildService(FeedUpdateService.class, new Intent(app, FeedUpdateService.class)).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppRun.runUntil(15000, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
		// Either new article may be the one notified, so the title may name story 2 or story 3.
		assertTrue(title, title.matches("Dakar Matin: news story [23] from Dakar"));
		// The content intent is read from the PendingIntent; it must open FeedViewActivity with
		// the category and country code as extras.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FeedViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("news", open.getStringExtra("category"));
		assertEquals("SN", open.getStringExtra("code"));
		// The group now holds three articles: the known one plus the two fetched by the run.
		assertEquals(3, settings.getAllFeedGroup("SN", "news", "Dakar Matin").size());

		// the service last started for Cameroon, then Senegal picked and its news asked for again:
		// the new articles are Senegal's
		for (Feed f : dao.listAll())
			if ("SN".equals(f.getCode()) && f.getLink().matches(".*/sn-dakar-matin/[23]")) dao.delete(f.getId());
		// Articles 2 and 3 are removed again and the channel's last update reset, so the next run
		// has the same two articles to find.
		settings.setChannelLastUpdate(channel, null);
		settings.saveLastSelectedCode("CM");
		FeedUpdateService.getInstance().onStartCommand(null, 0, 2);
		settings.saveLastSelectedCode("SN");
		// The service is started while CM is selected, then doUpdate is called for SN, and the
		// group must again reach three Senegal articles.
		FeedUpdateService.getInstance().doUpdate("SN");
		assertTrue(AppRun.runUntil(15000, () -> settings.getAllFeedGroup("SN", "news", "Dakar Matin").size() == 3));
	}

	/**
	 * Builds an article map with a fixed maintitle, link, date and image; only the title and the
	 * alert flag vary.
	 */
	private static HashMap<String, String> article(String title, String alert) {
		HashMap<String, String> a = new HashMap<>();
		a.put("title", title);
		a.put("maintitle", "Daily");
		a.put("link", "https://feeds.example/article/x/1");
		a.put("pubdate", "Sat, 12 Dec 2026 09:00:00 +0000");
		a.put("image", "NONE");
		a.put("alert", alert);
		return a;
	}

	@Test
	public void aRowThatShowedAnAlertShowsTheNextArticlePlain() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		List<HashMap<String, String>> articles = new ArrayList<>();
		HashMap<String, String> alert = article("Alert story", "1");
		// right_feed carries the row's second article as Gson JSON, so one row fills both halves.
		alert.put("right_feed", new com.google.gson.Gson().toJson(article("Alert right", "1")));
		articles.add(alert);
		RecyclerView rv = new RecyclerView(host);
		rv.setLayoutManager(new LinearLayoutManager(host));
		host.setContentView(rv);
		ArticleAdapter adapter = new ArticleAdapter(host, articles, null);
		rv.setAdapter(adapter);
		AppRun.run(100);

		// the same row rebound to a plain article: the layout's colours again, on both halves
		HashMap<String, String> plain = article("Plain story", "0");
		plain.put("right_feed", new com.google.gson.Gson().toJson(article("Plain right", "0")));
		// Replacing index 0 and notifying rebinds the same row, so any alert colours left from the
		// first bind would still show.
		articles.set(0, plain);
		adapter.notifyDataSetChanged();
		AppRun.run(100);
		for (int half : new int[] {R.id.vr_left_view, R.id.vr_right_view}) {
			View box = rv.findViewById(half).findViewById(R.id.feed_container);
			// Both halves must be back to a white background, no subtitle background, and
			// 0xFF757575 for the author and the date.
			assertEquals(0xFFFFFFFF, ((ColorDrawable) box.getBackground()).getColor());
			assertNull(box.findViewById(R.id.vsub_title).getBackground());
			assertEquals(0xFF757575, ((TextView) box.findViewById(R.id.vauthor)).getCurrentTextColor());
			assertEquals(0xFF757575, ((TextView) box.findViewById(R.id.vpubdate)).getCurrentTextColor());
		}
	}

	@Test
	public void articleDatesInAnEastAsianLocale() {
		// The default locale is restored in finally, so the Chinese default set here cannot leak
		// into later tests.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.CHINESE);
		try {
			// The date is formatted with Locale.US five minutes in the past: 5 * 60000 = 300000
			// ms.
			String date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
					.format(new java.util.Date(System.currentTimeMillis() - 5 * 60000));
			// Under the Chinese default the result must still start with "5 "; the assertion
			// message shows the actual output.
			assertTrue(Utils.formatDate(date), Utils.formatDate(date).startsWith("5 "));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void aPageIconGivenByARelativePathIsKeptAsAFullUrl() throws Exception {
		// Port 0 lets the system pick a free port, which the page URL reads back from getAddress.
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
		site.createContext("/", ex -> {
			// The page's only icon link has a root-relative href.
			byte[] body = "<html><head><link rel=\"icon\" href=\"/icons/site.png\"></head><body></body></html>".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		try {
			String page = "http://127.0.0.1:" + site.getAddress().getPort() + "/story";
			// Fetching the page fills the favicon cache, keyed by the URL that Utils.getFaviconUrl
			// derives from the page.
			ImageLoader.getInstance(RuntimeEnvironment.getApplication()).getImageUrlFromHtml(page, null, "Story");
			assertEquals("http://127.0.0.1:" + site.getAddress().getPort() + "/icons/site.png",
					ImageLoader.getFavIconUrlFromCache(Utils.getFaviconUrl(page)));
		} finally {
			site.stop(0);
		}
	}
}
