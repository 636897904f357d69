/*
 * Launch screen that shows a splash, reads launch flags from the starting intent, and then either
 * jumps straight to FragmentsController for the last chosen country or loads the country list in
 * the background and waits for a tap. onCreate must set instance, mSettings and fm before
 * loadDelayed runs loadApp. loadApp wires the list and play button, queues message 801 for push
 * registration, syncs player controls and then routes with loadLastSelectedCountry. msgHandler is
 * the hub for numeric player and app events: it updates the play button, loading spinner and VU
 * meter, then relays most ids to PlayerActivity and FragmentsController. Static fields (instance,
 * fm, mSettings, the notification flags) are shared with other classes and outlive each activity
 * instance.
 */
package com.sellenor.afriquelive;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.CtrlProgressDialog;
import com.sellenor.afriquelive.services.RegistrationIntentService;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Many handler cases and BaseActivity overrides below drive the same few views: buttonPlay,
 * loadingRadio, imBuffer, textViewTitle and ivStationLogo.
 */
@SuppressLint("NewApi")
public class CountryActivity extends BaseActivity {
    /**
     * Written by registerToGCM on a worker thread and saved to settings only when non-empty;
     * loadGCM reads the stored id through a local variable of the same name instead.
     */
    public static String reg_id;
    /**
     * Rebuilt on every onCreate; the country-loading threads read it and skip fetching while it is
     * null.
     */
    public static FeedManager fm;
    public static Settings mSettings;
    public static CtrlProgressDialog progressDialog;
    private static final String LOG_TAG = CountryActivity.class.getName();
    /**
     * The three static flags are cleared in onCreate and then set only from true extras;
     * OnFeedNotification is also cleared in onResume and after a notification feed opens.
     */
    private static boolean OnAlarm = false;
    private static boolean OnChatMessage = false;
    private static boolean OnFeedNotification = false;
    /**
     * These three are not reset in onCreate, so they keep earlier values; they are read only while
     * OnFeedNotification is true.
     */
    private static String mFeedNotificationCode = null;
    private static String mFeedNotificationCountryName = null;
    private static String mFeedNotificationCategory = null;
    /**
     * Set in onCreate and nulled in onDestroy; Utils.showInfo calls in the handler and the
     * clearIntentExtra call in onCreate go through it.
     */
    public static CountryActivity instance = null;
    GoogleCloudMessaging gcm;
    Intent alarmIntent = null;
    boolean alarmIntenPending = false;
    AnimationDrawable mVuMeterAnimation;
    ImageLoader imageLoader = null;
    /**
     * Filled from station extras whenever present, whatever the alarm flag; both the alarm route
     * and the chat-message route read them.
     */
    String alarmStationName = null;
    String alarmStationUrl = null;
    String alarmStationCountry = null;
    String alarmStationLogoUrl = null;
    String alarmStationBr = null;
    ImageView ivStationLogo = null;
    TextView textViewTitle;
    View buttonPlay;
    ProgressBar loadingRadio;
    FeedViewUtils viewUtils;
    /**
     * Replaced as a whole, always on the UI thread, by a synchronized wrapper; row clicks index
     * into it by list position.
     */
    List<HashMap<String, String>> mCountries;
    private ListView countryList;
    private LinearLayout mSplasView;
    /**
     * Read by loadNotificationFeed and by the feed-notification branch of loadCountryListNew; both
     * do nothing while it is null.
     */
    private Bundle mNotificationBunble;
    private Context mContext;
    private View mainView = null;
    ImageView imBuffer = null;
    /**
     * Guards startVUMeterAnimation against restarting a running animation, and makes message 110
     * return early.
     */
    private boolean mVumeterRunning = false;
    public boolean isPaused = false;
    Dialog diaglogPlaylist = null;
    AdView adView;

    /**
     * Returns null before the first onCreate and after onDestroy.
     */
    public static CountryActivity getInstance() {
        return instance;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics failures are swallowed so they cannot stop the lifecycle call.
        try {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Exception ex) {

        }
    }

    private void showSplash() {
        if (mSplasView != null)
            mSplasView.setVisibility(View.VISIBLE);
    }

    private void hideSplash() {
        if (mSplasView != null)
            mSplasView.setVisibility(View.GONE);
    }


    @Override
    protected Handler getMsgHandler() {
        // Gives BaseActivity the same handler, so events it posts take the dispatch path below.
        return msgHandler;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; setStatusBarColor exists only from
        // API 21, so Error is caught as well as Exception to survive older devices.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception | Error e) {
        }
        // Layout must be inflated before any findViewById below.
        setContentView(R.layout.activity_main);
        mainView = findViewById(R.id.main_content);
        mContext = this;

        // Must be set before the feed-notification branch, which calls clearIntentExtra through
        // getInstance().
        instance = this;
        mSettings = Settings.getInstance(this);

        imageLoader = new ImageLoader(this, R.drawable.broadcaster);
        // FeedManager and view helpers are created fresh for this instance; fm is static, so other
        // classes see the newest one.
        fm = new FeedManager(this);
        viewUtils = new FeedViewUtils(this);

        mSplasView = (LinearLayout) findViewById(R.id.llSplash);

        OnFeedNotification = false;
        OnChatMessage = false;
        OnAlarm = false;
        isPaused = false;

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Only true values are copied; the static flags were cleared above, as statics outlive
            // the activity instance.
            if (extras.getBoolean("onChatMessage"))
                OnChatMessage = extras.getBoolean("onChatMessage");
            if (extras.getBoolean("onFeedNotification"))
                OnFeedNotification = extras.getBoolean("onFeedNotification");
            // Example: extras {onFeedNotification: true, code: "xx", category: "c"} store the
            // three values and save "xx" as the last code, so loadLastSelectedCountry later sends
            // "xx" on to FragmentsController along with the notification extras.
            if (OnFeedNotification) {
                mFeedNotificationCode = extras.getString("code");
                if (extras.containsKey("country_name"))
                    mFeedNotificationCountryName = extras.getString("country_name");
                mFeedNotificationCategory = extras.getString("category");
                // An empty or missing code is not saved, so the last selected country stays as it
                // was.
                if (mFeedNotificationCode != null && !mFeedNotificationCode.equals(""))
                    mSettings.saveLastSelectedCode(mFeedNotificationCode);
                // Drops the consumed keys from the activity's intent; the local extras bundle was
                // already read.
                CountryActivity.getInstance().clearIntentExtra();
            }
            if (extras.getBoolean("onAlarm"))
                OnAlarm = extras.getBoolean("onAlarm");
            if (extras.containsKey("stationCountry"))
                alarmStationCountry = extras.getString("stationCountry");
            if (extras.containsKey("stationLogo"))
                alarmStationLogoUrl = extras.getString("stationLogo");
            if (extras.containsKey("stationName"))
                alarmStationName = extras.getString("stationName");
            if (extras.containsKey("stationUrl"))
                alarmStationUrl = extras.getString("stationUrl");
            if (extras.containsKey("stationBr"))
                alarmStationBr = extras.getString("stationBr");
        }

        Config.FLAGS_RESOURCES.containsKey("a1");

        // Looked up once here; loadingRadio and imBuffer come from mainView, and all later null
        // checks cover layouts that lack them.
        buttonPlay = findViewById(R.id.btnBroadcasterStreaming);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        loadingRadio = (ProgressBar) mainView.findViewById(R.id.pbStatonLogo_small);
        imBuffer = (ImageView) mainView.findViewById(R.id.imBuffer);

        //Show Splash
        showSplash();
        // loadDelayed runs loadApp: without a feed notification 600 ms later, with one at once,
        // and then the splash is hidden.
        loadDelayed();
    }

    /**
     * The Handler is created on the main thread, so the delayed loadApp also runs there; on that
     * path the splash is hidden later, by loadCountryListNew or when the activity finishes.
     */
    public void loadDelayed() {
        if (OnFeedNotification) {
            loadApp();
            hideSplash();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadApp();
                }
            }, 600L);
        }
    }

    /**
     * countryList must be found before InitListener attaches its click listener.
     */
    public void loadApp() {
        countryList = (ListView) findViewById(R.id.lvMedia);
        countryList.setEmptyView(findViewById(R.id.emptyElement));

        // Shared statically so other screens can reach the same progress dialog.
        CountryActivity.progressDialog = new CtrlProgressDialog(this);
        InitListener();
        loadButtons();
        setTitle(R.string.app_name);
        // GCM registration
        sendPrivateMessage(801);

        try {
            // A cast failure or tracker error is caught, so analytics never blocks loading.
            Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
            t.setScreenName("Home");
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception ex) {
        }

        // Player controls are synced before routing, because loadLastSelectedCountry may start
        // another activity and finish this one.
        initPlayerControls();
        loadLastSelectedCountry();
    }

    /**
     * Strips feed-related keys and the data URI from the launch intent so later getIntent reads do
     * not see them again.
     */
    public void clearIntentExtra() {
        getIntent().removeExtra("code");
        getIntent().removeExtra("category");
        getIntent().removeExtra("name");
        getIntent().removeExtra("position");
        getIntent().removeExtra("feed");
        getIntent().setData(null);
    }

    @Override
    protected void onDestroy() {
        // Nulling instance makes other classes skip this activity; the ad view is released before
        // the superclass teardown.
        isPaused = true;
        if (adView != null)
            adView.destroy();
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        isPaused = false;
        super.onRestart();
    }

    @Override
    public void onResume() {
        // On the notification path loadApp already ran synchronously in onCreate, before this
        // clear; the 600 ms path is taken only when the flag was already false.
        OnFeedNotification = false;
        isPaused = false;
        // Re-applies the playing title and stop icon when returning while playback continues.
        if (getPlayer() != null) {
            if (getPlayer().isPlaying())
                setPlaying(getPlayer().getCurrentTitle());
        }
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        isPaused = true;
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void setStationLogo(String logo_url) {
        // A null or empty URL is ignored, leaving the current logo; the drawable comes from
        // imageLoader.
        if (logo_url != null && !logo_url.equals("")) {
            ivStationLogo = (ImageView) mainView.findViewById(R.id.ivStationLogo);
            if (ivStationLogo != null)
                ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(logo_url));
        }
    }

    @Override
    public void setStationTitle(String title) {
        // The view is looked up again on each call; the text is first set as spannable, then
        // replaced by the formatted span when Utils.formatTitle returns one.
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        if (textViewTitle != null) {
            textViewTitle.setText(title, TextView.BufferType.SPANNABLE);
            Spannable WordtoSpan = Utils.formatTitle(textViewTitle.getText());
            if (WordtoSpan != null)
                textViewTitle.setText(WordtoSpan);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void updatePlayButton(int res) {
        // The view is assumed to be a FancyButton; the icon resource is the only state changed.
        if (buttonPlay != null) {
            ((FancyButton) buttonPlay).setIconResource(res);
        }
    }

    /**
     * An empty or null title changes nothing, not even the button icon.
     */
    public void setPlaying(String title) {
        if (title != null && !title.equals("")) {
            setStationTitle(title);
            updatePlayButton(R.drawable.stop);
        }
    }

    public void setStop() {
        updatePlayButton(R.drawable.stop);
    }

    /**
     * Toggles playback for the last played URL; with no player or no stored URL a tap does
     * nothing.
     */
    private void loadButtons() {
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            String url = null;

            public void onClick(View v) {
                if (getPlayer() != null) {
                    if (getPlayer().getPlayedUrl() != null && !getPlayer().getPlayedUrl().equals("")) {
                        if (!getPlayer().isPlaying()) {
                            url = getPlayer().getPlayedUrl();
                            if (url != null) {
                                // The handler is attached before the play signal so player events
                                // reach msgHandler.
                                getPlayer().setHandler(msgHandler);
                                getPlayer().sendPlaySignal(url);
                                setPlaying(getPlayer().getCurrentTitle());
                            }
                        } else {
                            getPlayer().sendStopSignal();
                            setStop();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on message 511: copies the notification bundle and its "feed_entry" map into a
     * FeedViewActivity intent, starts it, then clears the notification state and finishes this
     * activity.
     */
    private void loadNotificationFeed() {
        if (mNotificationBunble != null) {
            if (!mNotificationBunble.isEmpty()) {
                Intent i = new Intent(CountryActivity.this, FeedViewActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtras(mNotificationBunble);
                Map<String, String> entry;
                try {
                    // The unchecked cast throws if the value is not a Map; that is caught and
                    // nothing is opened.
                    entry = (Map<String, String>) mNotificationBunble.get("feed_entry");
                } catch (Exception ex) {
                    return;
                }
                i.putExtra("title", entry.get("title"));
                i.putExtra("category", mNotificationBunble.getString("category"));
                i.putExtra("maintitle", entry.get("maintitle"));
                i.putExtra("code", mNotificationBunble.getString("code"));
                i.putExtra("pubdate", entry.get("pubdate"));
                i.putExtra("link", entry.get("link"));
                i.putExtra("logo", entry.get("logo"));
                i.putExtra("image", entry.get("image"));
                i.putExtra("favicon", entry.get("favicon"));
                i.putExtra("description", entry.get("description"));
                i.putExtra("subtitle", entry.get("subtitle"));
                i.putExtra("encoding", entry.get("encoding"));
                i.putExtra("DieOnDestroy", true);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Clearing the bundle and flag keeps a repeat 511 from opening the feed again.
                mNotificationBunble = null;
                OnFeedNotification = false;
                finish();
            }
        }
    }

    /**
     * Assumes the adapter rows mirror mCountries in order, since fm.loadCountries builds the list
     * from it; tapping row 2 reads mCountries.get(2).
     */
    private void InitListener() {
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                HashMap<String, String> aMedia = mCountries.get(position);
                // Marks the shared map entry so FragmentsController receives "false" for
                // on_chat_message.
                aMedia.put("OnChatMessage", "false");
                final String code = aMedia.get("code");
                final String country = aMedia.get("country");
                aMedia.put("code", code);
                if (code != null && !code.equals("")) {
                    // Saved at once on the UI thread; loadCountryMedia saves the same values again
                    // on a worker thread.
                    Settings.getInstance(mContext).saveLastSelectedCode(code);
                    Settings.getInstance(mContext).saveLastSelectedCountryName(country);
                }
                loadCountryMedia(aMedia, null);
            }
        });
    }

    /**
     * Opened by message 502.
     */
    private void showPlaylistNew() {
        Intent i = new Intent(CountryActivity.this, PlaylistActivity.class);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Later putExtra calls on the same key overwrite earlier ones, so "code" ends as: the tapped
     * code, replaced by the alarm country when OnAlarm, then by the notification code when
     * OnFeedNotification. Example: both flags true leaves the notification code.
     */
    private void loadCountryMedia(HashMap<String, String> aMedia, Bundle b) {
        Intent i = new Intent(CountryActivity.this, FragmentsController.class);
        final String code = aMedia.get("code");
        final String country = aMedia.get("country");
        // This local String shadows the static boolean and is passed on as a String ("true",
        // "false" or null).
        String OnChatMessage = aMedia.get("OnChatMessage");

        // Passed as the String from the map; the branch below overwrites it with a boolean true
        // when the static flag is set.
        if (aMedia.containsKey("onFeedNotification"))
            i.putExtra("onFeedNotification", aMedia.get("onFeedNotification"));

        i.putExtra("code", code);
        i.putExtra("country_name", country);

        // Persists the choice off the UI thread, only for a non-empty code.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (code != null && !code.equals("")) {
                    Settings.getInstance(mContext).saveLastSelectedCode(code);
                    Settings.getInstance(mContext).saveLastSelectedCountryName(country);
                    if (country != null && !country.equals(""))
                        mSettings.saveLastSelectedCountryName(country);
                    if (code != null && !code.equals(""))
                        mSettings.saveLastSelectedCode(code);
                }
            }
        });
        thread.start();

        if (OnAlarm) {
            i.putExtra("code", alarmStationCountry);
            i.putExtra("station_name", alarmStationName);
            i.putExtra("station_url", alarmStationUrl);
            i.putExtra("station_logo", alarmStationLogoUrl);
            i.putExtra("station_br", alarmStationBr);
            i.putExtra("onAlarm", true);
        }

        if (OnFeedNotification) {
            i.putExtra("onFeedNotification", true);
            i.putExtra("FeedNotificationCode", mFeedNotificationCode);
            i.putExtra("FeedNotificationCategory", mFeedNotificationCategory);
            if (mFeedNotificationCountryName != null && !mFeedNotificationCountryName.equals(""))
                i.putExtra("country_name", mFeedNotificationCountryName);
            i.putExtra("code", mFeedNotificationCode);
        }

        i.putExtra("on_chat_message", OnChatMessage);
        // Set even without an alarm, so it may be null or left over from the extras.
        i.putExtra("station_name", alarmStationName);
        if (b != null)
            i.putExtra("FeedBundle", b);

        //Start FragmentsController without transition animation.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Finishing removes this screen, so Back from FragmentsController does not return to it.
        startActivity(i);
        finish();
    }

    /**
     * Runs on message 301: refetches countries and replaces the list only when the result is
     * non-empty, so a failed fetch keeps the current rows; it never routes or touches the splash.
     */
    private void updateCountriesSilent() {
        Thread thread = new Thread() {
            List<HashMap<String, String>> countries = null;

            // Ordinary methods on this worker thread; only the list update is posted to the UI
            // thread.
            private void doInBackground() {
                if (fm != null) {
                    countries = fm.getCountries();
                }
            }

            private void onPostExecute() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (countries != null && !countries.isEmpty()) {
                            mCountries = Collections.synchronizedList(countries);
                            fm.loadCountries(countryList, mCountries);
                        }
                    }
                });
            }

            @Override
            public void run() {
                doInBackground();
                onPostExecute();
            }
        };
        thread.start();
    }

    /**
     * Hides the splash at once, fetches countries on a worker thread, then fills the list and, for
     * a chat message or feed notification, routes straight on.
     */
    private void loadCountryListNew() {
        hideSplash();
        Thread thread = new Thread() {
            ArrayList<HashMap<String, String>> countries = null;

            private void doInBackground() {
                if (fm != null) {
                    countries = fm.getCountries();
                    // A null or empty first result is retried once.
                    if (countries == null || countries.isEmpty())
                        countries = fm.getCountries();
                }
            }

            private void onPostExecute() {
                // Logs the list as it was before the replacement below.
                Log.d(LOG_TAG, "Update countries post countries: " + mCountries);
                // A null result becomes an empty list, so the adapter is still set and the empty
                // view shows.
                mCountries = Collections.synchronizedList(countries != null ? countries : new ArrayList<HashMap<String, String>>());
                fm.loadCountries(countryList, mCountries);
                // The chat route reuses the station extras: alarmStationCountry serves as both
                // code and country.
                if (OnChatMessage) {
                    HashMap<String, String> aMedia = new HashMap<String, String>();
                    aMedia.put("code", alarmStationCountry);
                    aMedia.put("station_logo", alarmStationLogoUrl);
                    aMedia.put("station_name", alarmStationName);
                    aMedia.put("country", alarmStationCountry);
                    aMedia.put("OnChatMessage", "" + OnChatMessage);
                    loadCountryMedia(aMedia, null);
                } else if (OnFeedNotification) {
                    if (mNotificationBunble != null) {
                        HashMap<String, String> aMedia = new HashMap<String, String>();
                        aMedia.put("code", mNotificationBunble.getString("code"));
                        aMedia.put("country", mNotificationBunble.getString("country"));
                        aMedia.put("category", mNotificationBunble.getString("category"));
                        aMedia.put("onFeedNotification", "" + OnFeedNotification);
                        aMedia.put("OnChatMessage", "false");
                        loadCountryMedia(aMedia, mNotificationBunble);
                    }
                }
            }

            @Override
            public void run() {
                doInBackground();
                // onPostExecute touches views and may start an activity, so it is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        };
        thread.start();
    }

    //Send message in the form of Bundle to this activity message handler
    private void sendPrivateMessage(final int msg_id) {
        // The id travels in the "MSG_ID" bundle entry while msg.what stays 0; dispatch reads the
        // bundle first.
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg_id);
        Message msg = msgHandler.obtainMessage();
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    /**
     * The id goes into msg.what; dispatch reads "MSG_ID" from b when the caller put it there.
     */
    @Override
    protected void handleMessage(int m_id, Bundle b) {
        // Message.getData returns an empty bundle when none is set, so a null b still dispatches
        // on m_id.
        Message msg = msgHandler.obtainMessage();
        msg.what = m_id;
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    /**
     * Used only by case 1000; the payload goes to the front of FragmentsController's queue, and
     * nothing is sent when that controller has no instance.
     */
    private void forwardMessageToFragmentController(Bundle payload) {
        if (FragmentsController.instance != null) {
            Handler playHandler = FragmentsController.instance.getMessageHandler();
            Message msgPlayer = playHandler.obtainMessage();
            msgPlayer.setData(payload);
            playHandler.sendMessageAtFrontOfQueue(msgPlayer);
        }
    }

    /**
     * Example: code "a1" or "a2", any case, shows the list; any other non-empty code with a
     * non-empty name goes straight to FragmentsController; an empty name or code shows the list.
     */
    private void loadLastSelectedCountry() {
        //Load Dashboard
        if (!mSettings.getLastSelectedCountryName().isEmpty() && !mSettings.getLastSelectedCode().isEmpty()) {
            //Reset to current lastSelected country name if it is not first country available.
            final String code = mSettings.getLastSelectedCode();
            //If code is a1 or a2 for international or local stations.
            if (code.equalsIgnoreCase("a1") || code.equalsIgnoreCase("a2")) {
                //Load Country list
                loadCountryListNew();
            } else {
                HashMap<String, String> aMedia = new HashMap<String, String>();
                aMedia.put("code", code);
                aMedia.put("country", mSettings.getLastSelectedCountryName());
                aMedia.put("OnChatMessage", "false");
                loadCountryMedia(aMedia, null);
            }
        } else {
            //Load Country list
            loadCountryListNew();
        }
    }

    /**
     * Dispatch keys on the "MSG_ID" int in the data bundle, else on msg.what. After the
     * switch, the same id is forwarded to PlayerActivity and FragmentsController at the front of
     * their queues. Cases that return early (110 with the VU meter running, 210 with no player,
     * 1000) forward nothing.
     */
    final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: sendPrivateMessage(801) gives bundle 801 and what 0, so 801 is used; a
            // message with only what = 110 falls back to 110.
            int msg_id = msg.getData().getInt("MSG_ID", msg.what);
            switch (msg_id) {
                // Playback started: title and stop icon, spinner hidden, VU meter started.
                case 100:
                    if (getPlayer() != null) {
                        setPlaying(getPlayer().getCurrentTitle());
                    }
                    updatePlayButton(R.drawable.stop);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    // startVUMeterAnimation also hides the spinner, and does nothing while already
                    // running.
                    startVUMeterAnimation();
                    break;
                case 101:
                    updatePlayButton(R.drawable.stop);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    if (imBuffer != null)
                        imBuffer.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                // Player error: play icon restored, indicators hidden, user told.
                case 102:
                    Log.w(LOG_TAG, "handler: MSG_PLAYER_ERROR");
                    updatePlayButton(R.drawable.play);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    if (imBuffer != null)
                        imBuffer.setVisibility(View.GONE);
                    Utils.showInfo(CountryActivity.instance, CountryActivity.this.getString(R.string.msg_player_error));
                    stopVUMeterAnimation();
                    break;
                case 103:
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                case 104:
                    updatePlayButton(R.drawable.stop);
                    Utils.showInfo(CountryActivity.instance, CountryActivity.this.getString(R.string.msg_playback_stopped));
                    stopVUMeterAnimation();
                    break;
                // Shows the spinner while the stream prepares.
                case 106:
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.VISIBLE);
                    updatePlayButton(R.drawable.stop);
                    break;
                // Station change: title, spinner shown, station logo and stop icon.
                case 109:
                    if (getPlayer() != null) {
                        setPlaying(getPlayer().getCurrentTitle());
                    }
                    //Show loading progress bar
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.VISIBLE);
                    //Set Radio station URL.
                    if (getPlayer() != null) {
                        setStationLogo(getPlayer().getCurrentStationLogo());
                    }
                    updatePlayButton(R.drawable.stop);
                    break;
                case 110:
                    //Nothing to do (and nothing forwarded) while the VU meter is already running
                    if (mVumeterRunning)
                        return;
                    if (getPlayer() != null) {
                        updatePlayButton(R.drawable.stop);
                        if (getPlayer().isPlaying())
                            startVUMeterAnimation();
                    }
                    break;
                case 111:
                    updatePlayButton(R.drawable.stop);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    Utils.showInfo(CountryActivity.instance, CountryActivity.this.getString(R.string.msg_server_full));
                    break;
                case 112:
                    updatePlayButton(R.drawable.stop);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                case 200:
                    updatePlayButton(R.drawable.stop);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    Utils.showInfo(CountryActivity.instance, CountryActivity.this.getString(R.string.playing_error));
                    stopVUMeterAnimation();
                    break;
                // Example: title "Station" with stream title "Song" shows "Station | Song"; a
                // stream URL ending in ".jpg" or ".png" (exact case) becomes the logo.
                case 210:
                    if (getPlayer() != null) {
                        if (loadingRadio != null)
                            loadingRadio.setVisibility(View.GONE);

                        //Set Streams meta data info title and author
                        String streamTile = getPlayer().getMetaStreamTitle();
                        if (streamTile != null && !streamTile.equals("")) {
                            String title = getPlayer().getCurrentTitle();
                            setStationTitle(title + " | " + streamTile);
                        }

                        //Set Streams meta data info image
                        String streamUrl = getPlayer().getMetaStreamUrl();
                        if (streamUrl.endsWith(".jpg") || streamUrl.endsWith(".png"))
                            setStationLogo(streamUrl);
                    } else {
                        // With no player this case returns and nothing is forwarded.
                        return;
                    }
                    break;
                case 301:
                    updateCountriesSilent();
                    break;
                case 502:
                    showPlaylistNew();
                    break;
                case 511:
                    loadNotificationFeed();
                    break;
                case 801:
                    loadGCM();
                    break;
                case 1000: {
                    //Pass the payload bundle on to FragmentsController only
                    Bundle b;
                    b = msg.getData();
                    Bundle local_b = new Bundle();
                    local_b.putInt("MSG_ID", 1000);
                    // The "PAYLOAD" value is cast to Bundle; a missing key gives null inside the
                    // new bundle.
                    local_b.putBundle("PAYLOAD", (Bundle) b.get("PAYLOAD"));
                    forwardMessageToFragmentController(local_b);
                    return;
                }
                case 1600:
                    // endApplication comes from BaseActivity; the id is still forwarded
                    // afterwards.
                    CountryActivity.this.endApplication();
                    break;
                default:
                    break;
            }

            //Forward message to PlayerActivity
            if (PlayerActivity.instance != null) {
                Handler playHandler = PlayerActivity.instance.getMessageHandler();
                Message msgPlayer = playHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("MSG_ID", msg_id);
                msgPlayer.setData(b);
                playHandler.sendMessageAtFrontOfQueue(msgPlayer);
            }

            //Forward message to FragmentsController
            if (FragmentsController.instance != null) {
                Handler playHandler = FragmentsController.instance.getMessageHandler();
                Message msgPlayer = playHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("MSG_ID", msg_id);
                msgPlayer.setData(b);
                playHandler.sendMessageAtFrontOfQueue(msgPlayer);
            }
        }
    };

    @Override
    protected void initPlayerControls() {
        // Posting 100 at the front of the queue makes the playing state show before messages
        // already queued, such as 801 from loadApp.
        if (getPlayer() != null) {
            //Check the current player status
            if (getPlayer().isPlaying()) {
                //Adjust UI state to Playing state
                Bundle b = new Bundle();
                b.putInt("MSG_ID", 100);
                Message msg = msgHandler.obtainMessage();
                msg.setData(b);
                msgHandler.sendMessageAtFrontOfQueue(msg);
                setStationLogo(getPlayer().getCurrentStationLogo());
            }
        }
    }

    @Override
    public void startVUMeterAnimation() {
        // Only starts when not running; the spinner is hidden because the meter replaces it.
        if (imBuffer != null && !mVumeterRunning) {
            imBuffer.setVisibility(View.VISIBLE);
            imBuffer.setBackgroundResource(R.drawable.animation_player_vumeter_1_small);
            // Assumes the resource inflates to an AnimationDrawable; the reference is kept so
            // stopVUMeterAnimation can stop it.
            mVuMeterAnimation = (AnimationDrawable) imBuffer.getBackground();
            mVuMeterAnimation.start();
            mVumeterRunning = true;
            if (loadingRadio != null)
                loadingRadio.setVisibility(View.GONE);
        }
    }

    @Override
    public void stopVUMeterAnimation() {
        // Safe to call repeatedly; the reference is kept but only stopped here.
        if (imBuffer != null)
            imBuffer.setVisibility(View.GONE);
        mVumeterRunning = false;
        if (mVuMeterAnimation != null)
            mVuMeterAnimation.stop();
    }

    /**
     * Registers only when connected and no id is stored; the blocking register call runs on a
     * worker thread.
     */
    private void loadGCM() {
        String reg_id = mSettings.getRegID();
        if (Utils.isConnected(this) && (reg_id == null || reg_id.equals(""))) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    registerToGCM();
                }
            };
            thread.start();
        }
    }

    /**
     * On a worker thread: an IOException is logged only, a NullPointerException also falls back to
     * RegistrationIntentService, and an Error is swallowed; any non-empty id is then saved.
     */
    private void registerToGCM() {
        String msg = "";

        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(this);
            }
            if (gcm != null)
                reg_id = gcm.register(mContext.getString(R.string.SENDER_ID));
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
            Log.d("RegisterActivity", "Error: " + msg);
        } catch (NullPointerException ex) {
            msg = "Error :" + ex.getMessage();
            Log.d("RegisterActivity", "Error: " + msg);
            this.startRegistrationService();
        } catch (Error errr) {
        }
        if (reg_id != null && !reg_id.equals(""))
            mSettings.setRegID(reg_id);
    }

    /**
     * Moved to the UI thread because checkPlayServices may show a dialog or finish the activity.
     */
    private void startRegistrationService() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (checkPlayServices()) {
                    Intent intent = new Intent(CountryActivity.this, RegistrationIntentService.class);
                    startService(intent);
                }
            }
        });
    }

    /**
     * Returns true only on SUCCESS; otherwise it shows the resolution dialog when the user can fix
     * it (dialog failures swallowed) or finishes the activity, and returns false either way.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                try {
                    apiAvailability.getErrorDialog(this, resultCode, 9000).show();
                } catch (Exception | Error ex) {
                }
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    //PopUp menu Item click listener
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onOptionsItemSelected(item);
            return true;
        }
    };
}
