/*
 * Client-side gateway between the app's screens and its feed server. Each public method fills a
 * HashMap of request parameters and hands it to a FeedAgent, then either returns the parsed reply
 * directly or runs the call in a background AsyncTask or AsyncTaskLoader and reports through a
 * listener. Settings supplies request values such as the registration id, nickname, hits and
 * cached JSON, and it also stores the profile fields, channels, categories and badges taken from
 * replies. Country and local-feed lists are cached in Settings and refetched only when
 * Utils.shouldUpdateChannel finds the stored date stale. Static maps hold stream metadata and
 * topic replies shared by every instance, and the nested adapters turn the parsed country and
 * radio lists into ListView rows.
 */
package com.sellenor.afriquelive.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnProfileUpdateListener;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListener;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.MostViewData;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.net.FeedAgent;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.JsonHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedManager {
    private static final String TAG = FeedManager.class.getName();
    /**
     * Stream metadata keyed by the hash passed to getMetaStreamTitle. It is static, so every
     * FeedManager instance reads and merges into the same map. All reads and writes in this class
     * go through the synchronized MetaDB view of it, never through mMetaMap directly.
     */
    static Map<String, String> mMetaMap = new HashMap<String, String>();
    static Map<String, String> MetaDB = Collections.synchronizedMap(mMetaMap);

    /**
     * Static cache of successful pull_topics replies keyed by country code. pullTopics serves a
     * cached entry without a network call, and nothing in this class removes entries, so a code's
     * topics are fetched at most once per process once they succeed.
     */
    static Map<String, Map> mTopicDB = new HashMap<String, Map>();

    /**
     * Result of the last getFeedChannelsByCode, getProviderMediaLocal or getCountryMedia call.
     * Those methods return this field, so when their fetch yields nothing they hand back whatever
     * an earlier call left here, which is null on a new instance.
     */
    private HashMap<String, Object> mCountryMedia;
    /**
     * Rebuilt by getCountries and checked by loadCountries to decide whether to install the
     * country adapter. Most fetch methods reset it to null or to an empty list as a side effect.
     */
    private ArrayList<HashMap<String, String>> mCountries;
    /**
     * Values sent as the "provider" parameter. mProvider goes with account, comment, metadata and
     * media requests, and mMediaProvider with the local-feed and country-media lists. Both are set
     * in the constructor from Utils.getRealSHA1 of two concatenated string resources that differ
     * only in the second resource.
     */
    private String mProvider, mMediaProvider;
    private FeedAgent mFeedAgent;
    private Settings mSettings;
    private Context mContext;
    /**
     * Created on the constructing thread, so it posts to that thread's Looper. Background tasks
     * use it to show toasts, and Handler() needs a Looper on that thread, such as the main thread,
     * when the object is built.
     */
    private Handler mHandler = new Handler();
    Gson mGson = new Gson();

    /**
     * Listener of the most recent getMetaData call, kept statically so that postStreamMeta, which
     * takes no listener, can notify it or re-query with it.
     */
    static MetaDataListener mLastMetalistener;

    /**
     * With a null ctx every field except the handler and the Gson instance stays null. Of the
     * methods here, only getCountryMedia checks mSettings for null.
     */
    public FeedManager(Context ctx) {
        if (ctx != null) {
            mProvider = Utils.getRealSHA1(ctx.getString(R.string.provider) + ctx.getString(R.string.rcat));
            mMediaProvider = Utils.getRealSHA1(ctx.getString(R.string.provider) + ctx.getString(R.string.medprov));

            mFeedAgent = new FeedAgent(ctx);

            mSettings = Settings.getInstance(ctx);
            mContext = ctx;
        }

    }

    /**
     * Registers the device for a country code and copies the returned profile into Settings,
     * blocking on FeedAgent.getToken on the calling thread. It returns without a request when a
     * non-empty token is already stored and the last requested code equals this one. The code is
     * saved before the request, so a repeated code is skipped only once a token exists; after a
     * failed call, the same code is still retried.
     */
    public void get_token(final String code, final String email, OnProfileUpdateListener listener) {
        HashMap<String, String> client_req = new HashMap<String, String>();

        String codeLast = mSettings.getLastRequestCode();
        String reg_token = mSettings.getRegToken();
        if (reg_token != null && !reg_token.equals("") && codeLast != null && codeLast.equals(code)) {
            return;
        }

        mSettings.saveLastRequestCode(code);

        final String nickname = mSettings.getUserNickname();
        if (nickname != null && !nickname.equals("")) {
            client_req.put("name", nickname);
        }

        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("channel", "radio");
        client_req.put("action", "get_token");

        client_req.put("email", email);
        // gen_email=1 is added only when Utils.getEmailAdress finds no address on the device; the
        // caller's email is sent either way.
        String raw_email = Utils.getEmailAdress(mContext);
        if (raw_email == null) {
            client_req.put("gen_email", "1");
        }

        client_req.put("reg_id", mSettings.getRegID());
        LinkedTreeMap ret = mFeedAgent.getToken(client_req);

        // A null reply leaves Settings untouched and the listener uncalled. onGetToken is only
        // called with true, and only after every field below has been copied.
        if (ret != null) {
            // Only a reply carrying TOKEN adds the code to the selected-country list, so that list
            // grows only with successful registrations.
            if (ret.containsKey("TOKEN")) {
                String token = (String) ret.get("TOKEN");
                mSettings.setRegToken(token);

                mSettings.addSelectedCountryList(code);
            }

            if (ret.containsKey("NICKNAME")) {
                String nick = (String) ret.get("NICKNAME");
                mSettings.setUserNickname(nick);

            }
            if (ret.containsKey("USER_COUNTRY")) {
                String val = (String) ret.get("USER_COUNTRY");
                mSettings.setUserCountry(val);
            }
            if (ret.containsKey("USER_STATE")) {
                String val = (String) ret.get("USER_STATE");
                mSettings.setUserState(val);
            }
            if (ret.containsKey("USER_CITY")) {
                String val = (String) ret.get("USER_CITY");
                mSettings.setUserCity(val);
            }
            if (ret.containsKey("USER_DESC")) {
                String val = (String) ret.get("USER_DESC");
                mSettings.setUserDesc(val);
            }
            if (ret.containsKey("AVATAR")) {
                String val = (String) ret.get("AVATAR");
                mSettings.setHostAvatar(val);
            }

            // Numeric fields may arrive as a JSON number, which Gson gives as a Number, so 3.0
            // becomes 3 through intValue. They may also arrive as a string, so "3" is parsed by
            // Integer.parseInt. A value that is neither, such as "x", leaves the stored setting
            // unchanged. The three reward fields below repeat this two-step pattern.
            if (ret.containsKey("USER_INVITATIONS")) {
                try {
                    int val = ((Number) ret.get("USER_INVITATIONS")).intValue();
                    mSettings.setUserInvitations(val);
                } catch (Exception ex) {
                    try {
                        int val = Integer.parseInt((String) ret.get("USER_INVITATIONS"));
                        mSettings.setUserInvitations(val);
                    } catch (Exception ex2) {
                    }
                }
            }

            if (ret.containsKey("USER_INVITATION_REWARD")) {
                try {
                    int val = ((Number) ret.get("USER_INVITATION_REWARD")).intValue();
                    mSettings.setUserRewardEnabled(val);
                } catch (Exception ex) {
                    try {
                        int val = Integer.parseInt((String) ret.get("USER_INVITATION_REWARD"));
                        mSettings.setUserRewardEnabled(val);

                    } catch (Exception ex2) {
                    }
                }
            }
            if (ret.containsKey("USER_REWARD_THRESHOLD")) {
                try {
                    int val = ((Number) ret.get("USER_REWARD_THRESHOLD")).intValue();
                    mSettings.setUserRewardThreshold(val);
                } catch (Exception ex) {
                    try {
                        int val = Integer.parseInt((String) ret.get("USER_REWARD_THRESHOLD"));
                        mSettings.setUserRewardThreshold(val);
                    } catch (Exception ex2) {
                    }
                }
            }
            if (ret.containsKey("USER_REWARD")) {
                try {
                    int val = ((Number) ret.get("USER_REWARD")).intValue();
                    mSettings.setUserReward(val);
                } catch (Exception ex) {
                    try {
                        int val = Integer.parseInt((String) ret.get("USER_REWARD"));
                        mSettings.setUserReward(val);
                    } catch (Exception ex2) {
                    }
                }
            }

            if (listener != null)
                listener.onGetToken(true);
        }
    }

    /**
     * Searches users matching find on the find_user endpoint, with FeedAgent.findUsersRequest
     * parsing the reply into a UsersRequest. forceLoad runs loadInBackground on the loader's
     * worker thread and deliverResult on the main thread. There, a null result shows the failure
     * toast and is still passed to the listener.
     */
    public void find_user_new(final String code, final String email, final String nickname, final String find, final OnRemoteOperationListener listener) {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("name", nickname);
        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("find", find);
        client_req.put("channel", "radio");
        client_req.put("action", "get_chat");

        client_req.put("email", email);

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            UsersRequest mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (listener != null) {

                    listener.onFindUsersProfile(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/find_user";
                mResp = mFeedAgent.findUsersRequest(url, client_req);

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Loads a user's public media as a MessagesResponse. The raw JSON from genericRequestJson is
     * mapped with Gson in the background. A null body leaves mResp null, so the toast shows and
     * the listener receives null.
     */
    public void get_public_messages(final String code, final String userkey, final String nickname, final String room, final OnRemoteOperationListener listener) {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("name", nickname);
        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("room", room);
        client_req.put("channel", "radio");
        client_req.put("action", "get_public_profile");

        client_req.put("userkey", userkey);

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            MessagesResponse mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (listener != null) {

                    listener.onCommentsResponse(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/pull_user_public_media";
                String json = mFeedAgent.genericRequestJson(url, client_req);
                if (json != null) {
                    Gson gson = new Gson();
                    mResp = gson.fromJson(json, MessagesResponse.class);
                }

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Pages through public media, with limit and offset sent as decimal strings; limit 20 and
     * offset 40 are sent as "20" and "40". A null userkey is sent as an empty string rather than
     * left out. Parse errors are swallowed, so a malformed body reaches the listener as null after
     * the failure toast.
     */
    public void get_all_public_medias_new(final String code, final String userkey, final String room, final int limit, final int offset,
                                          final OnRemoteOperationListener listener) {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("room", room);
        client_req.put("channel", "radio");
        client_req.put("action", "pull_public_media");

        if (userkey == null) {
            client_req.put("userkey", "");
        } else
            client_req.put("userkey", userkey);

        client_req.put("limit", "" + limit);
        client_req.put("offset", "" + offset);

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            MessagesResponse mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (listener != null) {

                    listener.onCommentsResponse(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/pull_public_media_al";
                String json = mFeedAgent.genericRequestJson(url, client_req);
                try {
                    if (json != null) {
                        Gson gson = new Gson();
                        mResp = gson.fromJson(json, MessagesResponse.class);
                    }
                } catch (Exception ex) {

                }

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Blocks the calling thread until FeedAgent.submitStation returns, then hands back its string
     * unchanged.
     */
    public String submitRadio(String name, String country, String desc, String genre, String url) {

        HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("country", country);
        client_req.put("name", name);
        client_req.put("desc", desc);
        client_req.put("genre", genre);
        client_req.put("url", url);
        client_req.put("action", "ADDSTATION");

        return mFeedAgent.submitStation(client_req);

    }

    /**
     * Builds the country list from the JSON cached in Settings. It refetches when that cache does
     * not parse or when Utils.shouldUpdateChannel reports the last update as stale, and the stored
     * signature is sent with the request. If the server returns null, the cached array is kept and
     * the update date is not advanced, so the next call tries again. Returns null when neither
     * source yields an array.
     */
    public ArrayList<HashMap<String, String>> getCountries() {

        HashMap<String, String> client_req = new HashMap<String, String>();

        final String json_string_countries = mSettings.getCountries();
        final String local_signature = mSettings.getCountriesSignature();
        mCountries = null;
        JSONArray countries = null;
        // A missing or malformed cached string only leaves countries null, which forces the remote
        // fetch below.
        try {
            countries = new JSONObject(json_string_countries).getJSONArray("COUNTRIES");
        } catch (JSONException ex) {

        }
        if (countries == null || Utils.shouldUpdateChannel(mSettings.getLastCountryUpdate())) {

            client_req.put("provider", mProvider);
            client_req.put("sig", local_signature);
            client_req.put("action", "GETCOUNTRIES");

            JSONArray remote_countries = mFeedAgent.getCountries(client_req);

            if (remote_countries != null) {
                countries = remote_countries;
                mSettings.setLastCountryUpdate();
            }
        }

        // The result is kept in mCountries as well as returned, and loadCountries relies on that
        // field being non-null.
        if (countries != null) {
            int len = countries.length();
            mCountries = new ArrayList<HashMap<String, String>>();
            int index = 0;
            for (int i = 0; i < len; i++) {
                try {
                    if (countries.isNull(i))
                        continue;
                    JSONObject aCountry = countries.getJSONObject(i);

                    String code = aCountry.getString("code");
                    String country = aCountry.getString("country");
                    String logo = null;

                    if (aCountry.has("logo"))
                        logo = aCountry.getString("logo");

                    // Skips the code "Default", countries named "null" in any case, and the codes
                    // a1 and a2 in any case. Because code was already checked for null, the
                    // bracketed test reduces to the a1/a2 exclusion.
                    if (code != null && !code.equals("Default") && country != null && !country.equalsIgnoreCase("null")
                            && (code == null || (!code.equalsIgnoreCase("a1") && !code.equalsIgnoreCase("a2")))) {

                        HashMap<String, String> entry = new HashMap<String, String>();

                        entry.put("code", code);

                        // icon_url holds a drawable resource id as a decimal string, found by the
                        // lower-cased code; code "FR" looks up the drawable named "fr".
                        // getIdentifier gives 0 when no such drawable exists, and CountryAdapter
                        // later turns this string back into an id with Integer.parseInt.
                        entry.put("icon_url", "" + mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/"
                                + code.toLowerCase(), null, null));

                        entry.put("country", aCountry.getString("country"));
                        try {
                            if (mCountries != null) {
                                mCountries.add(index, entry);
                            }
                            index++;
                        } catch (Exception ex) {
                        }
                    }
                } catch (JSONException ex) {
                    // A malformed entry ends the whole loop, so the countries before it are
                    // returned and those after it are dropped. A null slot is only skipped.
                    break;
                }
            }
        }

        return mCountries;
    }

    /**
     * Returns one country's local feed channels as a map with "channels" (the feed rows) and
     * "groups" (the category names). It uses the Settings copy while that copy is fresh and asks
     * the server otherwise. While parsing, it also stores badges, online categories and default
     * channels in Settings. offset and limit are sent as the OFFSET and LIMIT strings.
     */
    public HashMap<String, Object> getFeedChannelsByCode(String country_code, int offset, int limit) {
        if (country_code == null)
            return null;

        ArrayList<HashMap<String, String>> myFeeds = null;
        ArrayList<String> onlineCategory = new ArrayList<String>();
        List<String> cat_blacklist = Settings.getFeedCatBlackList();
        Map<String, Integer> CatCounter = new HashMap<String, Integer>();
        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;
        JSONObject countries_media = null;
        JSONObject countries_media_local = null;

        client_req.put("provider", mMediaProvider);
        client_req.put("sig", "99488308277");

        client_req.put("OFFSET", "" + offset);
        client_req.put("LIMIT", "" + limit);

        client_req.put("country", country_code);
        // Code A1 is sent to the server as a00, while the cache key, the update date and every
        // entry below still use A1.
        if (country_code.equals("A1"))
            client_req.put("country", "a00");
        client_req.put("action", "GETLOCAL");

        client_req.put("reg_id", mSettings.getRegID());

        try {
            countries_media_local = mSettings.getLocalFeedJson(country_code);
        } catch (JSONException ex) {
        }

        // The cached JSON is used only if it exists and is not stale; otherwise countries_media
        // stays null and the server is asked.
        if (countries_media_local != null && !Utils.shouldUpdateChannel(mSettings.getLastLocalFeedUpdateDate(country_code))) {
            countries_media = countries_media_local;
        }

        if (countries_media == null) {
            countries_media = mFeedAgent.getLocalFeeds(client_req);
            // Only a successful fetch stamps the update date. If the fetch fails, the method skips
            // all parsing and returns the previous mCountryMedia.
            if (countries_media != null) {
                mSettings.setLastLocalFeedUpdate(country_code);
            }
        }

        if (countries_media != null) {
            // Saves whichever copy was used, so a cached copy is written back unchanged.
            mSettings.saveLocalFeeds(country_code, countries_media.toString());
            mCountries = new ArrayList<HashMap<String, String>>();

            try {

                JSONObject list = countries_media.getJSONObject("FEEDS");
                JSONArray category = countries_media.optJSONArray("GROUPS");

                try {
                    // Badges are stored only when both BADGES and COLORS are non-empty. Each badge
                    // takes its colour from COLORS when the key is listed there, else the colour
                    // Settings already holds for that category. Any exception in this block, such
                    // as a badge value that is not a string, is swallowed so feed parsing
                    // continues.
                    Map<String, Object> colors = JsonHelper.getMap(countries_media, "COLORS");
                    Map<String, Object> badges = JsonHelper.getMap(countries_media, "BADGES");
                    if ((badges == null || badges.isEmpty()) || (colors == null || colors.isEmpty())) {
                    } else {
                        Iterator it = badges.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, Object> element = (Map.Entry<String, Object>) it.next();
                            String key = element.getKey();
                            String val = (String) element.getValue();

                            String col = mSettings.getCatColor(key);
                            if (colors.containsKey(key))
                                col = (String) colors.get(key);

                            mSettings.setBadge(key, val, col);
                        }
                    }
                } catch (Exception ex) {

                }

                // GROUPS seeds onlineCategory in server order and replaces the stored online
                // categories. Categories found only on feeds are appended after them below.
                if (category != null && category.length() > 0) {
                    for (int i = 0; i < category.length(); i++) {
                        String c = category.getString(i);
                        onlineCategory.add(c);
                    }

                    mSettings.saveOnlineCategories(category.toString());
                }

                // FEEDS must be a JSON object, or the JSONException skips all feed parsing. Its
                // LOCAL array is optional, and when it is absent myFeeds stays null.
                JSONArray feeds = list.optJSONArray("LOCAL");
                if (feeds != null) {
                    myFeeds = new ArrayList<HashMap<String, String>>();
                    int len = feeds.length();
                    int index = 0;

                    for (int i = 0; i < len; i++) {
                        boolean in_black_list = false;
                        if (feeds.isNull(i))
                            continue;

                        JSONObject aFeed = feeds.getJSONObject(i);

                        HashMap<String, String> entry = new HashMap<String, String>();
                        entry.put("code", country_code);
                        String rem_cat = aFeed.getString("category");
                        // The blacklist is matched on the lower-cased raw category before synonyms
                        // are applied, so a blacklisted raw name is dropped even if its synonym is
                        // allowed.
                        if (cat_blacklist != null && cat_blacklist.contains(rem_cat.toLowerCase())) {
                            in_black_list = true;
                        }

                        if (!in_black_list) {
                            // The category is normalised in two steps: a synonym lookup on the
                            // lower-cased name, then Utils.capitalizeFirst. The normalised name is
                            // used for grouping and for the stored channel category.
                            if (Config.CATEGORY_SYNONIMES.containsKey(rem_cat.toLowerCase())) {
                                rem_cat = Config.CATEGORY_SYNONIMES.get(rem_cat.toLowerCase());
                            }

                            rem_cat = Utils.capitalizeFirst(rem_cat);

                            if (!onlineCategory.contains(rem_cat)) {
                                onlineCategory.add(rem_cat);
                                mSettings.addToOnlineCategories(rem_cat);
                            }

                            entry.put("category", rem_cat);

                            entry.put("description", aFeed.getString("desc"));
                            entry.put("name", aFeed.getString("name"));
                            entry.put("country", country_code);

                            entry.put("url", aFeed.getString("feedUrl"));
                            entry.put("logo", aFeed.getString("logo"));
                            entry.put("hash", aFeed.getString("feedhash"));
                            entry.put("website", aFeed.getString("website"));
                            // Except for seek, which defaults to 0, every field read here is
                            // required, including metakey. A missing one throws JSONException,
                            // which ends the whole feed loop while keeping the feeds already
                            // added.
                            entry.put("default", "" + aFeed.getInt("default"));
                            entry.put("position", "" + aFeed.getInt("position"));

                            final String name = aFeed.getString("name");
                            final String logo = aFeed.getString("logo");
                            final String desc = aFeed.getString("desc");
                            final String cat = aFeed.getString("category");
                            final String website = aFeed.getString("website");
                            final int default_stream = aFeed.getInt("default");
                            final int pos = aFeed.getInt("position");
                            final int metakey = aFeed.getInt("metakey");
                            final int seek = aFeed.has("seek") ? aFeed.getInt("seek") : 0;
                            entry.put("seek", "" + seek);

                            final String code = country_code;
                            final String url = aFeed.getString("feedUrl");
                            final String hash = aFeed.getString("feedhash");

                            // At most 6 default streams are kept per category
                            if (default_stream == 1) {
                                // The counter is keyed by the raw category string, not the
                                // normalised rem_cat. For example, the seventh default feed of one
                                // category brings the count to 7 and is skipped by continue, so it
                                // neither enters myFeeds nor is pushed to Settings. Non-default
                                // feeds are not limited.
                                if (!CatCounter.containsKey(cat)) {
                                    CatCounter.put(cat, 1);
                                } else {
                                    CatCounter.put(cat, CatCounter.get(cat) + 1);
                                }

                                if (CatCounter.get(cat) > 6) {
                                    continue;
                                }
                            }
                            // index always equals the list size here, so add(index, entry)
                            // appends.
                            myFeeds.add(index, entry);

                            // Default feeds are also saved as channels in Settings, under the
                            // lower-cased normalised category, with their position, metakey and
                            // seek.
                            if (default_stream == 1 && !in_black_list) {

                                mSettings.pushChannel(code, rem_cat.toLowerCase(), name, desc, url, hash, pos, metakey, seek, logo,
                                        website, true);
                            }
                            index++;
                        }

                    }
                }

                if (myFeeds != null && !myFeeds.isEmpty()) {

                    mCountryMedia = new HashMap<String, Object>();
                    mCountryMedia.put("feeds", myFeeds);
                    mCountryMedia.put("channels", onlineCategory);
                }

            } catch (JSONException ex) {

            }

            // Once any JSON was available, the returned map carries "channels" and "groups", even
            // when myFeeds is null because LOCAL was absent or parsing stopped early.
            mCountryMedia = new HashMap<String, Object>();
            mCountryMedia.put("channels", myFeeds);
            mCountryMedia.put("groups", onlineCategory);
        }

        return mCountryMedia;
    }

    /**
     * Synchronous report that an article was read. category must be non-null because it is
     * lower-cased before sending. Returns the JSON from FeedAgent.notifyReading, or null for a
     * null code, in which case no request is made.
     */
    public JSONObject notifyReading(String code, String category, String title, String url, String desc, String media, String pubdate,
                                    String maintitle) {
        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("code", code);

        client_req.put("title", title);
        client_req.put("url", url);
        client_req.put("desc", desc);
        client_req.put("media", media);
        client_req.put("pubdate", pubdate);
        client_req.put("maintitle", maintitle);
        client_req.put("category", category.toLowerCase());

        client_req.put("action", "NOTIFYREADING");
        client_req.put("reg_id", mSettings.getRegID());
        return mFeedAgent.notifyReading(client_req);
    }

    /**
     * Sends nothing and returns null when code or topic is null or empty.
     */
    public JSONObject notifyTopic(String code, String topic) {
        if (code == null || code.equals("") || topic == null || topic.equals(""))
            return null;

        HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("code", code);

        client_req.put("topic", topic);

        client_req.put("action", "NOTIFYTOPIC");
        client_req.put("reg_id", mSettings.getRegID());
        return mFeedAgent.notifyTopic(client_req);
    }

    /**
     * Fetches radios and TVs for a code and returns them under "radios" and "tvs". The stored hits
     * JSON is sent only when it is not the empty object "{}". getJSONArray throws on a missing key
     * and the shared catch then stops parsing, so a reply without RADIOS leaves both lists null. A
     * reply without TV keeps the radios and leaves tvs null.
     */
    public HashMap<String, Object> getProviderMediaLocal(String code) {
        if (code == null)
            return null;

        ArrayList<HashMap<String, String>> myRadios = null;
        ArrayList<HashMap<String, String>> myTvs = null;

        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;
        client_req.put("CODE", code);
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");
        client_req.put("provider", mMediaProvider);

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        JSONObject remote_countries_media = mFeedAgent.getCountryMedia(client_req);

        if (remote_countries_media != null) {
            mCountries = new ArrayList<HashMap<String, String>>();

            try {
                JSONArray radios = remote_countries_media.getJSONArray("RADIOS");

                if (radios != null) {
                    myRadios = new ArrayList<HashMap<String, String>>();
                    int len = radios.length();
                    int index = 0;
                    for (int i = 0; i < len; i++) {
                        if (radios.isNull(i))
                            continue;
                        JSONObject aRadio = radios.getJSONObject(i);
                        HashMap<String, String> entry = new HashMap<String, String>();

                        // Every one of these ten fields is required. One missing field in one
                        // entry aborts that list and any list after it.
                        entry.put("hits", aRadio.getString("hits"));
                        entry.put("shoucastID", aRadio.getString("shoucastID"));
                        entry.put("url", aRadio.getString("url"));
                        entry.put("genre", aRadio.getString("genre"));
                        entry.put("country", aRadio.getString("country"));
                        entry.put("description", aRadio.getString("description"));
                        entry.put("br", aRadio.getString("br"));
                        entry.put("mt", aRadio.getString("mt"));
                        entry.put("name", aRadio.getString("name"));
                        entry.put("image", aRadio.getString("image"));

                        myRadios.add(index, entry);
                        index++;
                    }
                }

                JSONArray tvs = remote_countries_media.getJSONArray("TV");

                if (tvs != null) {
                    myTvs = new ArrayList<HashMap<String, String>>();

                    int len = tvs.length();
                    int index = 0;

                    for (int i = 0; i < len; i++) {
                        if (tvs.isNull(i))
                            continue;
                        JSONObject aTV = tvs.getJSONObject(i);
                        HashMap<String, String> entry = new HashMap<String, String>();

                        entry.put("hits", aTV.getString("hits"));
                        entry.put("shoucastID", aTV.getString("shoucastID"));
                        entry.put("url", aTV.getString("url"));
                        entry.put("genre", aTV.getString("genre"));
                        entry.put("country", aTV.getString("country"));
                        entry.put("description", aTV.getString("description"));
                        entry.put("br", aTV.getString("br"));
                        entry.put("mt", aTV.getString("mt"));
                        entry.put("name", aTV.getString("name"));
                        entry.put("image", aTV.getString("image"));

                        myTvs.add(index, entry);
                        index++;
                    }
                }

            } catch (JSONException ex) {

            }

            mCountryMedia = new HashMap<String, Object>();
            mCountryMedia.put("radios", myRadios);
            mCountryMedia.put("tvs", myTvs);

        }

        return mCountryMedia;
    }

    // Return Media Data from Server
    public Media getProviderMediaData(String code, int limit, int offset) {
        // Returns null without a request for a null code. The reply is parsed by
        // FeedAgent.getProviderMediaV2, while getProviderMedia sends the same action but uses
        // FeedAgent.getProviderMedia.
        if (code == null)
            return null;

        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;

        client_req.put("PROVIDER", mProvider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);

        // LIMIT and OFFSET are sent only when positive, so 0 leaves the choice to the server. For
        // example, limit 0 and offset 30 send only OFFSET=30.
        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");

        client_req.put("ACTION", "GET_PROVIDER_MEDIA");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMediaV2(client_req);
    }

    /**
     * Same request shape as getProviderMediaData but with action GET_MEDIA_V2. Both pass the reply
     * to FeedAgent.getProviderMediaV2.
     */
    public Media getProviderMediaTV(String code, int limit, int offset) {
        if (code == null)
            return null;

        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;

        client_req.put("PROVIDER", mProvider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);

        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");
        client_req.put("ACTION", "GET_MEDIA_V2");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMediaV2(client_req);
    }

    /**
     * Uses the parameters of getProviderMediaData: PROVIDER, CODE and COUNTRY all set, LIMIT and
     * OFFSET only when positive, and HITS unless it is "{}". The reply is parsed by
     * FeedAgent.getProviderMedia.
     */
    public Media getProviderMedia(String code, int limit, int offset) {
        if (code == null)
            return null;

        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;

        client_req.put("PROVIDER", mProvider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);

        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMedia(client_req);
    }

    /**
     * Sends the caller's provider instead of mProvider; otherwise identical to the three-argument
     * getProviderMedia.
     */
    public Media getProviderMedia(String provider, String code, int limit, int offset) {
        if (code == null)
            return null;

        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;

        client_req.put("PROVIDER", provider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);

        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMedia(client_req);
    }

    /**
     * Adds RECENT, set to the same code, to the getProviderMedia request.
     */
    public Media getRecentProviderMedia(String code, int limit, int offset) {
        if (code == null)
            return null;

        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;

        client_req.put("PROVIDER", mProvider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);
        client_req.put("RECENT", code);

        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMedia(client_req);
    }

    /**
     * Always asks the server, with the stored signature sent as sig, and builds "radios", "feeds"
     * and "tvs" lists from the reply. Each absent list stays null, except TVs, which fall back to
     * the built-in list. A null reply leaves mCountryMedia as it was and returns it. Unlike
     * getProviderMediaLocal, a missing field here skips only its own entry.
     */
    public HashMap<String, Object> getCountryMedia(String country_code) {
        if (country_code == null || mSettings == null)
            return null;

        ArrayList<HashMap<String, String>> myRadios = null;
        ArrayList<HashMap<String, String>> myFeeds = null;
        ArrayList<HashMap<String, String>> myTVs = null;

        HashMap<String, String> client_req = new HashMap<String, String>();

        final String local_json_square = mSettings.getCountryMedia(country_code);
        final String local_media_signature = mSettings.getCountryMediaSignature(country_code);
        mCountries = null;

        JSONArray tvs = null;
        JSONArray radios = null;
        JSONArray feeds = null;

        client_req.put("provider", mMediaProvider);
        client_req.put("sig", local_media_signature);
        client_req.put("country", country_code);
        client_req.put("action", "GETMEDIA");

        JSONObject countries_media = mFeedAgent.getCountryMedia(client_req);

        if (countries_media != null) {
            mCountries = new ArrayList<HashMap<String, String>>();

            try {
                if (countries_media.has("RADIOS")) {
                    radios = countries_media.getJSONArray("RADIOS");
                }

                if (countries_media.has("FEEDS")) {
                    feeds = countries_media.getJSONArray("FEEDS");

                }
                if (countries_media.has("TVS")) {
                    tvs = countries_media.getJSONArray("TVS");
                }

                // Built-in TV list, used when the server sends none
                String json_tvs = "{"
                        + "    \"TVS\":["
                        + "            {"
                        + "            \"hits\":\"0\",\"shoucastID\":null,\"url\":\"rtmp://cp86438.live.edgefcs.net/live/livestream6_217@41509\",\"genre\":\"g133\",\"country\":\"CM\",\"description\":\"\",\"mt\":\"tv\",\"image\":\"\",\"reliability\":\"96\",\"format\":\"rtmp\",\"br\":\"32\",\"name\":\"Africa-Tv\"}"
                        + ","
                        + "{"
                        + "            \"hits\":\"0\",\"shoucastID\":null,\"url\":\"http://esiptv.tn:7500/live/2014/2014/1035.ts\",\"genre\":\"g133\",\"country\":\"CM\",\"description\":\"\",\"mt\":\"tv\",\"image\":\"\",\"reliability\":\"96\",\"format\":\"rtmp\",\"br\":\"32\",\"name\":\"TVCONTINENTAL\"}"
                        + ","
                        + "{"
                        + "            \"hits\":\"0\",\"shoucastID\":null,\"url\":\"http://esiptv.tn:7500/live/2014/2014/1050.ts\",\"genre\":\"g133\",\"country\":\"CM\",\"description\":\"\",\"mt\":\"tv\",\"image\":\"\",\"reliability\":\"96\",\"format\":\"rtmp\",\"br\":\"32\",\"name\":\"Africa-News\"}"
                        + ","
                        + "{"
                        + "            \"hits\":\"0\",\"shoucastID\":null,\"url\":\"http://live.softiptv.com:9900/live/525/525/4193.ts\",\"genre\":\"g133\",\"country\":\"CM\",\"description\":\"\",\"mt\":\"tv\",\"image\":\"\",\"reliability\":\"96\",\"format\":\"rtmp\",\"br\":\"32\",\"name\":\"AFR-Euronews\"}"
                        + "           ]}";

                // The built-in JSON is parsed on every call, even when the server sent TVS; it is
                // used only when tvs is still null.
                JSONObject tvs_Jo = new JSONObject(json_tvs);

                if (tvs == null && tvs_Jo.has("TVS")) {
                    tvs = tvs_Jo.getJSONArray("TVS");
                }

                if (radios != null) {
                    myRadios = new ArrayList<HashMap<String, String>>();
                    int len = radios.length();
                    int index = 0;
                    for (int i = 0; i < len; i++) {
                        if (radios.isNull(i))
                            continue;
                        // getJSONObject sits outside the per-entry try, so a slot that is not an
                        // object aborts all remaining parsing through the outer catch. A missing
                        // field inside the try only skips that entry.
                        JSONObject aRadio = radios.getJSONObject(i);
                        try {
                            HashMap<String, String> entry = new HashMap<String, String>();

                            entry.put("hits", aRadio.getString("hits"));
                            entry.put("shoucastID", aRadio.getString("shoucastID"));
                            entry.put("url", aRadio.getString("url"));
                            entry.put("genre", aRadio.getString("genre"));
                            entry.put("country", aRadio.getString("country"));
                            entry.put("description", aRadio.getString("description"));
                            entry.put("br", aRadio.getString("br"));
                            entry.put("mt", aRadio.getString("mt"));
                            entry.put("name", aRadio.getString("name"));
                            entry.put("image", aRadio.getString("image"));

                            // position records the index in the server array, not in myRadios, so
                            // skipped slots leave gaps. An array [A, null, B] gives positions "0"
                            // and "2".
                            entry.put("position", i + "");

                            myRadios.add(index, entry);
                            index++;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (tvs != null) {
                    myTVs = new ArrayList<HashMap<String, String>>();
                    int len = tvs.length();
                    int index = 0;
                    for (int i = 0; i < len; i++) {
                        if (tvs.isNull(i))
                            continue;
                        JSONObject aTV = tvs.getJSONObject(i);
                        try {
                            HashMap<String, String> entry = new HashMap<String, String>();

                            entry.put("hits", aTV.getString("hits"));
                            entry.put("shoucastID", aTV.getString("shoucastID"));
                            entry.put("url", aTV.getString("url"));
                            entry.put("genre", aTV.getString("genre"));
                            entry.put("country", aTV.getString("country"));
                            entry.put("description", aTV.getString("description"));
                            entry.put("br", aTV.getString("br"));
                            entry.put("mt", aTV.getString("mt"));
                            entry.put("name", aTV.getString("name"));
                            entry.put("image", aTV.getString("image"));
                            entry.put("position", i + "");
                            myTVs.add(index, entry);
                            index++;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (feeds != null) {
                    myFeeds = new ArrayList<HashMap<String, String>>();
                    int len = feeds.length();
                    int index = 0;
                    for (int i = 0; i < len; i++) {
                        if (feeds.isNull(i))
                            continue;
                        JSONObject aFeed = feeds.getJSONObject(i);
                        try {
                            HashMap<String, String> entry = new HashMap<String, String>();

                            aFeed.getString("name");

                            entry.put("name", aFeed.getString("name"));
                            entry.put("country", aFeed.getString("country"));
                            entry.put("feedUrl", aFeed.getString("feedUrl"));
                            entry.put("feedhash", aFeed.getString("feedhash"));
                            entry.put("category", aFeed.getString("category"));
                            // seek defaults to "0" and is overwritten only when the feed carries
                            // it. Feed rows keep the server names feedUrl and feedhash as keys,
                            // unlike the url and hash keys built by getFeedChannelsByCode.
                            entry.put("seek", "0");
                            if (aFeed.has("seek"))
                                entry.put("seek", aFeed.getString("seek"));
                            entry.put("position", i + "");
                            myFeeds.add(index, entry);
                            index++;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (JSONException ex) {

            }
            // The map is rebuilt whenever a reply arrived, even if parsing stopped early, so
            // partly filled or null lists can be returned.
            mCountryMedia = new HashMap<String, Object>();
            mCountryMedia.put("radios", myRadios);
            mCountryMedia.put("feeds", myFeeds);
            mCountryMedia.put("tvs", myTVs);

        }

        return mCountryMedia;
    }

    /**
     * Reads the shared metadata cache filled by getMetaData and postStreamMeta. Returns null for a
     * hash not yet received.
     */
    public String getMetaStreamTitle(String hash) {
        return MetaDB.get(hash);
    }

    /**
     * Fetches metadata for code on the thread-pool executor. A non-empty result is merged into
     * MetaDB before the listener is called on the main thread, and the listener also receives null
     * when the reply lacks META. Storing listener in mLastMetalistener lets later postStreamMeta
     * calls report to it.
     */
    public void getMetaData(final String code, final MetaDataListener listener) {
        if (code == null)
            return;

        mLastMetalistener = listener;
        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);

        client_req.put("email", mSettings.getUserEmail());
        client_req.put("code", code);

        AsyncTask<String, String, String> meta_reader = new AsyncTask<String, String, String>() {

            Map<String, Object> mResp;
            Map<String, String> meta;

            @Override
            protected String doInBackground(String... params) {
                String server = "https://feeds.example";
                String url = server + "/feedcomments/get_metadata";
                mResp = mFeedAgent.genericRequest(url, client_req);
                if (mResp != null && mResp.containsKey("META")) {
                    // META arrives as a JSON string inside the reply, so it is decoded a second
                    // time, into a map.
                    String json_meta = (String) mResp.get("META");
                    if (json_meta != null) {

                        Gson gson = new Gson();
                        meta = gson.fromJson(json_meta, HashMap.class);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                // When the context is gone, neither the merge nor the callback happens.
                if (mContext == null || mContext.getApplicationContext() == null) {
                    return;
                }

                if (meta != null && meta.isEmpty() == false) {
                    MetaDB.putAll(meta);
                }
                if (listener != null) {
                    listener.onMetaDataReceived(code, meta);
                }
            }
        };

        // From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
        // thread pool lets this task run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            meta_reader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            meta_reader.execute();
        }
    }

    /**
     * Uploads the current stream title for a station. Nothing is sent when the station name or
     * title is null or empty, or when url is null. The code comes from the last selected code in
     * Settings, not from a parameter.
     */
    public void postStreamMeta(final String station_name, final String url, final String StreamTitle, final String StreamUrl) {
        if (station_name == null || station_name.equals("") || url == null || StreamTitle == null || StreamTitle.equals(""))
            return;

        HashMap<String, String> client_req = new HashMap<String, String>();

        String code = Settings.getInstance(mContext).getLastSelectedCode();
        client_req.put("provider", mProvider);

        client_req.put("email", mSettings.getUserEmail());
        client_req.put("StationName", station_name);
        client_req.put("StreamTitle", StreamTitle);
        client_req.put("StreamUrl", StreamUrl);
        client_req.put("code", code);
        client_req.put("url", url);

        final AsyncTask<String, String, String> meta_updater = new AsyncTask<String, String, String>() {

            Map<String, Object> mResp;

            @Override
            protected String doInBackground(String... params) {
                String server = "https://feeds.example";

                String url = server + "/feedcomments/update_metadata";

                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (mContext == null || mContext.getApplicationContext() == null) {
                    return;
                }

                // A reply with META is merged and sent to mLastMetalistener. A reply without it
                // triggers getMetaData for the same code, which registers mLastMetalistener again.
                // A null reply does neither.
                if (mResp != null) {
                    if (mResp.containsKey("META")) {
                        String json_meta = (String) mResp.get("META");

                        if (json_meta != null) {

                            Gson gson = new Gson();
                            Map<String, String> meta = gson.fromJson(json_meta, HashMap.class);
                            if (meta != null && meta.isEmpty() == false) {
                                MetaDB.putAll(meta);
                            }

                            if (mLastMetalistener != null) {
                                mLastMetalistener.onMetaDataReceived(code, meta);
                            }
                        }
                    } else {
                        getMetaData(code, mLastMetalistener);
                    }
                }

            }
        };

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                meta_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                meta_updater.execute();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Updates the profile (avatar, name, description, location and language) on a background
     * thread. It succeeds only when RESP equals "OK" and PROFILE is a non-empty map. On success,
     * the avatar and nickname are saved and listener.onProfileUpdate(true) is called from the
     * background thread. Any other outcome, including a PROFILE of another type, posts the failure
     * toast through mHandler.
     */
    @SuppressLint("NewApi")
    public void postAvatar(final String code, final String email, final String name, final String avatar, final String desc,
                           final String city, final String state, final String country, final OnProfileUpdateListener listener) {
        HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);

        client_req.put("email", email == null ? "" : email);
        client_req.put("name", name == null ? "" : name);

        client_req.put("avatar", avatar);
        client_req.put("country", code);
        client_req.put("reg_id", mSettings.getRegID());

        client_req.put("user_desc", desc);
        client_req.put("user_city", city);
        client_req.put("user_state", state);
        client_req.put("user_country", country);

        client_req.put("lang", Locale.getDefault().getLanguage());

        AsyncTask<String, String, String> avatar_updater = new AsyncTask<String, String, String>() {

            HashMap<String, Object> mResp;

            @Override
            protected String doInBackground(String... params) {

                mResp = mFeedAgent.postAvatar(client_req, avatar);
                if (mResp != null && !mResp.isEmpty()) {
                    if (mResp.containsKey("RESP")) {
                        String rsp = (String) mResp.get("RESP");
                        if (rsp != null && rsp.equals("OK")) {
                            if (mResp.containsKey("PROFILE")) {
                                try {
                                    Map<String, String> profile = (Map<String, String>) mResp.get("PROFILE");
                                    if (profile != null && !profile.isEmpty()) {

                                        if (profile.containsKey("avatar")) {
                                            // The server's avatar replaces the stored one, and the
                                            // pending last-selected avatar is cleared.
                                            mSettings.setHostAvatar(profile.get("avatar"));
                                            mSettings.setLastSelectedAvatar(null);
                                        }

                                        if (profile.containsKey("name")) {
                                            String host_name = profile.get("name");
                                            // The nickname is saved only if the server echoes back
                                            // the requested name; otherwise the "username taken"
                                            // toast is posted through mHandler, because this code
                                            // runs off the main thread. The profile listener is
                                            // still called in that case.
                                            if (host_name != null && host_name.equals(name)) {
                                                mSettings.setUserNickname(name);
                                                if (PlayerActivity.instance != null) {
                                                    PlayerActivity.instance.sendPrivateMessage(601, null);
                                                }
                                            } else {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Utils.showInfo(mContext, mContext.getString(R.string.username_taken));
                                                    }
                                                });
                                            }
                                        }

                                        if (listener != null)
                                            listener.onProfileUpdate(true);

                                        return null;
                                    }
                                } catch (ClassCastException ex) {
                                }

                            }
                        }

                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                    }
                });

                return null;
            }

        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            avatar_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            avatar_updater.execute();
        }

    }

    /**
     * Loads most-viewed feeds from a different host than the other endpoints. A null code reports
     * through onGetProfile(null), not onGetMostView. In deliverResult, a null reply, a reply
     * containing "FAILED", a missing listener or a Gson failure all end without any callback.
     */
    public void get_most_views_feed(final String code, final OnRemoteOperationListener listener) {
        if (code == null) {
            if (listener != null) {
                listener.onGetProfile(null);
            }
            return;
        }

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("code", code);
        client_req.put("action", "get_most_views");

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            String mResp;

            @Override
            public void deliverResult(Void data) {
                if (mContext == null || listener == null || mResp == null || mResp.contains("FAILED"))
                    return;
                try {
                    MostViewData mostViews = mGson.fromJson(mResp, MostViewData.class);
                    if (mostViews != null)
                        listener.onGetMostView(mostViews);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://new.feeds.example";
                String url_srv = server + "/feeds/get_most_view";
                mResp = mFeedAgent.genericRequestJson(url_srv, client_req);

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Fetches the user's own profile. A null code or email calls onGetProfile(null) at once, with
     * no request. The reply's token, nickname, avatar and location fields are written to Settings
     * inside loadInBackground, before the listener sees the map on the main thread. A null or
     * empty reply shows the failure toast and is still forwarded.
     */
    public void get_profile(final String code, final String email, final OnRemoteOperationListener listener) {
        if (code == null || email == null) {
            if (listener != null) {
                listener.onGetProfile(null);
            }
            return;
        }

        final HashMap<String, String> client_req = new HashMap<String, String>();
        final String nickname = mSettings.getUserNickname();
        if (nickname != null && !nickname.equals("")) {
            client_req.put("name", nickname);
        }

        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("channel", "radio");
        client_req.put("action", "get_profile");

        client_req.put("email", email);
        client_req.put("reg_id", mSettings.getRegID());

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            Map<?, ?> mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null || mResp.isEmpty()) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (mResp != null) {
                    if (mResp.containsKey("RESP")) {
                        if (!mResp.get("RESP").equals("OK")) {

                        }
                    }
                }

                if (listener != null) {
                    listener.onGetProfile(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/get_profile";
                mResp = mFeedAgent.genericRequest(url, client_req);
                if (mResp != null) {
                    if (mResp.containsKey("TOKEN")) {
                        String token = (String) mResp.get("TOKEN");

                        mSettings.setRegToken(token);
                    }

                    if (mResp.containsKey("NICKNAME")) {
                        String nick = (String) mResp.get("NICKNAME");

                        mSettings.setUserNickname(nick);

                    }

                    if (mResp.containsKey("AVATAR")) {
                        String avatar = (String) mResp.get("AVATAR");

                        mSettings.setHostAvatar(avatar);

                    }
                    if (mResp.containsKey("USER_COUNTRY")) {
                        String val = (String) mResp.get("USER_COUNTRY");
                        mSettings.setUserCountry(val);
                    }
                    if (mResp.containsKey("USER_STATE")) {
                        String val = (String) mResp.get("USER_STATE");
                        mSettings.setUserState(val);
                    }
                    if (mResp.containsKey("USER_CITY")) {
                        String val = (String) mResp.get("USER_CITY");
                        mSettings.setUserCity(val);
                    }
                    if (mResp.containsKey("USER_DESC")) {
                        String val = (String) mResp.get("USER_DESC");

                        mSettings.setUserDesc(val);

                    }
                }

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Fetches another user's profile by userkey. Unlike get_profile it stores nothing, and it
     * forwards the raw map, null included, to onGetPublicProfile after the same toast rule.
     */
    public void get_public_profile(final String code, final String userkey, final String nickname, final OnRemoteOperationListener listener) {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("name", nickname);
        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("channel", "radio");
        client_req.put("action", "get_public_profile");

        client_req.put("userkey", userkey);

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            Map<?, ?> mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null || mResp.isEmpty()) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (mResp != null) {
                    if (mResp.containsKey("RESP")) {
                        if (!mResp.get("RESP").equals("OK")) {

                        }
                    }
                }

                if (listener != null) {

                    listener.onGetPublicProfile(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/get_public_profile";
                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * On the loader thread, records the station as last listened in MyStationDao and posts event
     * 704 to FragmentsController before uploading, so the local update happens even if the upload
     * fails. count is always "1", and the empty deliverResult gives the caller no result.
     */
    public void postPlaylist(final String name, final String url) {

        HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);

        client_req.put("email", mSettings.getUserEmail());

        client_req.put("name", name);
        client_req.put("count", "1");
        client_req.put("url", url);

        client_req.put("code", Settings.getInstance(mContext).getLastSelectedCode());

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            Map<?, ?> mResp;

            @Override
            public void deliverResult(Void data) {

            }

            @Override
            public Void loadInBackground() {
                MyStationDao dao = new MyStationDao(mContext);
                dao.setListenLast(name, url);

                if (FragmentsController.getInstance() != null)
                    FragmentsController.getInstance().postEvent(704);

                String server = "https://feeds.example";
                String url_srv = server + "/feedcomments/update_playlist";
                mResp = mFeedAgent.genericRequest(url_srv, client_req);

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Uploads invited contacts as a Gson JSON array plus their count; two addresses give
     * invitations "2" and a two-element array. A null or empty list sends nothing, and no result
     * reaches the caller.
     */
    public void postInvitations(List<String> list) {
        if (list == null || list.isEmpty())
            return;

        String json_list = mGson.toJson(list);

        HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("reg_id", mSettings.getRegID());
        client_req.put("user_key", mSettings.getRegToken());
        client_req.put("email", mSettings.getUserEmail());

        client_req.put("invitations", list.size() + "");

        client_req.put("invitations_list", json_list);
        client_req.put("code", Settings.getInstance(mContext).getLastSelectedCode());

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            Map<?, ?> mResp;

            @Override
            public void deliverResult(Void data) {

            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/update_invitation";
                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Same parameters as get_public_medias, except that userkey is sent under the "email" key and
     * the pull_user_media endpoint is used. The reply, null included, goes to onPullComments after
     * the toast rule.
     */
    public void get_my_medias(final String code, final String userkey, final String nickname, final String room, final OnRemoteOperationListener listener) {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("name", nickname);
        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("room", room);
        client_req.put("channel", "radio");
        client_req.put("action", "get_public_profile");

        client_req.put("email", userkey);

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            Map<String, Object> mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (mResp != null) {
                    if (mResp.containsKey("RESP")) {
                        if (!mResp.get("RESP").equals("OK")) {

                        }
                    }
                }

                if (listener != null) {

                    listener.onPullComments(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/pull_user_media";
                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Sends userkey to the pull_user_public_media endpoint and passes the generic map to
     * onPullComments. get_public_messages calls the same endpoint but decodes a MessagesResponse.
     */
    public void get_public_medias(final String code, final String userkey, final String nickname, final String room, final OnRemoteOperationListener listener) {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("name", nickname);
        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("room", room);
        client_req.put("channel", "radio");
        client_req.put("action", "get_public_profile");

        client_req.put("userkey", userkey);

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            Map<String, Object> mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (mResp != null) {
                    if (mResp.containsKey("RESP")) {
                        if (!mResp.get("RESP").equals("OK")) {

                        }
                    }
                }

                if (listener != null) {

                    listener.onPullComments(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/pull_user_public_media";
                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Blocks the calling thread and returns the map from FeedAgent.genericRequest for a station's
     * comments. The stored nickname is added only when non-empty.
     */
    public Map<?, ?> pullComments(String code, String station_name, String email) {
        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;

        final String nickname = mSettings.getUserNickname();
        if (nickname != null && !nickname.equals("")) {
            client_req.put("name", nickname);
        }

        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("channel", "radio");
        client_req.put("action", "pull");

        client_req.put("article", station_name);
        client_req.put("email", email);
        client_req.put("reg_id", mSettings.getRegID());

        String server = "https://feeds.example";
        String url = server + "/feedcomments/pull";
        Map<?, ?> ret = mFeedAgent.genericRequest(url, client_req);

        return ret;
    }

    /**
     * Loads discussion topics for a country, with the article set to the code followed by
     * "_general". A cached mTopicDB entry for the code is returned without a request. Otherwise a
     * reply whose RESP is "OK" is cached, and any other RESP shows the failure toast and is not
     * cached. The listener receives the map either way, or null after the toast.
     */
    public void pullTopics(final String code, String email, final OnRemoteOperationListener listener) {
        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;

        final String nickname = mSettings.getUserNickname();
        if (nickname != null && !nickname.equals("")) {
            client_req.put("name", nickname);
        }

        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("channel", "radio");
        client_req.put("action", "pull_topics");

        client_req.put("article", code + "_general");
        client_req.put("email", email);
        client_req.put("reg_id", mSettings.getRegID());

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            Map<String, Object> mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (mResp != null) {
                    if (mResp.containsKey("RESP")) {
                        if (!mResp.get("RESP").equals("OK")) {
                            Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                        } else
                            mTopicDB.put(code, mResp);

                    }
                }

                if (listener != null) {

                    listener.onPullTopics(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/pull_topics";
                if (mTopicDB.containsKey(code)) {
                    mResp = mTopicDB.get(code);
                } else {
                    mResp = mFeedAgent.genericRequest(url, client_req);
                }

                return null;
            }
        };

        task.forceLoad();
    }

    /**
     * Pulls the comments of one general topic on the radio_general channel. The request goes
     * through FeedAgent.pullComments, which returns a LinkedTreeMap, and the result is forwarded
     * to onPullComments with the usual toast on null.
     */
    public void pullGeneralComments(final String code, final String topic, final String email, final OnRemoteOperationListener listener) {
        final HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;

        final String nickname = mSettings.getUserNickname();
        if (nickname != null && !nickname.equals("")) {
            client_req.put("name", nickname);
        }

        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("channel", "radio_general");
        client_req.put("action", "pull");

        client_req.put("article", topic);
        client_req.put("email", email);
        client_req.put("reg_id", mSettings.getRegID());

        AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            LinkedTreeMap<?, ?> mResp;

            @Override
            public void deliverResult(Void data) {
                if (mResp == null) {
                    Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                }

                if (mResp != null) {
                    if (mResp.containsKey("RESP")) {
                        if (!mResp.get("RESP").equals("OK")) {

                        }
                    }
                }

                if (listener != null) {

                    listener.onPullComments(mResp);
                }
            }

            @Override
            public Void loadInBackground() {

                String server = "https://feeds.example";
                String url = server + "/feedcomments/pull_user_public_media";
                mResp = mFeedAgent.pullComments(client_req);

                return null;
            }
        };

        task.forceLoad();

    }

    /**
     * Posts a comment to a topic on the radio_general channel; postComment does the same on the
     * radio channel. A null or empty comment is sent as a single space. With media, the media
     * entries are merged into the request, overwriting keys with the same name, and the request is
     * queued on UploadService, whose return value is passed back. Without media, the post blocks
     * the calling thread.
     */
    public HashMap<String, Object> postGeneralComment(String code, String email, String name, String station_name, String comment,
                                                      Map<String, String> media, final PostCommentRequestListener listener) {

        HashMap<String, String> client_req = new HashMap<String, String>();

        comment = comment == null || comment.equals("") ? " " : comment;
        mCountries = null;
        client_req.put("provider", mProvider);
        client_req.put("email", email == null ? "" : email);
        client_req.put("name", name == null ? "" : name);
        client_req.put("country", code);
        client_req.put("channel", "radio_general");

        client_req.put("action", "push");
        client_req.put("comment", comment);
        client_req.put("article", station_name);

        client_req.put("reg_id", mSettings.getRegID());
        HashMap<String, Object> resp = null;
        if (media != null && !media.isEmpty()) {
            client_req.putAll(media);
            resp = UploadService.getUploadService().enqueueComment(client_req);
        } else {
            resp = mFeedAgent.postComment(client_req, null);
        }
        return resp;

    }

    /**
     * Radio-channel twin of postGeneralComment, with the same rules for blank comments and media
     * queuing.
     */
    public HashMap<String, Object> postComment(String code, String email, String name, String station_name, String comment,
                                               Map<String, String> media, final PostCommentRequestListener listener) {
        HashMap<String, String> client_req = new HashMap<String, String>();

        comment = comment == null || comment.equals("") ? " " : comment;
        mCountries = null;
        client_req.put("provider", mProvider);
        client_req.put("email", email == null ? "" : email);
        client_req.put("name", name == null ? "" : name);
        client_req.put("country", code);
        client_req.put("channel", "radio");

        client_req.put("action", "push");
        client_req.put("comment", comment);
        client_req.put("article", station_name);

        client_req.put("reg_id", mSettings.getRegID());
        HashMap<String, Object> resp = null;
        if (media != null && !media.isEmpty()) {
            client_req.putAll(media);
            resp = UploadService.getUploadService().enqueueComment(client_req);
        } else {
            resp = mFeedAgent.postComment(client_req, null);
        }
        return resp;
    }

    /**
     * The reply is kept in mResp but not reported. postLike below differs only in its endpoint and
     * in sending like instead of unlike.
     */
    public void postUnlike(final String media_id, final String article, final String code, final String channel) {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("email", mSettings.getUserEmail());
        client_req.put("media_id", media_id);
        client_req.put("country", code);
        client_req.put("article", article);
        client_req.put("channel", channel);
        client_req.put("unlike", "1");

        AsyncTask<String, String, String> unlike_poster = new AsyncTask<String, String, String>() {

            Map<String, Object> mResp;

            @Override
            protected String doInBackground(String... params) {
                String server = "https://feeds.example";
                String url = server + "/feedcomments/post_unlike";
                mResp = mFeedAgent.genericRequest(url, client_req);
                return null;
            }

        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            unlike_poster.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            unlike_poster.execute();
        }
    }

    public void postLike(final String media_id, final String article, final String code, final String channel) {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("email", mSettings.getUserEmail());
        client_req.put("media_id", media_id);
        client_req.put("country", code);
        client_req.put("article", article);
        client_req.put("channel", channel);
        client_req.put("like", "1");

        AsyncTask<String, String, String> like_poster = new AsyncTask<String, String, String>() {

            Map<String, Object> mResp;

            @Override
            protected String doInBackground(String... params) {
                String server = "https://feeds.example";
                String url = server + "/feedcomments/post_like";
                mResp = mFeedAgent.genericRequest(url, client_req);
                return null;
            }

        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            like_poster.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            like_poster.execute();
        }
    }

    /**
     * Reports a comment or media item. The second put of "channel" replaces "radio" with the
     * caller's channel. A progress dialog is shown before the background call and hidden after it.
     * The listener gets the reply, null included, on the background thread, and the failure toast
     * appears only when no listener was given. The method always returns null, so results come
     * only through the listener.
     */
    public HashMap<String, Object> notifyAbuse(String action, String code, String email, String feeduser, String name, String station_name,
                                               String channel, String comment, String media, final NotifyAbuseRequestListener listener) {
        final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("email", email == null ? "" : email);
        client_req.put("name", name == null ? "" : name);
        client_req.put("country", code);
        client_req.put("feeduser", feeduser);
        client_req.put("channel", "radio");

        client_req.put("action", action);
        client_req.put("channel", channel);
        client_req.put("comment", comment);
        client_req.put("media", media);
        client_req.put("lang", Locale.getDefault().getLanguage());

        client_req.put("article", station_name);

        client_req.put("reg_id", mSettings.getRegID());

        AsyncTask<String, String, String> abuse_notifier = new AsyncTask<String, String, String>() {
            HashMap<String, Object> mResp;

            @Override
            protected void onPreExecute() {
                Utils.showProgessDialog(mContext, mContext.getString(R.string.msg_wait), false);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                Utils.hideProgessDialog();
                super.onPostExecute(result);
            }

            @Override
            protected String doInBackground(String... params) {
                mResp = mFeedAgent.notifyAbuse(client_req);
                if (listener != null)
                    listener.onNotifyAbuse(mResp);
                else {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Utils.showInfo(mContext, mContext.getString(R.string.comment_submission_failed));
                        }
                    });
                }
                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            abuse_notifier.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            abuse_notifier.execute();
        }

        return null;
    }

    /**
     * Binds the given countries to lv through a CountryAdapter that shows each flag and name,
     * leaving out entries whose "country" value is a1 or a2 in any case. The adapter is installed
     * only when mCountries is non-null, as after a getCountries call that found data. Returns
     * mCountries, not the filtered list.
     */
    public ArrayList<HashMap<String, String>> loadCountries(ListView lv, List<HashMap<String, String>> countries) {

        // Each row in the list shows the country flag and name
        String[] from = new String[]{"icon_url", "country"};

        // and we want to display these data in the ImageView and TextView
        // respectively
        int[] to = new int[]{R.id.list_image, R.id.title};

        ArrayList<HashMap<String, String>> countries_new = new ArrayList<HashMap<String, String>>();
        if (countries != null) {
            for (HashMap<String, String> entry : countries) {
                if (entry != null) {
                    String code = entry.get("country");
                    if (code != null && (code.equalsIgnoreCase("a1") || code.equalsIgnoreCase("a2"))) {
                    } else
                        countries_new.add(entry);
                }

            }
        }

        if (mCountries != null) {

            SimpleAdapter adapter = new CountryAdapter(mContext, countries_new, R.layout.country_list_row_item, from, to);

            lv.setAdapter(adapter);
        }

        return mCountries;
    }

    /**
     * Calls made off the main thread are ignored, since notifyDataSetChanged has to run on the UI
     * thread.
     */
    public void refreshRadioList() {
        if (adapter != null && Looper.myLooper() == Looper.getMainLooper()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Most recent radio adapter built by loadRadios. refreshRadioList, showChatNotification and
     * notifyStationChange act on it.
     */
    RadiosSpecialAdapter adapter = null;

    /**
     * Replaces the adapter each time radios is non-null, and returns it even when lv is null so
     * the caller can attach it. With null radios, the previous adapter is returned unchanged.
     */
    public BaseAdapter loadRadios(ListView lv, List<HashMap<String, String>> radios, AdRequest adRequest) {
        if (radios != null) {

            synchronized (this) {
                adapter = new RadiosSpecialAdapter(mContext, radios, adRequest);
                if (lv == null)
                    return adapter;
                lv.setAdapter(adapter);
                lv.invalidate();
            }

        }

        return adapter;
    }

    /**
     * Returns the input list. The playlist adapter is local and not stored in the adapter field,
     * so the refresh methods do not reach it.
     */
    public List<HashMap<String, String>> loadRadiosPlaylist(ListView lv, List<HashMap<String, String>> radios) {

        if (radios != null) {

            RadiosPlaylistSpecialAdapter adapter = new RadiosPlaylistSpecialAdapter(mContext, radios);

            lv.setAdapter(adapter);
        }

        return radios;
    }

    /**
     * The refresh that follows redraws every row, and getView recomputes each row's alarm icon
     * from Settings.inRoomWithMessage.
     */
    public void showChatNotification(String station) {
        if (adapter != null)
            adapter.setGCMStation(station);
        notifyStationChange();
    }

    public void notifyStationChange() {
        if (adapter != null && Looper.myLooper() == Looper.getMainLooper()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row view cache shared by the three adapters. Each adapter fills only the fields its layout
     * has, so alarm, radioView and nativeAdsContainer stay null in country and playlist rows.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView image, alarm;
        public LinearLayout radioView;

        // for ads
        public LinearLayout nativeAdsContainer;

    }

    /**
     * Binds country rows from its own reference to the list passed in. That list must be an
     * ArrayList of string maps because of the cast in the constructor.
     */
    public class CountryAdapter extends SimpleAdapter {
        private LayoutInflater inflater = null;
        Context ctxt;
        ArrayList<HashMap<String, String>> mCountries;

        public ImageLoader imageLoader;

        public CountryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            ctxt = context;
            mCountries = (ArrayList<HashMap<String, String>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            imageLoader = new ImageLoader(context.getApplicationContext());
            imageLoader.setMax_width(48.0f);
            imageLoader.setMax_height(48.0f);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, String> entry = mCountries.get(position);
            View vi = convertView;
            ViewHolder holder;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.country_list_row_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) vi.findViewById(R.id.title); // title
                holder.image = (ImageView) vi.findViewById(R.id.list_image);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            holder.title.setText(entry.get("country"));
            String logo = entry.get("icon_url");
            // Setting all values in listview
            holder.image.setImageDrawable(null);

            // icon_url is either a web address, loaded by the ImageLoader with the view tagged by
            // its hash, or the resource id string written by getCountries. A value that does not
            // parse as a number is tried as a URI instead.
            if (logo != null && logo.contains("http")) {
                holder.image.setTag(Utils.getSHA1(logo));
                imageLoader.DisplayImage(logo, null, holder.image);
            } else {

                try {
                    holder.image.setImageResource(Integer.parseInt(logo));
                } catch (NumberFormatException ex) {
                    holder.image.setImageURI(Uri.parse(logo));
                }
            }

            return vi;
        }
    }

    public interface PostCommentRequestListener {

    }

    /**
     * Called from the background thread of notifyAbuse, not the main thread, with the reply or
     * null.
     */
    public interface NotifyAbuseRequestListener {
        public void onNotifyAbuse(Map<String, Object> response);
    }

    /**
     * Playlist rows, with each image taken from the radio icon path joined to the entry's image or
     * image_url name. ctxt must be an Activity, because it is cast for ImageLoader.DisplayImage.
     */
    public class RadiosPlaylistSpecialAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        Context ctxt;
        private List<HashMap<String, String>> mItems;

        public ImageLoader imageLoader;

        public RadiosPlaylistSpecialAdapter(Context context, List<HashMap<String, String>> items) {

            ctxt = context;
            mItems = items;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            imageLoader = new ImageLoader(context.getApplicationContext(), R.drawable.ic_station);
            imageLoader.setMax_width(120.0f);
            imageLoader.setMax_height(120.0f);
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            ViewHolder holder;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.radio_list_playlist_row_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) vi.findViewById(R.id.title); // title
                holder.image = (ImageView) vi.findViewById(R.id.list_image);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            HashMap<String, String> entry = mItems.get(position);

            holder.title.setText(entry.get("name"));
            String logo = null;

            logo = entry.get("image");

            if (logo == null)
                logo = entry.get("image_url");

            final String filename = "http://feeds.example/img/radio_icon/" + logo;
            holder.image.post(new Runnable() {
                @Override
                public void run() {
                    holder.image.setImageResource(R.drawable.ic_station);
                }
            });

            // An empty or missing name clears the image; otherwise the full URL is set as the view
            // tag before loading.
            if (logo == null || logo.equals("")) {
                holder.image.setImageResource(android.R.color.transparent);
            } else {
                holder.image.setTag(filename);
                imageLoader.DisplayImage(filename, (Activity) ctxt, holder.image);
            }

            return vi;
        }
    }

    /**
     * Radio list with ad rows mixed in: an entry holding a "ViewType" key is an ad slot, and any
     * other entry is a station. The context is held weakly. A null context leaves mCtxt null, and
     * getView then returns convertView for every row.
     */
    public class RadiosSpecialAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        WeakReference<Context> mCtxt;
        /**
         * Ad views cached by list position, so a slot scrolled back into view reuses its loaded ad
         * instead of requesting a new one.
         */
        private Map<Integer, NativeExpressAdView> mAdsList = new HashMap<Integer, NativeExpressAdView>();
        private List<HashMap<String, String>> mItems;

        public ImageLoader imageLoader;

        public RadiosSpecialAdapter(Context context, List<HashMap<String, String>> items, AdRequest adRequest) {
            if (context == null)
                return;
            mCtxt = new WeakReference<Context>(context);

            mItems = items;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            imageLoader = new ImageLoader(context.getApplicationContext(), R.drawable.ic_station);
            imageLoader.setMax_width(300.0f);
            imageLoader.setMax_height(300.0f);

        }

        /**
         * Builds a new AdRequest with the listed test devices for each fetchAd call.
         */
        protected synchronized AdRequest getAdRequester() {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                    .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3").addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F").build();
            return adRequest;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public void setGCMStation(String station) {

        }

        /**
         * Inflates the ad layout with parent for its layout params but without attaching it;
         * getView adds it to the row's ad container.
         */
        private NativeExpressAdView getExpressAdView(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NativeExpressAdView adView = (NativeExpressAdView) inflater.inflate(R.layout.ad_unified, parent, false);
            return adView;
        }

        /**
         * Posts the ad load to the main looper of the held context, so mCtxt must still hold a
         * context when this is called. If the load fails, the container passed as parent is
         * hidden, which collapses the row.
         */
        protected synchronized void fetchAd(final NativeExpressAdView adView, final View parent) {
            Log.i(TAG, "Fetching Ad now");
            Context context = mCtxt.get();
            Handler handler = new Handler(context.getMainLooper());

            Runnable Ads = new Runnable() {

                @Override
                public void run() {
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.i("ADS", "onAdFailedToLoad " + errorCode);
                            parent.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }
                    });

                    adView.loadAd(getAdRequester());
                }
            };

            handler.post(Ads);
        }

        /**
         * Rows are recycled, so on every call both row parts are hidden and the ad container is
         * emptied; only the part matching the entry type is shown again.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (mCtxt != null) {
                HashMap<String, String> entry = null;
                try {
                    // An index beyond mItems is caught, and the recycled view is returned
                    // unchanged.
                    entry = mItems.get(position);
                } catch (Exception ex) {
                    if (mCtxt == null)
                        return convertView;
                }

                if (entry == null) {
                    return convertView;
                }

                View vi = convertView;
                ViewHolder holder;

                if (convertView == null) {
                    vi = inflater.inflate(R.layout.radio_list_row_item, parent, false);
                    holder = new ViewHolder();
                    holder.title = (TextView) vi.findViewById(R.id.title); // title
                    holder.image = (ImageView) vi.findViewById(R.id.list_image);
                    holder.alarm = (ImageView) vi.findViewById(R.id.alarm);
                    holder.nativeAdsContainer = (LinearLayout) vi.findViewById(R.id.ads_item);
                    holder.radioView = (LinearLayout) vi.findViewById(R.id.RadioView);
                    vi.setTag(holder);
                } else {

                    holder = (ViewHolder) vi.getTag();
                }

                holder.radioView.setVisibility(View.GONE);

                if (holder.nativeAdsContainer != null) {
                    holder.nativeAdsContainer.setVisibility(View.GONE);
                    holder.nativeAdsContainer.removeAllViews();
                }

                if (entry.containsKey("ViewType")) {

                    if (holder.nativeAdsContainer != null && mAdsList != null) {

                        // A cached ad view may still be attached to the row that last showed it.
                        // addView then throws IllegalStateException, which is swallowed, and the
                        // container is shown without the ad.
                        if (mAdsList != null && mAdsList.containsKey(position)) {
                            NativeExpressAdView adsItem = mAdsList.get(position);

                            try {
                                holder.nativeAdsContainer.addView(adsItem);
                            } catch (IllegalStateException ex) {
                            }
                            holder.nativeAdsContainer.setVisibility(View.VISIBLE);
                        } else {
                            // First visit to this ad position: a new view is attached, loaded on
                            // the main looper and cached by position.
                            NativeExpressAdView adsItem = getExpressAdView(parent);

                            holder.nativeAdsContainer.addView(adsItem);
                            holder.nativeAdsContainer.setVisibility(View.VISIBLE);

                            fetchAd(adsItem, holder.nativeAdsContainer);
                            mAdsList.put(position, adsItem);
                            return vi;
                        }
                    }

                } else {
                    holder.radioView.setVisibility(View.VISIBLE);

                    String name = entry.get("name");

                    holder.title.setText(name);
                    String logo = null;

                    logo = entry.get("image");

                    if (logo == null)
                        logo = entry.get("image_url");

                    String filename = null;
                    // Image names without "http" are joined to the radio icon path, and full URLs
                    // are used as they are.
                    if (logo != null) {
                        if (!logo.contains("http"))
                            filename = "http://feeds.example/img/radio_icon/" + logo;
                        else
                            filename = logo;
                    }

                    if (logo == null || logo.equals("")) {
                        filename = null;
                    }

                    // The fallback drawable is set first, so a recycled row does not keep the
                    // previous station's logo while Picasso loads.
                    holder.image.setImageResource(R.drawable.radio_fall_back);

                    if (filename != null && !filename.equals("")) {
                        Picasso.with(mContext).load(filename).into(holder.image);
                    }

                    holder.alarm.setVisibility(View.GONE);
                    holder.alarm.setImageBitmap(null);
                    // The alarm icon is shown only when Settings reports a room with messages for
                    // this station name.
                    if (mSettings.inRoomWithMessage(name)) {
                        holder.alarm.setImageResource(R.drawable.ic_gcm);
                        holder.alarm.setVisibility(View.VISIBLE);
                    }
                }
                return vi;
            } else {
                return convertView;
            }
        }
    }

    /**
     * Called on the main thread from getMetaData and postStreamMeta. meta can be null when the
     * reply carried no metadata.
     */
    public interface MetaDataListener {
        void onMetaDataReceived(String code, Map<String, String> meta);
    }

}
