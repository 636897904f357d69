/*
 * Exercises the comment rooms under Robolectric against server.Server. openComments and
 * openStation open CommentsActivity or PlayerActivity, start the services these request and wait
 * for a comment the server holds. pushed() looks through the server's recorded /feedcomments/push
 * requests for a posted text. The tests post text and pictures through the message and nickname
 * dialogs, share an image into the app and recreate a room. They also bind the two comment
 * adapters directly to RecyclerViews.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.adapters.EnhanceCommentAdapter;
import com.sellenor.afriquelive.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Comments: CommentsActivity's rooms, posting text and media, the comment rows. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	/** Opens CommentsActivity for Senegal as the drawer's "Comments" does; waits for its room to show. */
	private static CommentsActivity openComments(String nickname) throws Exception {
		server.Server.start();
		Settings s = Settings.getInstance(RuntimeEnvironment.getApplication());
		// The stored nickname decides which dialog the post button opens: an empty one leads to
		// the profile dialog, as the no-nickname test checks.
		s.setUserNickname(nickname);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class);
		i.putExtra("code", "SN");
		// The room is the topic stored last for Senegal; the first test's push reports it as
		// "Music".
		i.putExtra("topic", s.getLastTopic("SN"));
		CommentsActivity a = AppRun.start(CommentsActivity.class, i);
		// Robolectric only records the services the activity asks for; this creates them and
		// starts them.
		AppRun.startServices();
		// Waits up to 10 s for a comment the server holds for the Senegal room to appear on
		// screen.
		assertTrue(AppRun.runUntil(10000, () -> screen(a).contains("Who is playing tonight in Dakar?")));
		return a;
	}

	private static String screen(Activity a) {
		// All visible texts are joined by List.toString, e.g. "[Music, Who is playing tonight in
		// Dakar?]", so contains() finds a text in whichever view shows it.
		return AppRun.texts(a.getWindow().getDecorView()).toString();
	}

	/** The message dialog opened by the room's post button. */
	private static View messageDialog(CommentsActivity a) throws Exception {
		a.findViewById(R.id.post_message).performClick();
		// 200 ms lets the dialog show before getLatestDialog is read.
		AppRun.run(200);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static Map<String, String> pushed(String comment) {
		// Compares the COMMENT field exactly over every recorded request on that path. It returns
		// the first match, or null when there is none, so it works as a runUntil condition that is
		// checked again on each pass.
		for (Map<String, String> p : server.Server.received("/feedcomments/push"))
			if (comment.equals(p.get("COMMENT"))) return p;
		return null;
	}

	@Test
	public void aPostedMessageComesBackInThePulledRoom() throws Exception {
		CommentsActivity a = openComments("Room18Poster");
		View d = messageDialog(a);
		((EditText) d.findViewById(R.id.message_posting_text)).setText("Teranga evening, room test 18");
		d.findViewById(R.id.message_posting_ok).performClick();
		assertTrue(AppRun.runUntil(10000, () -> pushed("Teranga evening, room test 18") != null));
		// ARTICLE carries the room's topic, here the one openComments took from Settings.
		assertEquals("Music", pushed("Teranga evening, room test 18").get("ARTICLE"));

		// the room opened again pulls it from the server
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class);
		i.putExtra("code", "SN");
		i.putExtra("topic", "Music");
		// A second activity pulls the room anew with the topic given explicitly, so the text can
		// only show if the server sends it back.
		CommentsActivity again = AppRun.start(CommentsActivity.class, i);
		assertTrue(AppRun.runUntil(10000, () -> screen(again).contains("Teranga evening, room test 18")));
	}

	@Test
	public void withoutANicknameThePostButtonAsksForTheProfile() throws Exception {
		CommentsActivity a = openComments("");
		View d = messageDialog(a);
		// Only the profile dialog has a profile_city field, so finding it shows that the nickname
		// check ran before the message dialog.
		assertNotNull(d.findViewById(R.id.profile_city));
	}

	@Test
	public void anAttachedImageIsUploadedAndTheRoomRefreshed() throws Exception {
		CommentsActivity a = openComments("Upload18Poster");
		// A real 4×4 PNG in the app's files directory, so that the chooser can list it and the
		// post can report its type as image/png.
		File png = new File(a.getFilesDir(), "upload18.png");
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		View d = messageDialog(a);
		d.findViewById(R.id.post_add_photos).performClick();

		// the file chooser the dialog opened, the picture tapped there, its result handed back
		Intent pick = AppRun.nextStarted();
		// The chooser is built from the intent the dialog started and is fully set up, so its list
		// can load the files.
		Activity chooser = Robolectric.buildActivity(in.arjsna.filechooser.FileChooseHelperActivity.class, pick).setup().get();
		ListView list = find(chooser.getWindow().getDecorView(), ListView.class);
		assertTrue(AppRun.runUntil(5000, () -> list.getCount() > 0));
		int at = -1;
		// The list items are File objects; the position of upload18.png is kept.
		for (int k = 0; k < list.getCount(); k++)
			if (((File) list.getItemAtPosition(k)).getName().equals("upload18.png")) at = k;
		list.performItemClick(null, at, at);
		// Hands the chooser's result code and intent back to CommentsActivity for the pick
		// request, as a finished activity's result would be delivered.
		shadowOf(a).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		((EditText) d.findViewById(R.id.message_posting_text)).setText("Picture from the upload test 18");
		d.findViewById(R.id.message_posting_ok).performClick();
		assertTrue(AppRun.runUntil(15000, () -> pushed("Picture from the upload test 18") != null));
		// MEDIA_FILETYPE shows that the attachment went with the post, typed from the PNG.
		assertEquals("image/png", pushed("Picture from the upload test 18").get("MEDIA_FILETYPE"));

		// UploadService tells the room, which pulls again: the row now carries the picture
		assertTrue(AppRun.runUntil(10000, () -> {
			// A row is done once its loading indicator is gone and its media view is visible.
			View row = row(a.findViewById(R.id.comments_list), "Picture from the upload test 18");
			return row != null && row.findViewById(R.id.loading).getVisibility() == View.GONE
					&& row.findViewById(R.id.media).getVisibility() == View.VISIBLE;
		}));
		// the upload's notification (id 1000, progress then done)
		assertNotNull(shadowOf((android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1000));
	}

	/**
	 * Searches depth-first and returns the first view of the class in child order; visibility is
	 * not checked.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof android.view.ViewGroup)
			for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
				T found = find(((android.view.ViewGroup) v).getChildAt(k), cls);
				if (found != null) return found;
			}
		return null;
	}

	/** The comment row (R.id.comment_item) under v that shows the text. */
	private static View row(View v, String text) {
		// The row's own id is checked before its children, so the outermost comment_item holding
		// the text is returned.
		if (v.getId() == R.id.comment_item && AppRun.texts(v).toString().contains(text)) return v;
		if (v instanceof android.view.ViewGroup)
			for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
				View found = row(((android.view.ViewGroup) v).getChildAt(k), text);
				if (found != null) return found;
			}
		return null;
	}

	/** PlayerActivity for a Cameroon station, its chat on (the Settings default). */
	private static PlayerActivity openStation() throws Exception {
		HashMap<String, String> station = new HashMap<>();
		station.put("name", "Radio Mont Febe");
		station.put("country", "CM");
		station.put("url", "http://stations.example/stream/montfebe");
		station.put("image", "montfebe.png");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
		i.putExtra("media", station);
		PlayerActivity p = AppRun.start(PlayerActivity.class, i);
		AppRun.startServices();
		// Waits for a comment the server holds for this station's room.
		assertTrue(AppRun.runUntil(10000, () -> screen(p).contains("Great morning show!")));
		return p;
	}

	/** The texts of the toolbar's badges (R.id.hotlist_hot): people in the room, messages. */
	private static List<String> badges(View v) {
		List<String> out = new ArrayList<>();
		// Every view with this id counts, visible or not, in tree order; index 1 is the message
		// count.
		if (v.getId() == R.id.hotlist_hot) out.add(((android.widget.TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) out.addAll(badges(((android.view.ViewGroup) v).getChildAt(k)));
		return out;
	}

	@Test
	public void theStationChatAsksANicknamePostsAndPullsIt() throws Exception {
		server.Server.start();
		Settings.getInstance(RuntimeEnvironment.getApplication()).setUserNickname("");
		PlayerActivity p = openStation();
		// The message count before posting, e.g. 3, so after one post the reopened player must
		// show 4.
		int before = Integer.parseInt(badges(p.getWindow().getDecorView()).get(1));
		((EditText) p.findViewById(R.id.editbox_message)).setText("Chat line from test 18");
		p.findViewById(R.id.buttonSend).performClick();
		AppRun.run(300);
		// With no nickname stored, Send opens a nickname dialog instead of posting; that dialog's
		// own buttonSend posts with the name typed into it.
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) d.findViewById(R.id.nickname)).setText("Chat18Nick");
		d.findViewById(R.id.buttonSend).performClick();
		assertTrue(AppRun.runUntil(10000, () -> pushed("Chat line from test 18") != null));
		assertEquals("Chat18Nick", pushed("Chat line from test 18").get("NAME"));

		// the next pull of the station's room brings it, counted
		PlayerActivity again = openStation();
		assertTrue(screen(again).contains("Chat line from test 18"));
		assertEquals(before + 1, Integer.parseInt(badges(again.getWindow().getDecorView()).get(1)));
	}

	@Test
	public void aSharedImageOpensTheRoomsWithItAttached() throws Exception {
		server.Server.start();
		Settings.getInstance(RuntimeEnvironment.getApplication()).setUserNickname("Share18Poster");
		// The stored country decides which topics the picker offers.
		Settings.getInstance(RuntimeEnvironment.getApplication()).saveLastSelectedCode("SN");
		File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "share18.png");
		// An empty file is enough, since only its name is checked.
		new FileOutputStream(png).close();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(png));
		List<android.content.pm.ResolveInfo> to = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		// The manifest routes an image/png ACTION_SEND first to CommentsActivity; the intent is
		// then made explicit for that class.
		assertEquals(CommentsActivity.class.getName(), to.get(0).activityInfo.name);
		send.setClassName(RuntimeEnvironment.getApplication(), to.get(0).activityInfo.name);
		CommentsActivity a = AppRun.start(CommentsActivity.class, send);

		// the topic picker: "Music" picked, the message dialog opens with the picture attached
		assertTrue(AppRun.runUntil(10000, () -> ShadowDialog.getLatestDialog() != null
				&& AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Music")));
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Tapping "Music" in the topic picker opens the message dialog, which names the shared
		// file as the attachment and shows the topic.
		text(picker, "Music").performClick();
		AppRun.run(300);
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("share18.png", ((android.widget.TextView) d.findViewById(R.id.attachmentName)).getText().toString());
		assertTrue(AppRun.texts(d).toString().contains("Music"));

		// a share while Cameroon is the country offers Cameroon's topics, not those pulled for Senegal
		Settings.getInstance(RuntimeEnvironment.getApplication()).saveLastSelectedCode("CM");
		// The current dialog is kept, so the wait below only succeeds on a new picker from the
		// second start.
		android.app.Dialog message = ShadowDialog.getLatestDialog();
		AppRun.start(CommentsActivity.class, send);
		assertTrue(AppRun.runUntil(10000, () -> ShadowDialog.getLatestDialog() != message
				&& AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Music")));
		List<String> topics = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// "Politics" must be present and "Lutte" absent; the topic list serves as the failure
		// message.
		assertTrue(topics.toString(), topics.contains("Politics") && !topics.contains("Lutte"));
	}

	@Test
	public void aRecreatedRoomKeepsOneHeader() throws Exception {
		server.Server.start();
		Settings.getInstance(RuntimeEnvironment.getApplication()).saveLastSelectedCode("SN");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("code", "SN");
		// The controller is kept so the activity can be recreated in place; c.get() returns the
		// new instance afterwards.
		ActivityController<CommentsActivity> c = Robolectric.buildActivity(CommentsActivity.class, i).setup();
		assertTrue(AppRun.runUntil(10000, () -> screen(c.get()).contains("Who is playing tonight in Dakar?")));
		c.recreate();
		AppRun.run(300);
		assertTrue(AppRun.runUntil(10000, () -> screen(c.get()).contains("Who is playing tonight in Dakar?")));
		// After recreation the header container holds a single child, not one per creation.
		assertEquals(1, ((android.view.ViewGroup) c.get().findViewById(R.id.comments_header)).getChildCount());
	}

	/** The visible view under v showing exactly the text. */
	private static View text(View v, String text) {
		// Matches the whole text exactly, depth-first, taking the first match in child order;
		// visibility is not checked.
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof android.view.ViewGroup)
			for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
				View found = text(((android.view.ViewGroup) v).getChildAt(k), text);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void eachRowIsBoundFromItsOwnEntry() throws Exception {
		server.Server.start();
		Activity host = Robolectric.setupActivity(Activity.class);
		List<Map<String, String>> data = new ArrayList<>();
		// An entry with no fields comes first, so the Ana row must be bound from its own map even
		// after an empty one.
		data.add(new HashMap<String, String>());
		Map<String, String> ana = new HashMap<>();
		ana.put("name", "Ana");
		ana.put("comment", "First row test");
		data.add(ana);
		RecyclerView rv = new RecyclerView(host);
		rv.setLayoutManager(new LinearLayoutManager(host));
		host.setContentView(rv);
		CommentRecyclerAdapter adapter = new CommentRecyclerAdapter(host, data, null, null);
		rv.setAdapter(adapter);
		AppRun.run(100);
		assertTrue(AppRun.texts(rv).toString().contains("First row test"));

		// the empty entry replaced by a comment: its row shows again
		List<Map<String, String>> next = new ArrayList<>(data);
		Map<String, String> bob = new HashMap<>();
		bob.put("name", "Bob");
		bob.put("comment", "Second list test");
		next.set(0, bob);
		// setData followed by notifyDataSetChanged rebinds the rows, and the first row now shows
		// Bob's comment.
		adapter.setData(next);
		adapter.notifyDataSetChanged();
		AppRun.run(100);
		assertTrue(AppRun.texts(rv).toString().contains("Second list test"));

		// the users' grid does the same with its own adapter
		data.set(0, new HashMap<String, String>());
		RecyclerView grid = new RecyclerView(host);
		grid.setLayoutManager(new LinearLayoutManager(host));
		host.setContentView(grid);
		// The same list goes to EnhanceCommentAdapter with the grid layout, and Ana's row must
		// still show.
		grid.setAdapter(new EnhanceCommentAdapter(host, data, false, false, false, R.layout.activity_comments_grid, null, null));
		AppRun.run(100);
		assertTrue(AppRun.texts(grid).toString().contains("First row test"));
	}
}
