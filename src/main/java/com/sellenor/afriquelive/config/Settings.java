package com.sellenor.afriquelive.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.models.Badge;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.FeedImages;
import com.sellenor.afriquelive.models.FeedPosition;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.dao.BadgeTable;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.sellenor.afriquelive.models.dao.FeedImagesTable;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.sellenor.afriquelive.utils.Utils;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's stored state. Scalar values, lists and maps (as JSON) live in one preference file;
 * rows (articles, feed channels, badges, feed images, read positions, favourite stations) live in
 * the storm database. A getter reads the key its setter writes.
 */
public class Settings {

	private static final String PREFS_NAME = "afriquelive_settings";

	/** Articles listed per page, and read articles listed in the history. */
	private static final int FEED_MAX = 30;
	private static final int READ_FEED_MAX = 100;
	/** Categories shown in the short tag menu; the long one shows them all. */
	private static final int MIN_MENU_CATEGORIES = 5;
	/** A news interstitial is due after this many article views. */
	private static final int NEWS_ADS_EVERY = 5;
	/** Minutes between feed updates until the user picks a rate. */
	private static final int DEFAULT_FEED_UPDATE_RATE = 60;
	/** The update dialog is offered at most once in this time. */
	private static final long UPDATE_DIALOG_INTERVAL = 24 * 60 * 60 * 1000L;
	/** Image status a failed download is stored with. */
	private static final int IMAGE_FAILED = 2;

	private static final String WORD_OF_DAY_URL = "https://feeds.example/rss/word-of-the-day.xml";

	/** No feed category is left out on this build. */
	private static final List<String> FEED_CAT_BLACKLIST = new ArrayList<String>();

	private static Settings instance = null;
	private static Handler mMainHandler = null;

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private final Gson mGson = new Gson();

	private Settings(Context ctx) {
		mContext = ctx;
		mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Each process start counts as one run of the app.
		mPrefs.edit().putInt("current_run", getCurrentRun() + 1).apply();
	}

	public static synchronized Settings getInstance(Context ctx) {
		// Falls back to the given context when it has no application context.
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// A new instance is built whenever the held context differs from the application context.
		// Each construction adds one more run to current_run.
		if (instance == null || instance.mContext != app) {
			instance = new Settings(app);
		}
		return instance;
	}

	/* --- Handlers --- */

	/**
	 * The handler the feed update service reports to (the hub, or the channel list that queued
	 * its feeds).
	 */
	public static void setMainHandler(Handler handler) {
		// Only one handler is held: a later call replaces the earlier one, and null clears it.
		mMainHandler = handler;
	}

	public static Handler getMainHandler() {
		return mMainHandler;
	}

	/**
	 * The channel list of a category: the list that registered itself as main handler when it
	 * queued its feeds (its handler drops messages of other categories).
	 */
	public static Handler getChannelHandler(String category) {
		return mMainHandler;
	}

	/**
	 * Sends the bundle to the main handler, with its "MSG_ID" also given as what.
	 */
	public static void sendMessageToCurrenHandler(Bundle b) {
		Handler handler = mMainHandler;
		// Without a registered handler the bundle is dropped, not queued.
		if (handler == null || b == null)
			return;
		// A bundle without MSG_ID is sent with what 0, since Bundle.getInt defaults to 0.
		Message msg = handler.obtainMessage(b.getInt("MSG_ID"));
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public static List<String> getFeedCatBlackList() {
		// The same list object is returned on every call, so one caller's change is seen by all.
		return FEED_CAT_BLACKLIST;
	}

	/* --- Storage helpers --- */

	private String getString(String key, String def) {
		return mPrefs.getString(key, def);
	}

	private void putString(String key, String value) {
		// apply writes to disk in the background, but the in-memory value changes at once, so the
		// next getter already sees it.
		mPrefs.edit().putString(key, value).apply();
	}

	private void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).apply();
	}

	private void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).apply();
	}

	private void putDate(String key, Date date) {
		// date must not be null.
		mPrefs.edit().putLong(key, date.getTime()).apply();
	}

	/** Null when the date was never stored. */
	private Date getDate(String key) {
		long time = mPrefs.getLong(key, 0);
		// A stored time of exactly 0 also reads as never stored.
		return time == 0 ? null : new Date(time);
	}

	private List<String> getStringList(String key) {
		// Gson gives null for an empty or "null" text, which becomes an empty list. Text that is
		// not a JSON list throws.
		List<String> list = mGson.fromJson(getString(key, "[]"), new TypeToken<List<String>>(){}.getType());
		return list == null ? new ArrayList<String>() : list;
	}

	private Set<String> getStringSet(String key) {
		// The set returned by getStringSet must not be modified, so a copy is returned for callers
		// to change and store.
		return new HashSet<String>(mPrefs.getStringSet(key, new HashSet<String>()));
	}

	/** A storm DAO over one of the app database's tables. */
	private <T> SQLiteDao<T> dao(final TableHelper<T> table) {
		// Each call builds a new DAO, whose database helper comes from AfriqueliveDbFactory.
		return new SQLiteDao<T>(mContext) {
			@Override
			public DatabaseHelper getDbHelper(Context ctx) {
				return AfriqueliveDbFactory.getDatabaseHelper(ctx);
			}

			@Override
			public TableHelper getTableHelper() {
				return table;
			}
		};
	}

	private static <T> T first(List<T> list) {
		// listByExample may match several rows; only the first is used, and null stands for none.
		return (list == null || list.isEmpty()) ? null : list.get(0);
	}

	/* --- Country --- */

	public String getLastSelectedCode() {
		return getString("last_selected_code", "");
	}

	public void saveLastSelectedCode(String code) {
		putString("last_selected_code", code);
	}

	public String getLastSelectedCountryName() {
		return getString("last_selected_country_name", "");
	}

	public void saveLastSelectedCountryName(String name) {
		putString("last_selected_country_name", name);
	}

	/** Back to the country list on the next start. */
	public void resetSelectedCountry() {
		mPrefs.edit().remove("last_selected_code").remove("last_selected_country_name").apply();
	}

	/** The countries answer as JSON text ({"SIG", "COUNTRIES":[...]}), "" before the first. */
	public String getCountries() {
		return getString("countries", "");
	}

	public void saveCountries(String json) {
		putString("countries", json);
	}

	public String getCountriesSignature() {
		return getString("countries_sig", "");
	}

	public void saveCountriesSignature(String sig) {
		putString("countries_sig", sig);
	}

	public Date getLastCountryUpdate() {
		return getDate("countries_update");
	}

	public void setLastCountryUpdate() {
		putDate("countries_update", new Date());
	}

	/** The country's name from the stored country list, or the code when it is not listed. */
	public String getCountryName(String code) {
		try {
			// Before the first save the stored text is "", which throws JSONException. That falls
			// through to the last selected country, then to the code itself.
			JSONArray countries = new JSONObject(getCountries()).getJSONArray("COUNTRIES");
			for (int i = 0; i < countries.length(); i++) {
				JSONObject c = countries.getJSONObject(i);
				// Codes are compared ignoring case. A listed country without a "country" field
				// gives the code back.
				if (c.optString("code").equalsIgnoreCase(code))
					return c.optString("country", code);
			}
		} catch (JSONException e) {
		}
		// A null code skips this and returns null.
		if (code != null && code.equals(getLastSelectedCode()) && !getLastSelectedCountryName().equals(""))
			return getLastSelectedCountryName();
		return code;
	}

	/** Countries the server gave the user a token for. */
	public List<String> getSelectedCountryList() {
		return getStringList("selected_countries");
	}

	public void addSelectedCountryList(String code) {
		List<String> list = getSelectedCountryList();
		// Null codes and codes already listed are ignored; the list keeps insertion order.
		if (code != null && !list.contains(code)) {
			list.add(code);
			putString("selected_countries", mGson.toJson(list));
		}
	}

	public String getLastRequestCode() {
		return getString("last_request_code", "");
	}

	public void saveLastRequestCode(String code) {
		putString("last_request_code", code);
	}

	/* --- Country media and local feeds --- */

	public String getCountryMedia(String code) {
		return getString("country_media_" + code, null);
	}

	/** Keeps the media answer and the signature it carries ("SIG"). */
	public void saveCountryMedia(String code, String json) {
		String sig = "";
		try {
			// The signature is "" when the answer is not a JSON object or carries no SIG.
			sig = new JSONObject(json).optString("SIG", "");
		} catch (JSONException e) {
		}
		// Both keys go in one edit so the media answer and its signature stay matched.
		mPrefs.edit().putString("country_media_" + code, json).putString("country_media_sig_" + code, sig).apply();
	}

	public String getCountryMediaSignature(String code) {
		return getString("country_media_sig_" + code, "");
	}

	/** Forgets the media signature so that the next request gets the whole list. */
	public void resetCountryMediaTimestamp(String code) {
		// Only the signature is removed; the stored media answer is kept.
		mPrefs.edit().remove("country_media_sig_" + code).apply();
	}

	/** The stored local feeds answer of a country, null when none. */
	public JSONObject getLocalFeedJson(String code) throws JSONException {
		String json = getString("local_feeds_" + code, null);
		return json == null ? null : new JSONObject(json);
	}

	public void saveLocalFeeds(String code, String json) {
		putString("local_feeds_" + code, json);
	}

	public Date getLastLocalFeedUpdateDate(String code) {
		return getDate("local_feeds_update_" + code);
	}

	public void setLastLocalFeedUpdate(String code) {
		putDate("local_feeds_update_" + code, new Date());
	}

	/** Media (stations) last fetched from the server. */
	public void setLastUpdate() {
		putDate("media_update", new Date());
	}

	public boolean shouldUpdate() {
		return Utils.shouldUpdateChannel(getDate("media_update"));
	}

	public int getCurrentRun() {
		return mPrefs.getInt("current_run", 0);
	}

	public void saveInitialRun(String category, boolean initial) {
		putBoolean("initial_run_" + category, initial);
	}

	/* --- Categories --- */

	/** The server's category groups, as a JSON array text. */
	public void saveOnlineCategories(String json) {
		putString("online_categories", json);
	}

	public void addToOnlineCategories(String category) {
		List<String> list = getOnlineCategories();
		// The check is case-sensitive, so names that differ only in case are both added.
		if (!list.contains(category)) {
			list.add(category);
			putString("online_categories", new JSONArray(list).toString());
		}
	}

	private List<String> getOnlineCategories() {
		List<String> list = new ArrayList<String>();
		try {
			// Stored text that is not a JSON array gives an empty list.
			JSONArray array = new JSONArray(getString("online_categories", "[]"));
			for (int i = 0; i < array.length(); i++)
				list.add(array.getString(i));
		} catch (JSONException e) {
		}
		return list;
	}

	/**
	 * The categories (lower case, as the channels are stored) that have feed channels in the
	 * country, in the server's group order, then in channel order.
	 */
	public ArrayList<String> getCountryActiveCategories(String code) {
		final List<String> order = new ArrayList<String>();
		for (String c : getOnlineCategories())
			order.add(c.toLowerCase());
		ArrayList<String> categories = new ArrayList<String>();
		if (code == null)
			return categories;
		for (CountryFeed channel : getChannels(code, null)) {
			String cat = channel.getCategory();
			// Inactive channels do not count, so a category whose channels are all inactive is
			// left out.
			if (cat != null && channel.isActive() && !categories.contains(cat))
				categories.add(cat);
		}
		// Categories the server's list does not name sort after all named ones. The sort is
		// stable, so ties keep channel order: with order [news, sport], [music, sport, news]
		// becomes [news, sport, music].
		Collections.sort(categories, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int ia = order.indexOf(a), ib = order.indexOf(b);
				// Unknown categories rank at Integer.MAX_VALUE, and the comparison is by relation,
				// not subtraction, so MAX_VALUE cannot overflow the result.
				if (ia < 0) ia = Integer.MAX_VALUE;
				if (ib < 0) ib = Integer.MAX_VALUE;
				return ia < ib ? -1 : (ia == ib ? 0 : 1);
			}
		});
		return categories;
	}

	/** All active categories, capitalised, in the order of getCountryActiveCategories. */
	public List<String> getMaxCountryActiveCategoriesForMenu(String code) {
		List<String> menu = new ArrayList<String>();
		for (String cat : getCountryActiveCategories(code))
			menu.add(Utils.capitalizeFirst(cat));
		return menu;
	}

	/** The first few of the menu's categories. */
	public List<String> getMinCountryActiveCategoriesForMenu(String code) {
		List<String> menu = getMaxCountryActiveCategoriesForMenu(code);
		// The sublist is copied because subList is only a view backed by menu. With 8 categories
		// the first 5 are returned; with 3, all 3.
		return menu.size() > MIN_MENU_CATEGORIES ? new ArrayList<String>(menu.subList(0, MIN_MENU_CATEGORIES)) : menu;
	}

	public String getCatColor(String name) {
		Badge example = new Badge();
		example.setName(name);
		Badge badge = first(dao(new BadgeTable()).listByExample(example));
		return badge == null ? null : badge.getColor();
	}

	public void setBadge(String name, String value, String color) {
		SQLiteDao<Badge> badges = dao(new BadgeTable());
		Badge example = new Badge();
		example.setName(name);
		Badge badge = first(badges.listByExample(example));
		// A missing badge is created from the example, so it keeps the looked-up name.
		if (badge == null)
			badge = example;
		badge.setValue(value);
		badge.setColor(color);
		if (badge.getId() > 0)
			badges.update(badge);
		else
			badges.insert(badge);
	}

	/* --- Feed channels --- */

	/** The channels of a country, of one category (lower case) or all when cat is null, by position. */
	private List<CountryFeed> getChannels(String code, String cat) {
		CountryFeed example = new CountryFeed(code, cat);
		// Copied into a new list, so the sort never works on the DAO's own list.
		List<CountryFeed> list = new ArrayList<CountryFeed>(dao(new CountryFeedTable()).listByExample(example));
		Collections.sort(list, new Comparator<CountryFeed>() {
			@Override
			public int compare(CountryFeed a, CountryFeed b) {
				// Ascending by position. Equal positions keep the database order, since the sort
				// is stable.
				return a.getPosition() < b.getPosition() ? -1 : (a.getPosition() == b.getPosition() ? 0 : 1);
			}
		});
		return list;
	}

	private HashMap<String, Object> channelToMap(CountryFeed c) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("code", c.getCode());
		map.put("category", c.getCategory());
		map.put("name", c.getName());
		map.put("description", c.getDescription());
		map.put("url", c.getUrl());
		map.put("hash", c.getHash());
		map.put("logo", c.getLogo());
		map.put("website", c.getWebsite());
		map.put("position", c.getPosition());
		map.put("metakey", c.getMetakey());
		map.put("seek", c.getSeek());
		map.put("lastUpdate", c.getLastupdate());
		return map;
	}

	/** Stores a feed channel of the country, or updates the one of the same category and name. */
	public void pushChannel(String code, String cat, String name, String desc, String url, String hash,
			int position, int metakey, int seek, String logo, String website, boolean active) {
		SQLiteDao<CountryFeed> channels = dao(new CountryFeedTable());
		CountryFeed example = new CountryFeed(code, cat);
		example.setName(name);
		// The channel is matched by code, category and name. cat should be lower case, because
		// getFeedChannels and setChannelLastUpdate look channels up lower-cased.
		CountryFeed channel = first(channels.listByExample(example));
		if (channel == null)
			channel = example;
		channel.setDescription(desc);
		channel.setUrl(url);
		channel.setHash(hash);
		channel.setPosition(position);
		channel.setMetakey(metakey);
		channel.setSeek(seek);
		channel.setLogo(logo);
		channel.setWebsite(website);
		channel.setActive(active);
		// An id above 0 means the row came from the database; otherwise the example itself is
		// inserted.
		if (channel.getId() > 0)
			channels.update(channel);
		else
			channels.insert(channel);
	}

	/** The active channels of a category (keys url, name, category, hash, seek, lastUpdate, ...). */
	public ArrayList<HashMap<String, Object>> getFeedChannels(String code, String cat) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// A null code or category gives an empty list rather than all channels.
		if (code == null || cat == null)
			return list;
		for (CountryFeed c : getChannels(code, cat.toLowerCase())) {
			if (c.isActive())
				list.add(channelToMap(c));
		}
		return list;
	}

	/** The home board: the first channel of each active category. */
	public ArrayList<HashMap<String, Object>> getVerticalHomeBoardFeed(String code) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (String cat : getCountryActiveCategories(code)) {
			ArrayList<HashMap<String, Object>> channels = getFeedChannels(code, cat);
			// The first channel is the one with the lowest position, since getChannels sorts by
			// it.
			if (!channels.isEmpty())
				list.add(channels.get(0));
		}
		return list;
	}

	public void setChannelLastUpdate(CountryFeed channel, Date update) {
		if (channel == null || channel.getCategory() == null)
			return;
		SQLiteDao<CountryFeed> channels = dao(new CountryFeedTable());
		// Every row with this code, lower-cased category and name gets the date, duplicates
		// included.
		CountryFeed example = new CountryFeed(channel.getCode(), channel.getCategory().toLowerCase());
		example.setName(channel.getName());
		for (CountryFeed c : channels.listByExample(example)) {
			c.setLastupdate(update);
			channels.update(c);
		}
	}

	/** Counts one more reading of a channel. */
	public void pushFeedPosition(String code, String name, String cat) {
		SQLiteDao<FeedPosition> positions = dao(new FeedPositionTable());
		FeedPosition example = new FeedPosition();
		example.setCode(code);
		example.setName(name);
		example.setCategory(cat);
		FeedPosition position = first(positions.listByExample(example));
		if (position == null)
			position = example;
		position.setCounter(position.getCounter() + 1);
		position.setLastread(new Date());
		if (position.getId() > 0)
			positions.update(position);
		else
			positions.insert(position);
	}

	/* --- Articles --- */

	public int getFeedMAX() {
		return FEED_MAX;
	}

	public int getReadFeedMAX() {
		return READ_FEED_MAX;
	}

	public boolean shouldHideReadFeed() {
		return mPrefs.getBoolean("hide_read_feed", false);
	}

	private Feed feedExample(String code, String cat, String name) {
		Feed f = new Feed();
		f.setCode(code);
		f.setCategory(cat);
		f.setName(name);
		return f;
	}

	/** Every stored article of a channel. */
	public FeedArrayList<HashMap<String, String>> getAllFeedGroup(String code, String cat, String name) {
		return new MyFeedDao(mContext).getListFromAllLast(feedExample(code, cat, name), 0);
	}

	/** Stores the articles read from a channel; returns how many were new. */
	public int pushFeedGroup(String code, String cat, String name, ArrayList<HashMap<String, String>> articles, int seek) {
		int count = 0;
		if (articles == null)
			return count;
		MyFeedDao dao = new MyFeedDao(mContext);
		for (HashMap<String, String> entry : articles) {
			// Articles are matched by link within the country. Entries without a link never match
			// and are always inserted. A link repeated in the same batch is stored once, because
			// the first insert is found by the next lookup. Only inserts that return an id above 0
			// are counted.
			if (findArticle(dao, code, entry.get("link")) == null) {
				if (dao.insert(articleFromEntry(code, cat, name, entry, seek)) > 0)
					count++;
			}
		}
		return count;
	}

	/** Stores one article of a channel; returns its id (the stored one when it was there). */
	public long pushSingleFeed(String code, String cat, String name, HashMap<String, String> entry, int seek) {
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed stored = findArticle(dao, code, entry.get("link"));
		if (stored != null)
			return stored.getId();
		return dao.insert(articleFromEntry(code, cat, name, entry, seek));
	}

	/** Stores an article that came with a push message; returns its id. */
	public long pushSingleFeedData(String code, String cat, String addCat, String name, String link, String title,
			String desc, String image, String pubdate, String timestamp, String encoding, int sponsorised, int alert) {
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed stored = findArticle(dao, code, link);
		if (stored != null)
			return stored.getId();
		// Only this path lower-cases the category; pushFeedGroup and pushSingleFeed store cat as
		// given.
		Feed f = feedExample(code, cat == null ? null : cat.toLowerCase(), name);
		f.setAdd_category(addCat);
		f.setLink(link);
		f.setTitle(title);
		f.setDescription(desc);
		f.setImage(image);
		f.setPubdate(pubdate);
		f.setTimestamp(timestamp);
		f.setEncoding(encoding);
		f.setSponsorised(sponsorised);
		f.setAlert(alert);
		f.setCreated(new Date());
		return dao.insert(f);
	}

	private Feed findArticle(MyFeedDao dao, String code, String link) {
		// A null link matches nothing, so callers always store such an article as new.
		if (link == null)
			return null;
		Feed example = new Feed();
		example.setCode(code);
		example.setLink(link);
		return first(dao.listByExample(example));
	}

	/** An article row from a feed reader entry (keys as the article lists give them back). */
	private Feed articleFromEntry(String code, String cat, String name, HashMap<String, String> e, int seek) {
		Feed f = feedExample(code, cat, name);
		f.setAdd_category(e.get("add_category"));
		f.setEncoding(e.get("encoding"));
		f.setMaintitle(e.get("maintitle"));
		f.setTitle(e.get("title"));
		f.setSubtitle(e.get("subtitle"));
		f.setDescription(e.get("description"));
		f.setDescription_short(e.get("description_short"));
		f.setPubdate(e.get("pubdate"));
		String timestamp = e.get("timestamp");
		// An entry without a timestamp gets the current time in milliseconds, as text.
		f.setTimestamp(timestamp != null ? timestamp : "" + System.currentTimeMillis());
		f.setLink(e.get("link"));
		f.setFavicon(e.get("favicon"));
		// A missing image is stored as "" rather than null.
		f.setImage(e.get("image") != null ? e.get("image") : "");
		f.setMedia(e.get("media"));
		f.setSeek(seek);
		f.setCreated(new Date());
		return f;
	}

	/** The unread articles of a category, grouped by channel. */
	public ArrayList<HashMap<String, Object>> getVerticalChannelsFromCategory(String code, String cat, String name) {
		return getVerticalChannelsFromCategory(code, cat, name, null);
	}

	public ArrayList<HashMap<String, Object>> getVerticalChannelsFromCategory(String code, String cat, String name, String search) {
		return new MyFeedDao(mContext).getChannelListFromLastDESC(feedExample(code, cat, name), 0, search);
	}

	/** The read articles, one group per active category. */
	public ArrayList<HashMap<String, Object>> getVerticalChannelsReadFromCategory(String code) {
		return new MyFeedDao(mContext).getChannelListFromReadDESC(feedExample(code, null, null), 0);
	}

	public ArrayList<HashMap<String, Object>> getAllHomeFeedGroupWithRelated(String code) {
		return getAllHomeFeedGroupWithRelated(code, null);
	}

	/**
	 * The home page: the latest articles of each active category; with a search, one group of the
	 * articles that match it.
	 */
	public ArrayList<HashMap<String, Object>> getAllHomeFeedGroupWithRelated(String code, String search) {
		ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
		MyFeedDao dao = new MyFeedDao(mContext);
		List<String> categories = new ArrayList<String>();
		// A non-empty search gives one group under a null category, searched across all
		// categories. An empty string counts as no search.
		if (search != null && !search.equals(""))
			categories.add(null);
		else
			categories.addAll(getCountryActiveCategories(code));
		for (String cat : categories) {
			FeedArrayList<HashMap<String, String>> feeds = dao.getListFromUnreadLastWithRelated(feedExample(code, cat, null), 0, search);
			// Categories without matching unread articles get no group, so there may be fewer
			// groups than categories.
			if (feeds != null && !feeds.isEmpty()) {
				HashMap<String, Object> group = new HashMap<String, Object>();
				group.put("feeds", feeds);
				group.put("category", cat);
				groups.add(group);
			}
		}
		return groups;
	}

	/* --- Feed images --- */

	public boolean shouldLoadImages() {
		return mPrefs.getBoolean("load_images", true);
	}

	/** 0 when the image was never tried, else the status it was stored with (1 loaded, 2 failed). */
	public int getFeedImageStatus(String hash) {
		FeedImages example = new FeedImages();
		example.setHash(hash);
		FeedImages image = first(dao(new FeedImagesTable()).listByExample(example));
		return image == null ? 0 : image.getStatus();
	}

	public void addFeedImage(String hash, String url, int status) {
		addFeedImage(hash, url, null, status);
	}

	public void addFeedImage(String hash, String url, String link, int status) {
		// Nothing is stored for a null hash.
		if (hash == null)
			return;
		SQLiteDao<FeedImages> images = dao(new FeedImagesTable());
		FeedImages example = new FeedImages();
		example.setHash(hash);
		FeedImages image = first(images.listByExample(example));
		if (image == null) {
			image = example;
			// The creation date is set only on the first insert and kept through updates.
			image.setCreated(new Date());
		}
		image.setUrl(url);
		// A null link leaves the stored link as it was.
		if (link != null)
			image.setLink(link);
		image.setStatus(status);
		if (image.getId() > 0)
			images.update(image);
		else
			images.insert(image);
	}

	/** Sets the image of the article with this link. */
	public void upadateImageByUrl(String link, String image) {
		new MyFeedDao(mContext).updateArticleImageFromUrl(link, image);
	}

	/** Image urls that failed to load; pages' images are not tried again from them. */
	public Set<String> getImagesBlacklist() {
		Set<String> urls = new HashSet<String>();
		FeedImages example = new FeedImages();
		example.setStatus(IMAGE_FAILED);
		for (FeedImages image : dao(new FeedImagesTable()).listByExample(example)) {
			// Null and empty urls are skipped.
			if (image.getUrl() != null && !image.getUrl().equals(""))
				urls.add(image.getUrl());
		}
		return urls;
	}

	/* --- Unread badge --- */

	public void updateUnviewCount(int count) {
		// The count is added, not set; a negative count lowers the total, and nothing bounds it.
		putInt("unview_count", mPrefs.getInt("unview_count", 0) + count);
	}

	public void resetUnviewCount() {
		putInt("unview_count", 0);
	}

	/* --- Favourites, play list, hits --- */

	private Station stationExample(HashMap<String, String> radio) {
		Station s = new Station();
		s.setName(radio.get("name"));
		// Without a country the example matches stations of that name in every country.
		if (radio.get("country") != null)
			s.setCountry(radio.get("country"));
		return s;
	}

	public boolean inFavorites(HashMap<String, String> radio) {
		if (radio == null || radio.get("name") == null)
			return false;
		// True when any matching row is a favourite.
		for (Station s : new MyStationDao(mContext).listByExample(stationExample(radio))) {
			if (s.isFavorite())
				return true;
		}
		return false;
	}

	/** Stores the station when it is new and marks it as a favourite. */
	public void addToFavoriteNew(HashMap<String, String> radio) {
		if (radio == null || radio.get("name") == null)
			return;
		MyStationDao dao = new MyStationDao(mContext);
		// The station is stored first so there is a row to flag; every row matching the example is
		// flagged.
		dao.addIfNew(radio);
		for (Station s : dao.listByExample(stationExample(radio))) {
			s.setFavorite(true);
			dao.update(s);
		}
	}

	public void removeFromFavoriteNew(HashMap<String, String> radio) {
		if (radio == null || radio.get("name") == null)
			return;
		MyStationDao dao = new MyStationDao(mContext);
		for (Station s : dao.listByExample(stationExample(radio))) {
			s.setFavorite(false);
			dao.update(s);
		}
	}

	public void removeFromFavoriteNew(Station station) {
		if (station != null)
			removeFromFavoriteNew(station.toMap());
	}

	/** The favourite stations, in their saved order. */
	public ArrayList<HashMap<String, String>> getPlayList() {
		List<HashMap<String, String>> favorites = new MyStationDao(mContext).getFavorites();
		// A null from the DAO becomes an empty list; otherwise a new list is returned.
		return favorites == null ? new ArrayList<HashMap<String, String>>() : new ArrayList<HashMap<String, String>>(favorites);
	}

	/** Plays per station url, as a JSON object text ("{}" when none). */
	public String getHits() {
		return getString("hits", "{}");
	}

	public void incrementHits(String url) {
		if (url == null)
			return;
		// The hits are a JSON object keyed by station url. An empty or "null" text gives null from
		// Gson, handled below.
		Map<String, Integer> hits = mGson.fromJson(getHits(), new TypeToken<Map<String, Integer>>(){}.getType());
		if (hits == null)
			hits = new HashMap<String, Integer>();
		Integer count = hits.get(url);
		// A url played twice before, stored as {"url":2}, becomes 3; an unseen url starts at 1.
		hits.put(url, count == null ? 1 : count + 1);
		putString("hits", mGson.toJson(hits));
	}

	/* --- User --- */

	/**
	 * The user's account address; a device without one gets a generated id, kept from then on.
	 */
	public String getUserEmail() {
		String email = getString("user_email", "");
		// The address is looked up only while the stored one is "". After that the stored value is
		// kept, including a random UUID.
		if (email.equals("")) {
			email = Utils.getEmailAdress(mContext);
			if (email == null)
				email = java.util.UUID.randomUUID().toString();
			putString("user_email", email);
		}
		return email;
	}

	/** The key the server knows the user by: the token it gave (sent as user_key). */
	public String getUserKey() {
		// Same stored value as getRegToken, so it is "" until a token is set.
		return getRegToken();
	}

	public String getUserNickname() {
		return getString("user_nickname", "");
	}

	public void setUserNickname(String nickname) {
		putString("user_nickname", nickname);
	}

	public String getUserCountry() {
		return getString("user_country", "");
	}

	public void setUserCountry(String country) {
		putString("user_country", country);
	}

	public String getUserState() {
		return getString("user_state", "");
	}

	public void setUserState(String state) {
		putString("user_state", state);
	}

	public String getUserCity() {
		return getString("user_city", "");
	}

	public void setUserCity(String city) {
		putString("user_city", city);
	}

	public String getUserDesc() {
		return getString("user_desc", "");
	}

	public void setUserDesc(String desc) {
		putString("user_desc", desc);
	}

	/** The avatar file name the server keeps for the user. */
	public void setHostAvatar(String avatar) {
		putString("host_avatar", avatar);
	}

	/** The picture picked on the device, until the server has stored it. */
	public void setLastSelectedAvatar(String path) {
		putString("last_selected_avatar", path);
	}

	/** The user's avatar url on the avatar host, "" when the user has none. */
	public String getMyAvatarUrl() {
		String avatar = getString("host_avatar", "");
		// A value containing "http" is taken as a full url and returned unchanged.
		if (avatar.equals("") || avatar.contains("http"))
			return avatar;
		return "https://avatars.example/img/profs/" + avatar;
	}

	/** The avatar's file name: the server's, or one made from the user's id before the first upload. */
	public String getMyAvatarName() {
		String avatar = getString("host_avatar", "");
		if (!avatar.equals(""))
			return avatar.substring(avatar.lastIndexOf('/') + 1);
		// Before any upload the name is the SHA-1 of getUserEmail plus ".jpg". It stays stable
		// because that value is stored once made.
		return Utils.getSHA1(getUserEmail()) + ".jpg";
	}

	public String getRegID() {
		return getString("reg_id", "");
	}

	public void setRegID(String regId) {
		putString("reg_id", regId);
	}

	public String getRegToken() {
		return getString("reg_token", "");
	}

	public void setRegToken(String token) {
		putString("reg_token", token);
	}

	/* --- Notifications --- */

	public boolean isNotificationEnabled() {
		return mPrefs.getBoolean("notification_enabled", true);
	}

	public void saveNotificationEnabled(boolean enabled) {
		putBoolean("notification_enabled", enabled);
	}

	public boolean isNewsNotificationActive() {
		return mPrefs.getBoolean("news_notification_active", true);
	}

	public void saveNewsNotificationActive(boolean active) {
		putBoolean("news_notification_active", active);
	}

	public boolean isNewsNotificationBeep() {
		return mPrefs.getBoolean("news_notification_beep", true);
	}

	public void saveNewsNotificationBeep(boolean beep) {
		putBoolean("news_notification_beep", beep);
	}

	public boolean isNewsNotificationVibrate() {
		return mPrefs.getBoolean("news_notification_vibrate", false);
	}

	public void saveNewsNotificationVibrate(boolean vibrate) {
		putBoolean("news_notification_vibrate", vibrate);
	}

	public boolean isNewsNotificationLight() {
		return mPrefs.getBoolean("news_notification_light", true);
	}

	public void saveNewsNotificationLight(boolean light) {
		putBoolean("news_notification_light", light);
	}

	/** Minutes between feed updates; a push may lower it below the user's rate for a while. */
	public long getFeedUpdateRate() {
		// Falls back to the user's rate, then to DEFAULT_FEED_UPDATE_RATE, when nothing is stored.
		return mPrefs.getInt("feed_update_rate", getUserFeedUpdateRate());
	}

	public void saveFeedUpdateRate(int minutes) {
		putInt("feed_update_rate", minutes);
	}

	/** The rate the user chose. */
	public int getUserFeedUpdateRate() {
		return mPrefs.getInt("user_feed_update_rate", DEFAULT_FEED_UPDATE_RATE);
	}

	public void saveUserFeedUpdateRate(int minutes) {
		putInt("user_feed_update_rate", minutes);
	}

	public boolean shouldShowUpdateNotification() {
		return mPrefs.getBoolean("show_update_notification", true);
	}

	public void setShowUpdateNotification(boolean show) {
		putBoolean("show_update_notification", show);
	}

	public String getLastUserNotificationTitle() {
		return getString("user_notification_title", "");
	}

	public void saveLastUserNotificationTitle(String title) {
		putString("user_notification_title", title);
	}

	public String getLastUserNotificationMsg() {
		return getString("user_notification_msg", "");
	}

	public void saveLastUserNotificationMsg(String msg) {
		putString("user_notification_msg", msg);
	}

	public boolean hasUserNotification() {
		return !getLastUserNotificationTitle().equals("") || !getLastUserNotificationMsg().equals("");
	}

	public void resetLastUserNotification() {
		mPrefs.edit().remove("user_notification_title").remove("user_notification_msg").apply();
	}

	/* --- App update --- */

	public int getNewAppVersion() {
		return mPrefs.getInt("new_app_version", 0);
	}

	public void saveNewAppVersion(int version) {
		putInt("new_app_version", version);
	}

	/** True at most once a day, so the update prompt is not shown at every start. */
	public boolean shouldShowUpdateDialog() {
		long now = System.currentTimeMillis();
		// On the first call the stored time is 0, so the difference is at least a day and the
		// answer is true. With the clock set back, the difference is negative and the answer stays
		// false until a day past the stored time.
		if (now - mPrefs.getLong("update_dialog_time", 0) < UPDATE_DIALOG_INTERVAL)
			return false;
		// The time is stored before returning true, so a second call within the day returns false
		// even if the dialog was never shown.
		mPrefs.edit().putLong("update_dialog_time", now).apply();
		return true;
	}

	/* --- Ads --- */

	public boolean shouldShowInterstitialAds() {
		return mPrefs.getBoolean("show_interstitial_ads", true);
	}

	/** Counts an article view; true once NEWS_ADS_EVERY views were counted since the last reset. */
	public boolean shouldShowNewsInterstitialAds() {
		// Every call counts a view, and the count keeps growing until reset. The fifth call
		// returns true, and so does the sixth unless resetShowNewsInterstitialAds ran in between.
		int views = mPrefs.getInt("news_ads_views", 0) + 1;
		putInt("news_ads_views", views);
		return views >= NEWS_ADS_EVERY;
	}

	public void resetShowNewsInterstitialAds() {
		putInt("news_ads_views", 0);
	}

	/* --- Rewards and invitations --- */

	public boolean isUserRewardEnabled() {
		// Any non-zero value counts as enabled.
		return mPrefs.getInt("user_reward_enabled", 0) != 0;
	}

	public void setUserRewardEnabled(int enabled) {
		putInt("user_reward_enabled", enabled);
	}

	public int getUserRewardThreshold() {
		return mPrefs.getInt("user_reward_threshold", 0);
	}

	public void setUserRewardThreshold(int threshold) {
		putInt("user_reward_threshold", threshold);
	}

	public int getUserReward() {
		return mPrefs.getInt("user_reward", 0);
	}

	public void setUserReward(int reward) {
		putInt("user_reward", reward);
	}

	/** 1 when the reward dialog is due, 0 once shown. */
	public void setRewardDialogFlag(int flag) {
		putInt("reward_dialog_flag", flag);
	}

	public boolean shouldShowRewardDialog() {
		// The flag must be exactly 1, and rewards enabled too.
		return mPrefs.getInt("reward_dialog_flag", 0) == 1 && isUserRewardEnabled();
	}

	public int getUserInvitations() {
		return mPrefs.getInt("user_invitations", 0);
	}

	public void setUserInvitations(int invitations) {
		putInt("user_invitations", invitations);
	}

	/* --- Alarm --- */

	public boolean isAlarmEnabled() {
		return mPrefs.getBoolean("alarm_enabled", false);
	}

	public void saveAlarmEnabled(boolean enabled) {
		putBoolean("alarm_enabled", enabled);
	}

	public boolean isAlarmWifiOnly() {
		return mPrefs.getBoolean("alarm_wifi_only", false);
	}

	public void saveAlarmWifiOnly(boolean wifiOnly) {
		putBoolean("alarm_wifi_only", wifiOnly);
	}

	/** The days as a bit mask (the dialog's bits); every day until set. */
	public int getAlarmDays() {
		return mPrefs.getInt("alarm_days", 0xfc);
	}

	public void saveAlarmDays(int days) {
		putInt("alarm_days", days);
	}

	public int getAlarmHour() {
		return mPrefs.getInt("alarm_hour", 7);
	}

	public void saveAlarmHour(int hour) {
		putInt("alarm_hour", hour);
	}

	public int getAlarmMin() {
		return mPrefs.getInt("alarm_min", 0);
	}

	public void saveAlarmMin(int min) {
		putInt("alarm_min", min);
	}

	public String getAlarmStationName() {
		return getString("alarm_station_name", "");
	}

	public void saveAlarmStationName(String name) {
		putString("alarm_station_name", name);
	}

	public String getAlarmStationUrl() {
		return getString("alarm_station_url", "");
	}

	public void saveAlarmStationUrl(String url) {
		putString("alarm_station_url", url);
	}

	public String getAlarmStationBr() {
		return getString("alarm_station_br", "");
	}

	public void saveAlarmStationBr(String br) {
		putString("alarm_station_br", br);
	}

	public String getAlarmStationCountry() {
		return getString("alarm_station_country", "");
	}

	public void saveAlarmStationCountry(String country) {
		putString("alarm_station_country", country);
	}

	public String getAlarmStationLogoUrl() {
		return getString("alarm_station_logo", "");
	}

	public void saveAlarmStationLogoUrl(String url) {
		putString("alarm_station_logo", url);
	}

	/* --- Player, chat rooms, topics --- */

	public boolean isMetaDataLooperEnabled() {
		return mPrefs.getBoolean("metadata_looper", true);
	}

	public boolean isChatEnabled() {
		return mPrefs.getBoolean("chat_enabled", true);
	}

	public void saveChatEnabled(boolean enabled) {
		putBoolean("chat_enabled", enabled);
	}

	/** Rooms with messages the user has not opened yet. */
	public void addToRoomWithMessage(String room) {
		if (room == null)
			return;
		Set<String> rooms = getStringSet("rooms_with_message");
		// The changed copy is written back as a new set; the preference's own set is never changed
		// in place.
		rooms.add(room);
		mPrefs.edit().putStringSet("rooms_with_message", rooms).apply();
	}

	public boolean inRoomWithMessage(String room) {
		return room != null && getStringSet("rooms_with_message").contains(room);
	}

	public void removeToRoomWithMessage(String room) {
		Set<String> rooms = getStringSet("rooms_with_message");
		// Writes only when the room was present, so removing an unknown or null room stores
		// nothing.
		if (rooms.remove(room))
			mPrefs.edit().putStringSet("rooms_with_message", rooms).apply();
	}

	/** The comment topic last opened in a country, "" when none. */
	public String getLastTopic(String code) {
		return getString("last_topic_" + code, "");
	}

	public void setLastTopic(String code, String topic) {
		putString("last_topic_" + code, topic);
	}

	/* --- Word of the day --- */

	public String getWordOfDayUrl() {
		return WORD_OF_DAY_URL;
	}

	/** Today's word when it was already read today, else "". */
	public String getLastWod() {
		// A word stored on an earlier day reads as "" even though it is still kept.
		if (mPrefs.getInt("last_wod_day", -1) != dayOfYear())
			return "";
		return getString("last_wod", "");
	}

	public void setLastWod(String wod) {
		// The word and its day are written in one edit, so getLastWod never pairs a word with
		// another day.
		mPrefs.edit().putString("last_wod", wod).putInt("last_wod_day", dayOfYear()).apply();
	}

	/** The last word read, whatever its day. */
	public String getDefaultWordOfDay() {
		// Only setDefaultWordOfDay changes this; setLastWod does not.
		return getString("default_wod", "");
	}

	public void setDefaultWordOfDay(String wod) {
		putString("default_wod", wod);
	}

	private static int dayOfYear() {
		Calendar c = Calendar.getInstance();
		// DAY_OF_YEAR never exceeds 366, so year * 1000 + day is unique per day. Day 45 of a year
		// gives year * 1000 + 45, so the same day of another year does not match.
		return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	}
}
