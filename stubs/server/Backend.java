/*
 * Stand-in for the app's backend: the API endpoints FeedAgent and FeedManager call, answered in
 * the shapes the app parses, from the seed data and from what the app has sent (submitted
 * stations, users and profiles, comments and their media, likes, abuse reports, stream metadata,
 * playlists, readings and topics are kept in memory while the server runs).
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Backend {

	final Data data;
	private final Map<String, List<Map<String, String>>> received;

	private final Map<String, Integer> reportedHits = new HashMap<>();
	private final List<JsonObject> submitted = new ArrayList<>();
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	private final Map<String, Map<String, Map<String, String>>> playlists = new HashMap<>();
	private final List<Map<String, String>> comments = new ArrayList<>();
	final Map<String, Server.Part> uploads = new HashMap<>();
	private final List<Map<String, String>> abuseReports = new ArrayList<>();
	private final Map<String, String> meta = new LinkedHashMap<>();
	private final Map<String, String> metaCode = new HashMap<>();
	private final Map<String, Map<String, Map<String, String>>> reads = new HashMap<>();
	private final Map<String, Integer> topicCounts = new HashMap<>();
	private int nextCommentId = 1;

	Backend(Data data, Map<String, List<Map<String, String>>> received) {
		this.data = data;
		this.received = received;
		for (JsonObject u : Data.objects(data.root.getAsJsonArray("users"))) {
			Map<String, String> user = user(Data.str(u, "email"), "");
			for (String k : new String[] {"name", "user_country", "user_state", "user_city", "user_desc"}) {
				user.put(k, Data.str(u, k));
			}
		}
		for (JsonObject c : Data.objects(data.root.getAsJsonArray("comments"))) {
			Map<String, String> user = user(Data.str(c, "email"), "");
			Map<String, String> comment = newComment(user, Data.str(c, "country"), Data.str(c, "channel"),
					Data.str(c, "article"), Data.str(c, "comment"), Data.str(c, "gmtime"));
			if (c.has("media")) {
				JsonObject media = c.getAsJsonObject("media").deepCopy();
				media.addProperty("commentId", comment.get("commentID"));
				comment.put("media", Data.GSON.toJson(media));
			}
		}
	}

	/** The answer of an API endpoint, or null when the path is not one (then it is content). */
	synchronized Object answer(Server.Request r) {
		String p = r.path;
		List<Map<String, String>> log = received.computeIfAbsent(p, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
		log.add(new LinkedHashMap<>(r.params));
		if (p.startsWith("/feedcomments/get_media/")) {
			return null;
		}
		if (!(p.startsWith("/basefeeds/") || p.startsWith("/globalmedias/") || p.startsWith("/feedcomments/")
				|| p.startsWith("/topicstats/") || p.equals("/feeds/notify_reading") || p.equals("/feeds/get_most_view"))) {
			return null;
		}

		switch (p) {
			case "/globalmedias/getcountries": return getCountries();
			case "/basefeeds/getcountryfeeds": return getCountryFeeds(r);
			case "/globalmedias/getmedias": return getMedias(r);
			case "/globalmedias/getmedias_v2":
			case "/globalmedias/get_provider_media": return providerMedia(r);
			case "/globalmedias/addstation": return addStation(r);
			case "/feeds/notify_reading": return notifyReading(r);
			case "/topicstats/notify_topic": return notifyTopic(r);
			case "/feeds/get_most_view": return mostViewed(r);
			case "/feedcomments/get_token": return getToken(r);
			case "/feedcomments/update_profile": return updateProfile(r);
			case "/feedcomments/get_profile": return profile(r.get("EMAIL"), true);
			case "/feedcomments/get_public_profile": return profile(r.get("USERKEY"), false);
			case "/feedcomments/find_user": return findUser(r);
			case "/feedcomments/push": return push(r);
			case "/feedcomments/pull": return pull(r);
			case "/feedcomments/pull_topics": return topics(r);
			case "/feedcomments/pull_public_media_al": return mediaMessages(r.get("USERKEY"), r.get("COUNTRY"), r);
			case "/feedcomments/pull_user_public_media": return mediaMessages(r.get("USERKEY"), "", r);
			case "/feedcomments/pull_user_media": return mediaMessages(r.get("EMAIL"), "", r);
			case "/feedcomments/post_like": return like(r, "likes");
			case "/feedcomments/post_unlike": return like(r, "unlikes");
			case "/feedcomments/notify_abuse": return notifyAbuse(r);
			case "/feedcomments/get_metadata": return ok("META", metaText(r.get("CODE")));
			case "/feedcomments/update_metadata": return updateMetadata(r);
			case "/feedcomments/update_playlist": return updatePlaylist(r);
			case "/feedcomments/update_invitation": return updateInvitation(r);
			default: return ok("MSG", "unknown action " + p);
		}
	}

	// ---- countries and media ----

	JsonObject country(String code) {
		for (JsonObject c : data.countries()) {
			if (Data.str(c, "code").equalsIgnoreCase(code) || Data.str(c, "country").equalsIgnoreCase(code)) {
				return c;
			}
		}
		return null;
	}

	private Map<String, Object> getCountries() {
		List<Map<String, String>> list = new ArrayList<>();
		for (JsonObject c : data.countries()) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("code", Data.str(c, "code"));
			m.put("country", Data.str(c, "country"));
			m.put("logo", Data.str(c, "logo"));
			list.add(m);
		}
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("SIG", Data.sha1(Data.GSON.toJson(list)));
		resp.put("COUNTRIES", list);
		return resp;
	}

	/** Feed channels of a country ("a00": of all countries), OFFSET/LIMIT applied. */
	private Map<String, Object> getCountryFeeds(Server.Request r) {
		String code = r.get("COUNTRY");
		List<Map<String, Object>> local = new ArrayList<>();
		for (JsonObject c : data.countries()) {
			if (!code.equalsIgnoreCase("a00") && !Data.str(c, "code").equalsIgnoreCase(code)) {
				continue;
			}
			for (JsonObject f : Data.objects(c.getAsJsonArray("feeds"))) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("category", Data.str(f, "category"));
				m.put("desc", Data.str(f, "desc"));
				m.put("name", Data.str(f, "name"));
				m.put("feedUrl", Data.str(f, "feedUrl"));
				m.put("logo", Data.str(f, "logo"));
				m.put("feedhash", Data.str(f, "feedhash"));
				m.put("website", Data.str(f, "website"));
				m.put("default", f.get("default").getAsInt());
				m.put("position", f.get("position").getAsInt());
				m.put("metakey", f.get("metakey").getAsInt());
				m.put("seek", f.get("seek").getAsInt());
				local.add(m);
			}
		}
		Map<String, Object> feeds = new LinkedHashMap<>();
		feeds.put("LOCAL", page(local, r));
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("FEEDS", feeds);
		return resp;
	}

	/** getmedias: a country's media (ACTION=GETMEDIA, COUNTRY) or a code's (GET_PROVIDER_MEDIA, CODE). */
	private Map<String, Object> getMedias(Server.Request r) {
		takeHits(r.get("HITS"));
		String code = r.get("COUNTRY").isEmpty() ? r.get("CODE") : r.get("COUNTRY");
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("RADIOS", stations(code, "radios", false));
		resp.put("TVS", stations(code, "tvs", false));
		resp.put("FEEDS", feedList(code));
		return resp;
	}

	/** getmedias_v2 / get_provider_media: Media {RADIOS, TVS, PODCASTS, FEEDS}, each paged by OFFSET/LIMIT. */
	private Map<String, Object> providerMedia(Server.Request r) {
		takeHits(r.get("HITS"));
		String code = r.get("CODE").isEmpty() ? r.get("COUNTRY") : r.get("CODE");
		boolean recent = !r.get("RECENT").isEmpty();
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("RADIOS", page(stations(code, "radios", recent), r));
		resp.put("TVS", page(stations(code, "tvs", recent), r));
		resp.put("PODCASTS", page(stations(code, "podcasts", recent), r));
		resp.put("FEEDS", page(feedList(code), r));
		return resp;
	}

	/**
	 * Stations of one kind for a code: a country's own (in their order, submitted radios last); a
	 * collection's (data "collections": genres) from every country; any other code (the hit
	 * lists A1, A2, ...) every country's, most listened first. RECENT orders by creation, newest first.
	 */
	private List<Map<String, String>> stations(String code, String kind, boolean recent) {
		List<Map<String, String>> list = new ArrayList<>();
		JsonObject country = country(code);
		JsonObject collections = data.root.getAsJsonObject("collections");
		boolean isCollection = collections != null && collections.has(code.toUpperCase(Locale.US));
		Set<String> genres = new LinkedHashSet<>();
		if (isCollection) {
			for (JsonElement g : collections.getAsJsonArray(code.toUpperCase(Locale.US))) {
				genres.add(g.getAsString());
			}
		}
		for (JsonObject c : data.countries()) {
			if (country != null && c != country) {
				continue;
			}
			for (JsonObject s : Data.objects(c.getAsJsonArray(kind))) {
				if (!isCollection || genres.contains(Data.str(s, "genre"))) {
					list.add(station(s, Data.str(c, "code"), kind, "100"));
				}
			}
		}
		if (kind.equals("radios")) {
			for (JsonObject s : submitted) {
				if ((country == null || Data.str(s, "country").equalsIgnoreCase(Data.str(country, "code")))
						&& (!isCollection || genres.contains(Data.str(s, "genre")))) {
					list.add(station(s, Data.str(s, "country"), kind, "0"));
				}
			}
		}
		if (recent) {
			list.sort(Comparator.comparing((Map<String, String> m) -> m.get("created")).reversed());
		} else if (country == null) {
			list.sort(Comparator.comparing((Map<String, String> m) -> Integer.parseInt(m.get("hits"))).reversed());
		}
		return list;
	}

	private Map<String, String> station(JsonObject s, String code, String kind, String reliability) {
		String url = Data.str(s, "url");
		int hits = 0;
		try {
			hits = Integer.parseInt(Data.str(s, "hits"));
		} catch (NumberFormatException e) {
		}
		hits += reportedHits.getOrDefault(url, 0) + reportedHits.getOrDefault(Data.str(s, "name"), 0);
		Map<String, String> m = new LinkedHashMap<>();
		m.put("name", Data.str(s, "name"));
		m.put("genre", Data.str(s, "genre"));
		m.put("reliability", reliability);
		m.put("shoucastID", "");
		m.put("mt", kind.equals("radios") ? "radio" : kind.equals("tvs") ? "tv" : "podcast");
		m.put("hits", "" + hits);
		m.put("description", Data.str(s, "description"));
		m.put("image", Data.str(s, "image"));
		m.put("format", Data.str(s, "format"));
		m.put("br", Data.str(s, "br"));
		m.put("url", url);
		m.put("country", code);
		m.put("created", Data.str(s, "created"));
		m.put("language", Data.str(s, "language"));
		return m;
	}

	private List<Map<String, String>> feedList(String code) {
		List<Map<String, String>> list = new ArrayList<>();
		JsonObject c = country(code);
		if (c != null) {
			for (JsonObject f : Data.objects(c.getAsJsonArray("feeds"))) {
				Map<String, String> m = new LinkedHashMap<>();
				m.put("name", Data.str(f, "name"));
				m.put("country", Data.str(c, "code"));
				m.put("feedUrl", Data.str(f, "feedUrl"));
				m.put("feedhash", Data.str(f, "feedhash"));
				m.put("category", Data.str(f, "category"));
				m.put("logo", Data.str(f, "logo"));
				m.put("seek", Data.str(f, "seek"));
				list.add(m);
			}
		}
		return list;
	}

	/** HITS is the app's listen counts, a JSON object of station url (or name) to count; the highest seen counts. */
	private void takeHits(String hits) {
		if (hits.isEmpty()) {
			return;
		}
		try {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(hits).getAsJsonObject().entrySet()) {
				int n = (int) Double.parseDouble(e.getValue().getAsString());
				reportedHits.merge(e.getKey(), n, Math::max);
			}
		} catch (RuntimeException e) {
			// not a JSON object of counts: nothing to take
		}
	}

	private static <T> List<T> page(List<T> list, Server.Request r) {
		int offset = Math.max(0, r.getInt("OFFSET", 0));
		int limit = r.getInt("LIMIT", 0);
		int end = (limit > 0) ? Math.min(list.size(), offset + limit) : list.size();
		return (offset >= end) ? new ArrayList<>() : new ArrayList<>(list.subList(offset, end));
	}

	/** RESP "0": kept and listed with the country's radios; "1": name or stream URL missing; "2": URL already listed. */
	private Map<String, Object> addStation(Server.Request r) {
		String name = r.get("NAME").trim();
		String url = r.get("URL").trim();
		if (name.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) {
			return ok("RESP", "1");
		}
		for (JsonObject c : data.countries()) {
			for (String kind : new String[] {"radios", "tvs", "podcasts"}) {
				for (JsonObject s : Data.objects(c.getAsJsonArray(kind))) {
					if (Data.str(s, "url").equals(url)) {
						return ok("RESP", "2");
					}
				}
			}
		}
		for (JsonObject s : submitted) {
			if (Data.str(s, "url").equals(url)) {
				return ok("RESP", "2");
			}
		}
		JsonObject c = country(r.get("COUNTRY"));
		JsonObject s = new JsonObject();
		s.addProperty("name", name);
		s.addProperty("description", r.get("DESC"));
		s.addProperty("genre", r.get("GENRE"));
		s.addProperty("url", url);
		s.addProperty("country", (c != null) ? Data.str(c, "code") : r.get("COUNTRY"));
		s.addProperty("hits", "0");
		s.addProperty("image", "");
		s.addProperty("format", url.endsWith(".m3u8") ? "hls" : "mp3");
		s.addProperty("br", "");
		s.addProperty("language", "");
		s.addProperty("created", Data.utc(new Date()));
		submitted.add(s);
		return ok("RESP", "0");
	}

	// ---- news ----

	private Map<String, Object> notifyReading(Server.Request r) {
		Map<String, Map<String, String>> byLink = reads.computeIfAbsent(r.get("CODE").toUpperCase(Locale.US), k -> new LinkedHashMap<>());
		Map<String, String> read = byLink.computeIfAbsent(r.get("URL"), k -> new LinkedHashMap<>());
		read.put("title", r.get("TITLE"));
		read.put("article", r.get("DESC"));
		read.put("media", r.get("MEDIA"));
		read.put("pubdate", r.get("PUBDATE"));
		read.put("maintitle", r.get("MAINTITLE"));
		read.put("category", r.get("CATEGORY"));
		int views = Integer.parseInt(read.getOrDefault("Views", "0")) + 1;
		read.put("Views", "" + views);
		return ok("VIEWS", "" + views);
	}

	private Map<String, Object> notifyTopic(Server.Request r) {
		String key = r.get("CODE").toUpperCase(Locale.US) + "\n" + r.get("TOPIC");
		return ok("COUNT", "" + topicCounts.merge(key, 1, Integer::sum));
	}

	/** The country's articles read most (notify_reading), then its newest feed articles, ten at most. */
	private Map<String, Object> mostViewed(Server.Request r) {
		String code = r.get("CODE").toUpperCase(Locale.US);
		Map<String, JsonObject> articles = new LinkedHashMap<>();
		Map<String, JsonObject> channelOf = new HashMap<>();
		JsonObject c = country(code);
		if (c != null) {
			for (JsonObject f : Data.objects(c.getAsJsonArray("feeds"))) {
				List<JsonObject> list = Data.objects(f.getAsJsonArray("articles"));
				for (int i = 0; i < list.size(); i++) {
					String link = Content.articleUrl(f, i + 1);
					articles.put(link, list.get(i));
					channelOf.put(link, f);
				}
			}
		}
		List<Map.Entry<String, Map<String, String>>> read = new ArrayList<>(reads.getOrDefault(code, new HashMap<>()).entrySet());
		read.sort(Comparator.comparing((Map.Entry<String, Map<String, String>> e) -> Integer.parseInt(e.getValue().get("Views"))).reversed());
		List<Map<String, Object>> list = new ArrayList<>();
		Set<String> seen = new LinkedHashSet<>();
		for (Map.Entry<String, Map<String, String>> e : read) {
			Map<String, String> v = e.getValue();
			JsonObject a = articles.get(e.getKey());
			list.add(mostView(e.getKey(), v.get("title"), v.get("article"), v.get("category"), v.get("maintitle"),
					v.get("pubdate"), v.get("Views"), code, (a != null) ? Content.articleImage(channelOf.get(e.getKey()), a) : ""));
			seen.add(e.getKey());
		}
		List<Map.Entry<String, JsonObject>> rest = new ArrayList<>(articles.entrySet());
		rest.sort(Comparator.comparing((Map.Entry<String, JsonObject> e) -> Data.str(e.getValue(), "pubdate")).reversed());
		for (Map.Entry<String, JsonObject> e : rest) {
			if (list.size() >= 10) {
				break;
			}
			if (seen.add(e.getKey())) {
				JsonObject a = e.getValue();
				JsonObject f = channelOf.get(e.getKey());
				list.add(mostView(e.getKey(), Data.str(a, "title"), Data.str(a, "description"), Data.str(f, "category"),
						Data.str(f, "name"), Content.rfc822(Data.str(a, "pubdate")), "0", code, Content.articleImage(f, a)));
			}
		}
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("MostView", list.size() > 10 ? list.subList(0, 10) : list);
		return resp;
	}

	private static Map<String, Object> mostView(String link, String title, String article, String category, String maintitle,
			String pubdate, String views, String code, String image) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("imagelink", image);
		m.put("category", category);
		m.put("title", title);
		m.put("article", article);
		m.put("Views", views);
		m.put("link", link);
		m.put("code", code);
		m.put("maintitle", maintitle);
		m.put("pubdate", pubdate);
		Map<String, Object> w = new LinkedHashMap<>();
		w.put("Readfeed", m);
		return w;
	}

	// ---- users and profiles ----

	/** The user with this email (or key); created for an unknown non-empty email, or for a device (regId) without one. */
	private Map<String, String> user(String emailOrKey, String regId) {
		Map<String, String> u = findUser(emailOrKey);
		if (u == null && !regId.isEmpty()) {
			for (Map<String, String> x : users.values()) {
				if (x.get("email").isEmpty() && x.get("reg_id").equals(regId)) {
					u = x;
				}
			}
		}
		if (u == null && (!emailOrKey.isEmpty() || !regId.isEmpty())) {
			u = new LinkedHashMap<>();
			StringBuilder key = new StringBuilder("u");
			// letters only: the app rewrites "444" inside avatar URLs
			for (char ch : Data.sha1(emailOrKey + "|" + regId).substring(0, 16).toCharArray()) {
				key.append((char) ('a' + Character.digit(ch, 16)));
			}
			u.put("key", key.toString());
			u.put("email", emailOrKey);
			u.put("reg_id", regId);
			u.put("name", "");
			u.put("avatar", "");
			u.put("user_country", "");
			u.put("user_state", "");
			u.put("user_city", "");
			u.put("user_desc", "");
			u.put("invitations", "0");
			users.put(u.get("key"), u);
		}
		return u;
	}

	private Map<String, String> findUser(String emailOrKey) {
		if (emailOrKey == null || emailOrKey.isEmpty()) {
			return null;
		}
		Map<String, String> u = users.get(emailOrKey);
		if (u != null) {
			return u;
		}
		for (Map<String, String> x : users.values()) {
			if (x.get("email").equalsIgnoreCase(emailOrKey)) {
				return x;
			}
		}
		return null;
	}

	/** Takes the nickname unless another user has it; tells whether the user now has it. */
	private boolean takeName(Map<String, String> u, String name) {
		name = name.trim();
		if (name.isEmpty()) {
			return false;
		}
		for (Map<String, String> x : users.values()) {
			if (x != u && x.get("name").equalsIgnoreCase(name)) {
				return false;
			}
		}
		u.put("name", name);
		return true;
	}

	private Map<String, Object> getToken(Server.Request r) {
		Map<String, String> u = user(r.get("EMAIL"), r.get("REG_ID"));
		if (u == null) {
			return ok("RESP", "FAILED");
		}
		if (!r.get("REG_ID").isEmpty()) {
			u.put("reg_id", r.get("REG_ID"));
		}
		if (u.get("name").isEmpty()) {
			takeName(u, r.get("NAME"));
		}
		if (u.get("user_country").isEmpty()) {
			JsonObject c = country(r.get("COUNTRY"));
			if (c != null) {
				u.put("user_country", Data.str(c, "country"));
			}
		}
		Map<String, Object> resp = profileFields(u, true);
		JsonObject rewards = data.root.getAsJsonObject("rewards");
		resp.put("USER_INVITATION_REWARD", Data.str(rewards, "invitation_reward"));
		resp.put("USER_REWARD_THRESHOLD", Data.str(rewards, "threshold"));
		resp.put("USER_REWARD", Data.str(rewards, "reward"));
		return resp;
	}

	private Map<String, Object> profileFields(Map<String, String> u, boolean own) {
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("RESP", "OK");
		if (own) {
			resp.put("TOKEN", u.get("key"));
		}
		resp.put("feeduser", u.get("key"));
		resp.put("NICKNAME", u.get("name"));
		resp.put("AVATAR", u.get("avatar"));
		resp.put("USER_COUNTRY", u.get("user_country"));
		resp.put("USER_STATE", u.get("user_state"));
		resp.put("USER_CITY", u.get("user_city"));
		resp.put("USER_DESC", u.get("user_desc"));
		resp.put("USER_INVITATIONS", u.get("invitations"));
		return resp;
	}

	private Map<String, Object> profile(String emailOrKey, boolean own) {
		Map<String, String> u = findUser(emailOrKey);
		if (u == null) {
			return ok("RESP", "FAILED");
		}
		Map<String, Object> resp = profileFields(u, own);
		List<Map<String, Object>> playlist = new ArrayList<>();
		List<Map<String, String>> entries = new ArrayList<>(playlists.getOrDefault(u.get("key"), new HashMap<>()).values());
		entries.sort(Comparator.comparing((Map<String, String> m) -> Integer.parseInt(m.get("count"))).reversed());
		for (Map<String, String> e : entries) {
			Map<String, String> g = new LinkedHashMap<>();
			g.put("name", e.get("name"));
			g.put("url", e.get("url"));
			g.put("image", e.get("image"));
			Map<String, Object> w = new LinkedHashMap<>();
			w.put("count", e.get("count"));
			w.put("Globalmedia", g);
			playlist.add(w);
		}
		resp.put("PLAYLIST", playlist);
		return resp;
	}

	/** Stores the sent fields and avatar image; PROFILE.name is the name the user now has (another one: the wanted name was taken). */
	private Map<String, Object> updateProfile(Server.Request r) {
		Map<String, String> u = user(r.get("EMAIL"), r.get("REG_ID"));
		if (u == null) {
			return ok("RESP", "FAILED");
		}
		takeName(u, r.get("NAME"));
		for (String k : new String[] {"user_country", "user_state", "user_city", "user_desc"}) {
			if (!r.get(k.toUpperCase(Locale.US)).isEmpty()) {
				u.put(k, r.get(k.toUpperCase(Locale.US)));
			}
		}
		Server.Part image = r.files.get("image");
		if (image != null && image.data.length > 0) {
			String ext = image.filename.toLowerCase(Locale.US).matches(".*\\.jpe?g$") ? ".jpg" : ".png";
			String file = u.get("key") + ext;
			uploads.put("/img/profs/" + file, image);
			u.put("avatar", file);
		}
		Map<String, String> profile = new LinkedHashMap<>();
		profile.put("avatar", u.get("avatar"));
		profile.put("name", u.get("name"));
		Map<String, Object> resp = ok("PROFILE", profile);
		resp.put("RESP", "OK");
		return resp;
	}

	private Map<String, Object> findUser(Server.Request r) {
		String find = r.get("FIND").trim().toLowerCase(Locale.US);
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> u : users.values()) {
			if (!u.get("name").isEmpty() && u.get("name").toLowerCase(Locale.US).contains(find)) {
				Map<String, String> f = new LinkedHashMap<>();
				f.put("feeduser", u.get("key"));
				f.put("name", u.get("name"));
				f.put("Firstname", u.get("name"));
				f.put("Lastname", "");
				f.put("avatar", u.get("avatar"));
				f.put("user_country", u.get("user_country"));
				f.put("user_state", u.get("user_state"));
				f.put("user_city", u.get("user_city"));
				f.put("user_desc", u.get("user_desc"));
				Map<String, Object> w = new LinkedHashMap<>();
				w.put("Feeduser", f);
				list.add(w);
			}
		}
		return ok("USERS", list);
	}

	private Map<String, Object> updatePlaylist(Server.Request r) {
		Map<String, String> u = user(r.get("EMAIL"), "");
		if (u == null || r.get("URL").isEmpty()) {
			return ok("RESP", "FAILED");
		}
		Map<String, String> e = playlists.computeIfAbsent(u.get("key"), k -> new LinkedHashMap<>())
				.computeIfAbsent(r.get("URL"), k -> new LinkedHashMap<>());
		e.put("name", r.get("NAME"));
		e.put("url", r.get("URL"));
		e.put("image", "");
		for (String kind : new String[] {"radios", "tvs", "podcasts"}) {
			for (Map<String, String> s : stations("", kind, false)) {
				if (s.get("url").equals(r.get("URL"))) {
					e.put("image", s.get("image"));
				}
			}
		}
		e.put("count", "" + (Integer.parseInt(e.getOrDefault("count", "0")) + Math.max(1, r.getInt("COUNT", 1))));
		return ok("COUNT", e.get("count"));
	}

	private Map<String, Object> updateInvitation(Server.Request r) {
		Map<String, String> u = findUser(r.get("USER_KEY"));
		if (u == null) {
			u = user(r.get("EMAIL"), r.get("REG_ID"));
		}
		if (u == null) {
			return ok("RESP", "FAILED");
		}
		u.put("invitations", "" + (Integer.parseInt(u.get("invitations")) + Math.max(0, r.getInt("INVITATIONS", 0))));
		return ok("USER_INVITATIONS", u.get("invitations"));
	}

	// ---- comments ----

	private Map<String, String> newComment(Map<String, String> u, String code, String channel, String article, String text, String gmtime) {
		Map<String, String> c = new LinkedHashMap<>();
		c.put("commentID", "" + nextCommentId++);
		c.put("feeduser", u.get("key"));
		c.put("viewcount", "0");
		c.put("code", code.toUpperCase(Locale.US));
		c.put("gmtime", gmtime);
		c.put("lang", "fr");
		c.put("likes", "0");
		c.put("unlikes", "0");
		c.put("article", article);
		c.put("created", gmtime);
		c.put("name", u.get("name"));
		c.put("comment", text);
		c.put("channel", channel);
		c.put("avatar", u.get("avatar"));
		comments.add(c);
		return c;
	}

	private List<Map<String, String>> room(String code, String channel, String article) {
		List<Map<String, String>> list = new ArrayList<>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Map<String, String> c = comments.get(i);
			if (c.get("code").equalsIgnoreCase(code) && c.get("channel").equals(channel) && c.get("article").equals(article)) {
				list.add(withAuthor(c));
			}
		}
		return list;
	}

	/** The comment with its author's present name and avatar. */
	private Map<String, String> withAuthor(Map<String, String> c) {
		Map<String, String> u = users.get(c.get("feeduser"));
		if (u != null) {
			c.put("name", u.get("name"));
			c.put("avatar", u.get("avatar"));
		}
		return c;
	}

	/** Keeps the comment (and its media and thumbnail parts); answers with the room's comments, newest first. */
	private Map<String, Object> push(Server.Request r) {
		Map<String, String> u = user(r.get("EMAIL"), r.get("REG_ID"));
		if (u == null) {
			return ok("RESP", "FAILED");
		}
		if (u.get("name").isEmpty() && !takeName(u, r.get("NAME"))) {
			Map<String, Object> resp = ok("MSG", r.get("NAME").isEmpty() ? "Choose a nickname first." : "This nickname is taken.");
			resp.put("RESP", "FAILED");
			return resp;
		}
		String channel = r.get("CHANNEL");
		String article = r.get("ARTICLE");
		String code = r.get("COUNTRY");
		Map<String, String> c = newComment(u, code, channel, article, r.get("COMMENT"), Data.utc(new Date()));
		Server.Part media = r.files.get("media");
		if (media != null) {
			String id = c.get("commentID");
			String name = r.get("MEDIA_FILENAME").isEmpty() ? media.filename : r.get("MEDIA_FILENAME");
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("type", r.get("MEDIA_FILETYPE").isEmpty() ? media.type : r.get("MEDIA_FILETYPE"));
			m.put("name", name);
			m.put("url", "uploads/" + id + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
			uploads.put("/" + m.get("url"), media);
			Server.Part thumb = r.files.get("thumb");
			if (thumb != null) {
				m.put("thumbnail", "uploads/" + id + "/thumb.png");
				uploads.put("/" + m.get("thumbnail"), thumb);
			}
			m.put("commentId", id);
			c.put("media", Data.GSON.toJson(m));
		}
		Map<String, Object> resp = ok("COMMENTS", room(code, channel, article));
		resp.put("COMMENT_ID", c.get("commentID"));
		return resp;
	}

	/** A room's comments (COUNTRY, CHANNEL, ARTICLE), newest first, with its message and user counts. */
	private Map<String, Object> pull(Server.Request r) {
		List<Map<String, String>> list = room(r.get("COUNTRY"), r.get("CHANNEL"), r.get("ARTICLE"));
		Set<String> people = new LinkedHashSet<>();
		for (Map<String, String> c : list) {
			people.add(c.get("feeduser"));
			c.put("viewcount", "" + (Integer.parseInt(c.get("viewcount")) + 1));
		}
		Map<String, Object> resp = ok("COMMENTS", list.size() > 50 ? list.subList(0, 50) : list);
		resp.put("COMMENTS_COUNTER", "" + list.size());
		resp.put("ROOM_COUNTER", "" + people.size());
		Map<String, String> u = findUser(r.get("EMAIL"));
		if (u != null && !u.get("name").isEmpty()) {
			resp.put("NICKNAME", u.get("name"));
		}
		return resp;
	}

	/** The country's chat topics: its seed topics, those talked or asked about, busiest first. */
	private Map<String, Object> topics(Server.Request r) {
		String code = r.get("COUNTRY").toUpperCase(Locale.US);
		Map<String, Integer> count = new LinkedHashMap<>();
		JsonObject c = country(code);
		if (c != null && c.has("topics")) {
			for (JsonElement t : c.getAsJsonArray("topics")) {
				count.put(t.getAsString(), 0);
			}
		}
		for (Map<String, String> m : comments) {
			if (m.get("code").equals(code) && m.get("channel").equals("radio_general")) {
				count.merge(m.get("article"), 1, Integer::sum);
			}
		}
		for (Map.Entry<String, Integer> e : topicCounts.entrySet()) {
			if (e.getKey().startsWith(code + "\n")) {
				count.merge(e.getKey().substring(code.length() + 1), e.getValue(), Integer::sum);
			}
		}
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(count.entrySet());
		sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
		List<Map<String, String>> list = new ArrayList<>();
		for (Map.Entry<String, Integer> e : sorted) {
			Map<String, String> t = new LinkedHashMap<>();
			t.put("name", e.getKey());
			t.put("count", "" + e.getValue());
			list.add(t);
		}
		return ok("TOPICS", list);
	}

	/**
	 * Comments carrying media, newest first: one user's (by key or email) or everybody's, of one
	 * country unless it is empty; OFFSET/LIMIT applied.
	 */
	private Map<String, Object> mediaMessages(String userKeyOrEmail, String country, Server.Request r) {
		Map<String, String> u = findUser(userKeyOrEmail);
		List<Map<String, String>> list = new ArrayList<>();
		if (userKeyOrEmail.isEmpty() || u != null) {
			for (int i = comments.size() - 1; i >= 0; i--) {
				Map<String, String> c = comments.get(i);
				if (c.containsKey("media") && (u == null || c.get("feeduser").equals(u.get("key")))
						&& (country.isEmpty() || c.get("code").equalsIgnoreCase(country))) {
					list.add(withAuthor(c));
				}
			}
		}
		return ok("MESSAGES", page(list, r));
	}

	private Map<String, String> comment(String id) {
		for (Map<String, String> c : comments) {
			if (c.get("commentID").equals(id)) {
				return c;
			}
		}
		return null;
	}

	private Map<String, Object> like(Server.Request r, String field) {
		Map<String, String> c = comment(r.get("MEDIA_ID"));
		if (c == null) {
			return ok("RESP", "FAILED");
		}
		c.put(field, "" + (Integer.parseInt(c.get(field)) + 1));
		Map<String, Object> resp = ok("LIKES", c.get("likes"));
		resp.put("UNLIKES", c.get("unlikes"));
		return resp;
	}

	/** ACTION=abuse keeps a report; ACTION=delete removes the comment when the sender wrote it. The comment is MEDIA's commentID. */
	private Map<String, Object> notifyAbuse(Server.Request r) {
		String id = "";
		try {
			id = Data.str(JsonParser.parseString(r.get("MEDIA")).getAsJsonObject(), "commentID");
		} catch (RuntimeException e) {
			// no media JSON: found below by its author and text
		}
		Map<String, String> c = comment(id);
		if (c == null) {
			for (Map<String, String> x : comments) {
				if (x.get("feeduser").equals(r.get("FEEDUSER")) && x.get("comment").equals(r.get("COMMENT"))
						&& x.get("article").equals(r.get("ARTICLE"))) {
					c = x;
				}
			}
		}
		if (c == null) {
			return ok("RESP", "FAILED");
		}
		if (r.get("ACTION").equals("delete")) {
			Map<String, String> u = findUser(r.get("EMAIL"));
			if (u == null || !u.get("key").equals(c.get("feeduser"))) {
				return ok("RESP", "FAILED");
			}
			comments.remove(c);
			return ok("DELETED", c.get("commentID"));
		}
		Map<String, String> report = new LinkedHashMap<>();
		report.put("commentID", c.get("commentID"));
		report.put("by", r.get("EMAIL"));
		report.put("lang", r.get("LANG"));
		abuseReports.add(report);
		c.put("abuse", "" + (Integer.parseInt(c.getOrDefault("abuse", "0")) + 1));
		return ok("REPORTS", c.get("abuse"));
	}

	// ---- stream metadata ----

	/** JSON text of station url to title: titles the listeners sent (update_metadata), else what the stream plays now. */
	private String metaText(String code) {
		Map<String, String> titles = new LinkedHashMap<>();
		for (Map<String, String> s : stations(code, "radios", false)) {
			String url = s.get("url");
			String title = meta.containsKey(url) ? meta.get(url) : Content.nowPlaying(data, url);
			if (title != null) {
				titles.put(url, title);
			}
		}
		for (Map.Entry<String, String> e : meta.entrySet()) {
			if (code.equalsIgnoreCase(metaCode.get(e.getKey()))) {
				titles.putIfAbsent(e.getKey(), e.getValue());
			}
		}
		return Data.GSON.toJson(titles);
	}

	private Map<String, Object> updateMetadata(Server.Request r) {
		String url = r.get("URL");
		String title = r.get("STREAMTITLE");
		if (url.isEmpty() || title.isEmpty()) {
			return ok("RESP", "FAILED");
		}
		meta.put(url, title);
		metaCode.put(url, r.get("CODE"));
		return ok("META", metaText(r.get("CODE")));
	}

	private static Map<String, Object> ok(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("RESP", "OK");
		m.put(key, value);
		return m;
	}
}
