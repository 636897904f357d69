/*
 * Drives the app's profile screens under Robolectric against the server.Server test backend, and
 * checks both what the screens show and the parameters of the requests that server recorded. The
 * hub helper launches the app, picks a country and returns the FragmentsController only after a
 * get_token request for the stored e-mail is recorded and the drawer name is filled in. The sent
 * helper finds a recorded request by one of its parameters. The three tests edit one's own
 * profile, find a user by name and list their media, and open another user's profile from a
 * comment avatar, checking the header after recreation.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import in.arjsna.filechooser.FileChooseHelperActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** The hub of the country as the country list opens it, once get_token has filled the drawer header. */
	static FragmentsController hub(String country) throws Exception {
		Activity a = AppRun.launch();
		ListView list = a.findViewById(R.id.lvMedia);
		// The country list fills in asynchronously, so the position is read only after the
		// country's text appears in it.
		assertTrue(AppRun.runUntil(10000, () -> AppRun.texts(list).contains(country)));
		int pos = AppRun.texts(list).indexOf(country);
		// The click passes the adapter's own row view with position and id both set to pos, as a
		// real tap on that row would.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// Robolectric only records the intent the click started, so the hub activity is built from
		// it here with its services.
		FragmentsController hub = AppRun.startWithServices(FragmentsController.class, AppRun.nextStarted());
		String email = Settings.getInstance(hub).getUserEmail();
		TextView name = hub.findViewById(R.id.tvProfileName);
		// Both conditions are needed: the token request must carry this device's e-mail, and the
		// header name must already be set, so callers never see an empty drawer header.
		assertTrue(AppRun.runUntil(20000, () -> sent("/feedcomments/get_token", "EMAIL", email) != null
				&& name.getText().length() > 0));
		return hub;
	}

	/**
	 * Scans the requests recorded for path in arrival order and returns the first whose parameter
	 * key equals value, or null if none does. value must not be null because equals is called on
	 * it; a request without the key simply does not match.
	 */
	static Map<String, String> sent(String path, String key, String value) {
		for (Map<String, String> p : server.Server.received(path)) {
			if (value.equals(p.get(key))) return p;
		}
		return null;
	}

	@Test
	public void profileEditedAndReadBack() throws Exception {
		FragmentsController hub = hub("Senegal");
		String email = Settings.getInstance(hub).getUserEmail();
		// On a fresh install the drawer shows the anonymous string, so the edit below is what
		// changes it.
		assertEquals(hub.getString(R.string.anonymous), ((TextView) hub.findViewById(R.id.tvProfileName)).getText().toString());

		hub.findViewById(R.id.ivAvatart).performClick();
		Intent next = AppRun.nextStarted();
		// The avatar tap only records the ProfileActivity intent; the next line creates and sets
		// up that activity from it.
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, next).setup();
		ProfileActivity profile = c.get();
		// Opening one's own profile asks the server for it with the same e-mail the token request
		// used.
		assertTrue(AppRun.runUntil(10000, () -> sent("/feedcomments/get_profile", "EMAIL", email) != null));

		// edit: name, city, description and an avatar picked in the file chooser
		shadowOf(profile).clickMenuItem(R.id.action_myprofile_edit);
		// The edit menu item opens a dialog, and the latest dialog is the one the fields below are
		// typed into.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.profile_name)).setText("Ama Mensah");
		((EditText) d.findViewById(R.id.profile_city)).setText("Kumasi");
		((EditText) d.findViewById(R.id.profile_desc)).setText("Highlife fan");

		// A real 40x40 PNG is written to the public Pictures folder so the file chooser has at
		// least one entry to list.
		File pic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.png");
		pic.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		d.findViewById(R.id.avatar_image).performClick();
		// The avatar tap calls startActivityForResult; that recorded intent is replayed into
		// FileChooseHelperActivity.
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		FileChooseHelperActivity chooser = AppRun.start(FileChooseHelperActivity.class, pick);
		// The file list is found by layout position: the first child of the chooser's content
		// root, then its first child.
		ViewGroup root = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		ListView fl = (ListView) root.getChildAt(0);
		assertTrue(AppRun.runUntil(5000, () -> fl.getAdapter().getCount() > 0));
		// Picking row 0 sets the chooser's result, and the next line hands that result code and
		// intent back to the profile as onActivityResult would.
		fl.performItemClick(null, 0, 0);
		shadowOf(profile).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// The picked image is stored in the hub's cache folder under getMyAvatarName, so waiting
		// for that file shows the pick was processed.
		File saved = new File(hub.getCacheDir(), Settings.getInstance(hub).getMyAvatarName());
		assertTrue(AppRun.runUntil(5000, saved::exists));

		d.findViewById(R.id.profile_ok).performClick();
		// OK sends update_profile; the request is found by its NAME value and its USER_CITY is
		// checked on the same request.
		assertTrue(AppRun.runUntil(10000, () -> sent("/feedcomments/update_profile", "NAME", "Ama Mensah") != null));
		Map<String, String> upd = sent("/feedcomments/update_profile", "NAME", "Ama Mensah");
		assertEquals("Kumasi", upd.get("USER_CITY"));

		// the profile reloaded from the stand-in shows the new values and the stored avatar
		TextView shown = profile.findViewById(R.id.name);
		// The shown name changes only after the profile is reloaded from the server.
		assertTrue(AppRun.runUntil(10000, () -> shown.getText().toString().equals("Ama Mensah")));
		List<String> texts = AppRun.texts(profile.findViewById(R.id.container));
		assertTrue(texts.toString(), texts.contains("Kumasi") && texts.contains("Highlife fan"));
		// The stored avatar URL ends in .jpg although the picked file was a PNG.
		assertTrue(Settings.getInstance(hub).getMyAvatarUrl().endsWith(".jpg"));
		// the drawer header of the hub shows the new name too
		assertEquals("Ama Mensah", ((TextView) hub.findViewById(R.id.tvProfileName)).getText().toString());

		// rotated: still one header, still one's own profile with its edit menu
		c.recreate();
		// After recreation the container must hold exactly one child, so the header is not added a
		// second time.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.container)).getChildCount());
		assertTrue(c.get().isMyProfile());
	}

	/**
	 * Cameroon has no shared media in the server's data, so this test starts from an empty Users
	 * grid.
	 */
	@Test
	public void userFoundByNameAndTheirMediaListed() throws Exception {
		// nobody in Cameroon has shared media: the Users tab's grid is empty
		FragmentsController hub = hub("Cameroon");
		BottomNavigationView nav = hub.findViewById(R.id.navigation);
		// Finds the menu index of the Users item and clicks the navigation child at that same
		// index.
		for (int i = 0; i < nav.getMenu().size(); i++) {
			if (nav.getMenu().getItem(i).getItemId() == R.id.action_users) nav.getChildAt(i).performClick();
		}
		// The count is taken first so the wait sees a new request made by opening the tab, not one
		// from startup.
		int before = server.Server.received("/feedcomments/pull_public_media_al").size();
		assertTrue(AppRun.runUntil(10000, () -> server.Server.received("/feedcomments/pull_public_media_al").size() > before));
		RecyclerView grid = hub.mUsersFragment.getView().findViewById(R.id.list_main_view);
		assertTrue(AppRun.runUntil(10000, () -> AppRun.texts(hub.mUsersFragment.getView()).contains("Nothing found.")));
		assertTrue(AppRun.texts(grid).isEmpty());

		// the Users tab's search in the tool bar: a name gives suggestions, picking one lists that user's media
		Menu menu = ((android.widget.Toolbar) hub.findViewById(R.id.toolbar)).getMenu();
		// The search view is the action view of the toolbar's search item; setQuery with true also
		// submits the query.
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		search.setQuery("Moussa", true);
		assertTrue(AppRun.runUntil(10000, () -> sent("/feedcomments/find_user", "FIND", "Moussa") != null));
		// The text box inside the support SearchView is found through the platform id
		// search_src_text; its adapter holds the suggestions.
		AutoCompleteTextView box = search.findViewById(search.getContext().getResources().getIdentifier("search_src_text", "id", "android"));
		assertTrue(AppRun.runUntil(5000, () -> box.getAdapter() != null && box.getAdapter().getCount() == 1));
		assertTrue(((TextView) box.getAdapter().getView(0, null, null)).getText().toString().startsWith("Moussa"));
		// asked is the index the next pull_user_public_media request will have, so get(asked)
		// below reads the request this pick makes.
		int asked = server.Server.received("/feedcomments/pull_user_public_media").size();
		// Calls the suggestion listener directly for position 0, with no views, as choosing the
		// first suggestion does.
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);

		assertTrue(AppRun.runUntil(10000, () -> server.Server.received("/feedcomments/pull_user_public_media").size() > asked));
		assertFalse(server.Server.received("/feedcomments/pull_user_public_media").get(asked).get("USERKEY").isEmpty());
		// Moussa's one shared link (seed data)
		assertTrue(AppRun.runUntil(5000, () -> AppRun.texts(grid).equals(Arrays.asList("https://feeds.example/article/sn-culture-teranga/1"))));

		// a Users screen opened for a user looks them up at once
		android.os.Bundle args = new android.os.Bundle();
		// A user name passed in the "user" argument makes UsersFragment search for that user as
		// soon as it is shown.
		args.putString("user", "Moussa");
		com.sellenor.afriquelive.fragments.UsersFragment users = new com.sellenor.afriquelive.fragments.UsersFragment();
		users.setArguments(args);
		int finds = server.Server.received("/feedcomments/find_user").size();
		hub.pushFragment(users, "user");
		assertTrue(AppRun.runUntil(10000, () -> server.Server.received("/feedcomments/find_user").size() > finds));
	}

	@Test
	public void anotherUsersProfileFromACommentAvatar() throws Exception {
		// The server is started directly here because this test skips the country list and opens
		// CommentsActivity for SN and Music.
		server.Server.start();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class);
		i.putExtra("code", "SN");
		i.putExtra("topic", "Music");
		CommentsActivity comments = AppRun.start(CommentsActivity.class, i);
		AppRun.startServices();
		// Waits for the seeded comment to appear anywhere in the window before looking for its
		// row.
		assertTrue(AppRun.runUntil(10000, () -> find(comments.getWindow().getDecorView(), "Who is playing tonight in Dakar?") != null));
		View row = find(comments.getWindow().getDecorView(), "Who is playing tonight in Dakar?");
		while (row.findViewById(R.id.avatar) == null) row = (View) row.getParent();
		// Walking up from the comment text to the first ancestor holding an avatar view gives that
		// comment's row.
		row.findViewById(R.id.avatar).performClick();

		Intent next = AppRun.nextStarted();
		// The intent lacks the myProfile extra, so ProfileActivity shows someone else's profile.
		assertFalse(next.hasExtra("myProfile"));
		ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, next).setup();
		ProfileActivity profile = c.get();
		assertTrue(AppRun.runUntil(10000, () -> AppRun.texts(profile.findViewById(R.id.container)).contains("Moussa")));
		assertTrue(AppRun.texts(profile.findViewById(R.id.container)).containsAll(Arrays.asList("Dakar/Dakar", "Listens to Mbalax Station")));
		// The public profile request is found by NAME, and its USERKEY is the key the uploads page
		// must use.
		String key = sent("/feedcomments/get_public_profile", "NAME", "Moussa").get("USERKEY");

		// their uploads, the pager's second page
		((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Moving the pager to index 1 loads that user's media with the same USERKEY.
		assertTrue(AppRun.runUntil(10000, () -> sent("/feedcomments/pull_user_public_media", "USERKEY", key) != null));
		// his one shared link (seed data)
		assertTrue(AppRun.runUntil(5000, () -> AppRun.texts(profile.findViewById(R.id.viewpager)).toString().contains("Culture Teranga")));

		// rotated: the one header still shows Moussa
		c.recreate();
		// Runs the looper for 300 ms after recreation so the reloaded header is in place before it
		// is counted.
		AppRun.run(300);
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.container)).getChildCount());
		assertTrue(AppRun.texts(c.get().findViewById(R.id.container)).contains("Moussa"));
	}

	/**
	 * Depth-first, pre-order search that returns the first TextView whose text contains text,
	 * visiting children in index order; it returns null when no view matches.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View f = find(((ViewGroup) v).getChildAt(k), text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
