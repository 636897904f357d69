/*
 * Runs the app's main screen: it reads the country, station and notification state from saved
 * state or intent extras, builds the channel, TV, discover and per-category feed fragments as maps
 * in mFragmentList, and swaps them into one container through pushFragment with a back stack that
 * the bottom bar mirrors. Startup is driven by message ids on msgHandler: a background thread
 * posts 310, or 304 and 307; 304 leads to 305, which builds the fragments once, and
 * createFragments ends by posting 519. Player events reach msgHandler and update the play button,
 * title, logo and vumeter. Feed events reach msgFeedHandler and go to each category's fragment
 * handler through channelsMap. The static instance is set in onCreate and cleared in onDestroy.
 */
package com.sellenor.afriquelive;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenor.AppUtils;
import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.AboutDialog;
import com.sellenor.afriquelive.fragments.DiscoverHomeFragment;
import com.sellenor.afriquelive.fragments.DiscoverStationFragment;
import com.sellenor.afriquelive.fragments.HomeFragment;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.fragments.StationFavoritesFragment;
import com.sellenor.afriquelive.fragments.StationFindFragment;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.fragments.TVStationFragment;
import com.sellenor.afriquelive.fragments.UsersFragment;
import com.sellenor.afriquelive.fragments.VertChannelsFragment;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.OnDebouncedClickListener;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.BottomNavigationViewHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.TagManager;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * A Activity that display differents fragments to the end user
 *
 */
public class FragmentsController extends BaseActivity {

    /**
     * Filled by createFeedFragments from the country's active categories; loadNewsFragment indexes
     * it with mNewsIndex, so it must be filled before any news tab is opened.
     */
    ArrayList<String> category_list;
    /**
     * Read from saved state or intent extras in onCreate and copied into every radio and TV
     * fragment's map and arguments; the station name, URL and logo also drive handleAlarmStation.
     */
    private String mOnChatMessage, mCountryName, mStationName, mStationUrl, mStationBr, mStationLogoUrl;
    /**
     * mFeedNotifCategory is compared with each lower-cased category in createFeedFragments, so
     * only a lower-case value can match.
     */
    private String mOnFeedNotification, mFeedNotifCode, mFeedNotifCategory;
    private Context mContext;
    /**
     * onAlarm is consumed once by handleAlarmStation, which resets it to false before starting
     * playback.
     */
    private boolean mSingleCountry, onAlarm = false;
    /**
     * mFragmentList holds one map per screen, with the keys "Fragment", "Title", "catCode" and
     * others; it stays null until createFragments runs, which is why several methods check for
     * null. mFeedFragments holds every feed entry, while only the first feed entry joins
     * mFragmentList.
     */
    private List<HashMap<String, Object>> mFragmentList, mFeedFragments;
    /**
     * Taken from the "FeedBundle" key; it goes to the feed fragment whose category matches the
     * notification and, through loadNotificationFeed, to the feed view screen.
     */
    private Bundle mNotificationBunble;
    /**
     * Set from the boolean form of the "onFeedNotification" extra and consumed once by
     * handleGotoNews, which clears it.
     */
    public boolean mGotoNews = false;
    FeedManager lib_fm = null;
    AdView adView;

    private static final String LOG_TAG = FragmentsController.class.getName();

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null both before creation
     * and after the activity is destroyed.
     */
    public static FragmentsController instance = null;

    // Fragments for bottom bar
    HomeFragment mHomeFragment;
    /**
     * mNews is the feed fragment last chosen by loadNewsFragment; mRadioFavoriteFragment is
     * created on first use by loadFavoritesFragments and then reused.
     */
    Fragment mNews, mRadioFavoriteFragment;
    StationFindFragment mStationFindFragment;
    UsersFragment mUsersFragment;

    Settings mSettings;
    MyStationDao stationDao;
    View buttonPlay;
    ImageView ivStationLogo;
    TextView textViewTitle;
    ProgressBar loadingRadio;
    TagGroup mTopicTagGroup;

    /**
     * TV stations of the current country; createFeedFragments only checks whether the list is
     * empty to pick the starting position, 1 or 2.
     */
    List<HashMap<String, String>> mTVs;
    AnimationDrawable mVuMeterAnimation;
    /**
     * Written only inside the posted vumeter runnables, so it changes when that code runs on the
     * UI thread; startVUMeterAnimation and message 110 read it to avoid starting a running
     * animation again.
     */
    private boolean mVumeterRunning = false;
    /**
     * Index into category_list for the news tab; it starts at 0 and is changed by
     * selectNewsFromTag.
     */
    private int mNewsIndex = 0;
    /**
     * Static, so each loadAdsInt call replaces the ad that any earlier call created.
     */
    static InterstitialAd interstitialAd = null;
    private DrawerAdapter mDrawerAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Stays true unless addHeaderView threw; the drawer item handler reads it to shift the clicked
     * position by one.
     */
    private boolean mDrawerHeaderAdded = true;
    private View mainView = null, mHeaderView;
    AdRequest adRequest = null;
    /**
     * The fragment most recently shown through pushFragment or loadHomeFragment.
     */
    Fragment mCurrentMainFragment = null;
    ExecutorService mExecutor;
    BottomNavigation mBottomNavigation;
    BottomNavigationView mBottomNavigationView;
    /**
     * Bottom-bar fragments, each added once: the news fragment is guarded by a contains check, the
     * others by the null check that creates them.
     */
    List<Fragment> mButtomFragments = new ArrayList<>();
    int default_position = 0;
    Toolbar toolbar;
    ImageView imBuffer = null;

    /**
     * The Boolean that indicate if the view is paused or not
     */
    public boolean isPaused = false;

    /**
     * Maps a lower-case category name to its feed fragment; addFeedFragment fills it, and a
     * repeated category replaces the earlier fragment. getFragmentHandler and
     * sendBroadcastFragmentsMessage read it.
     */
    private Map<String, VertChannelsFragment> channelsMap = new HashMap<String, VertChannelsFragment>();
    private List<Fragment> channelsInstance = new LinkedList<>();
    /**
     * Index in mFragmentList of the first feed entry, set to the list size just before the feed
     * entries are added; with loads_news on, getFeedFragment swaps entries at this index.
     */
    private int mFirstFeedPosition = 2;

    /**
     * Called through message 307 once categories exist. The banner is hidden when show_banner_ads
     * is false; otherwise a request is built and loaded, and the request is kept in adRequest.
     */
    private void loadAds() {
        adView = (AdView) mainView.findViewById(R.id.adView);
        if (adView != null) {
            if (!getResources().getBoolean(R.bool.show_banner_ads)) {
                adView.setVisibility(View.GONE);
            }
            else {
                adRequest = getAdRequest();
                adView.loadAd(adRequest);
            }
        }
    }


    /**
     * Needs both the show_banner_ads resource and the settings flag. Each call creates a new
     * interstitial and shows it as soon as it finishes loading; a failed load does nothing.
     */
    public void loadAdsInt() {
        if (getResources().getBoolean(R.bool.show_banner_ads) && (mSettings.shouldShowInterstitialAds())) {
            String ID = getString(R.string.interstitial_ad_unit_id);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(ID);
            interstitialAd.setAdListener(new AdListener() {
                // The isLoaded check guards show() inside the load callback.
                public void onAdLoaded() {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {

                }
            });
            AdRequest adRequest = getAdRequest();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // Reports start here and stop in onStop, so analytics sees one pair for each visible
        // period.
        super.onStart();
        GoogleAnalytics.getInstance(FragmentsController.this).reportActivityStart(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(FragmentsController.this).reportActivityStop(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // The player bar is refreshed from the player's current title and logo before the flag and
        // the banner change; the three dialog checks then run on every resume.
        updatePlayerActionBar();
        isPaused = false;
        if (adView != null) {
            adView.resume();
        }
        showUpdateAvailableDialog();
        showRewardInvitationBox();
        showUserNotificationBox();
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Pausing the banner with the activity keeps it from refreshing while hidden; onResume
        // resumes it.
        if (adView != null) {
            adView.pause();
        }
        isPaused = true;
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Releases the banner, then clears the shared bitmap cache and shuts down the executor
        // when one is set.
        if (adView != null) {
            adView.destroy();
        }
        DeepImageLoader.clearBitmapsCache();
        System.gc();
        if (mExecutor != null)
            mExecutor.shutdown();
        isPaused = true;
        instance = null;
        // The notification is stopped only when nothing is playing, so audio that is still playing
        // keeps its notification after the activity ends.
        if (!isPlaying() && PlayerNotification.getInstance() != null)
            PlayerNotification.getInstance().stopMe();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // The layout must be set before any findViewById below. The order matters: settings and
        // DAO exist before services start and state is read, and the player handler is set before
        // the controls read the player state.
        super.onCreate(icicle);
        setContentView(R.layout.activity_fragments_controller);
        init();
        TagManager.getInstance(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            if (this instanceof FragmentsController)
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_menu);
        }
        // Set here so other screens can reach the activity through getInstance from this point on.
        FragmentsController.instance = this;
        mContext = this;
        mainView = findViewById(R.id.mainview);

        mDrawerList = (ListView) findViewById(R.id.lvDrawer);


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        imBuffer = (ImageView) mainView.findViewById(R.id.vumeter);
        loadingRadio = (ProgressBar) mainView.findViewById(R.id.pbLoading);


        // Both must exist before initServices and the state reads, which use mSettings.
        stationDao = new MyStationDao(this);
        mSettings = Settings.getInstance(this);

        lib_fm = new FeedManager(mContext);
        mStationName = null;
        mStationUrl = null;
        isPaused = false;

        /*Start service*/
        initServices();
        // Saved state takes precedence over the launch intent; in either branch a missing country
        // code falls back to the last selected code from settings.
        if (icicle != null) {
            if (icicle.getString("code") != null) {
                mCountryCode = icicle.getString("code");
                mRegCode = mCountryCode;
            }
            if (mCountryCode == null)
                mCountryCode = Settings.getInstance(mContext).getLastSelectedCode();
            if (icicle.getString("country_name") != null)
                mCountryName = icicle.getString("country_name");
            if (icicle.getString("single_country") != null)
                mSingleCountry = icicle.getBoolean("single_country");
            if (icicle.getString("station_name") != null)
                mStationName = icicle.getString("station_name");
            if (icicle.getString("station_url") != null)
                mStationUrl = icicle.getString("station_url");
            if (icicle.getString("station_br") != null)
                mStationBr = icicle.getString("station_br");
            if (icicle.getString("station_logo") != null)
                mStationLogoUrl = icicle.getString("station_logo");
            if (icicle.getString("on_chat_message") != null)
                mOnChatMessage = icicle.getString("on_chat_message");
            if (icicle.getString("onFeedNotification") != null) {
                mOnFeedNotification = icicle.getString("onFeedNotification");
            }
            if (icicle.getString("FeedNotificationCode") != null)
                mFeedNotifCode = icicle.getString("FeedNotificationCode");
            if (icicle.getString("FeedNotificationCategory") != null)
                mFeedNotifCategory = icicle.getString("FeedNotificationCategory");
            if (icicle.containsKey("FeedBundle")) {
                mNotificationBunble = icicle.getBundle("FeedBundle");
            }
            if (icicle.containsKey("onAlarm")) {
                onAlarm = icicle.getBoolean("onAlarm");
            }
        }
        else {
            // The launch path reads the same keys from the intent extras, with extra handling for
            // "onFeedNotification", which may arrive as a string or as a boolean.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.getString("code") != null) {
                    mCountryCode = extras.getString("code");
                    mRegCode = mCountryCode;
                }
                if (mCountryCode == null)
                    mCountryCode = Settings.getInstance(mContext).getLastSelectedCode();
                if (extras.getString("country_name") != null)
                    mCountryName = extras.getString("country_name");
                if (extras.getString("station_name") != null)
                    mStationName = extras.getString("station_name");
                if (extras.getString("station_url") != null)
                    mStationUrl = extras.getString("station_url");
                if (extras.getString("station_br") != null)
                    mStationBr = extras.getString("station_br");
                if (extras.containsKey("station_logo"))
                    mStationLogoUrl = extras.getString("station_logo");
                if (extras.containsKey("single_country")) {
                    mSingleCountry = extras.getBoolean("single_country");
                }
                if (extras.getString("on_chat_message") != null)
                    mOnChatMessage = extras.getString("on_chat_message");
                // The value is read as a string; if that cast throws, the boolean's text, "true"
                // or "false", is stored instead.
                if (extras.containsKey("onFeedNotification")) {
                    try {
                        mOnFeedNotification = extras.getString("onFeedNotification");
                    }
                    catch (ClassCastException e) {
                        mOnFeedNotification = "" + extras.getBoolean("onFeedNotification");
                    }
                }
                // we also hope intent contains the GotoNews boolean flag
                try {
                    // The same key is read again as a boolean; Bundle.getBoolean returns false
                    // when the value is not a boolean, so a string value leaves mGotoNews false.
                    if (extras.containsKey("onFeedNotification"))
                        mGotoNews = extras.getBoolean("onFeedNotification");
                }
                catch (Exception e) {
                    // do nothing
                }
                if (extras.getString("FeedNotificationCode") != null)
                    mFeedNotifCode = extras.getString("FeedNotificationCode");
                if (extras.getString("FeedNotificationCategory") != null)
                    mFeedNotifCategory = extras.getString("FeedNotificationCategory");
                if (extras.containsKey("FeedBundle")) {
                    mNotificationBunble = extras.getBundle("FeedBundle");
                }
                if (extras.containsKey("onAlarm")) {
                    onAlarm = extras.getBoolean("onAlarm");
                }
            }
        }

        // Final fallback for every path, so mCountryCode is set from settings even without extras;
        // addDrawerItems later calls toLowerCase on mCode and needs it non-null.
        if (mCountryCode == null)
            mCountryCode = mSettings.getLastSelectedCode();

        // mCode mirrors the country code and is what the drawer, the comments screen, media
        // updates and the station lookup on title taps use.
        mCode = mCountryCode;

        if (mCountryName == null)
            mCountryName = mSettings.getLastSelectedCountryName();

        // The country name replaces the "#" in the country_radios string to rename channel AL1;
        // with a string "# radios" and the name "Ghana" the name becomes "Ghana radios". A
        // non-empty main button label set just after overrides it.
        if (mCountryName != null && !mCountryName.equals("")) {
            String country_radios = getString(R.string.country_radios);
            Config.putAltChannelName("AL1", country_radios.replace("#", mCountryName));
        }
        if (AppUtils.getMainButton(this) != null && !AppUtils.getMainButton(this).equals("")) {
            Config.putAltChannelName("AL1", AppUtils.getMainButton(this));
        }
        if (toolbar != null) {
        }

        // To communicate with the player
        if (getPlayer() != null) {
            // Both handlers are passed to the player, msgHandler first and then the notification's
            // handler when a notification instance exists.
            getPlayer().setHandler(msgHandler);
            if (PlayerNotification.getInstance() != null)
                getPlayer().setHandler(PlayerNotification.getInstance().getHandler());
        }

        // Controls, tracker, drawer and bottom bar are set up before the play bar is hidden, and
        // msgFeedHandler is registered with Settings before any feed message can be routed.
        initPlayerControls();

        initTracker();

        initDrawer();

        initButtomNav();

        hidePlayBar();

        Settings.setMainHandler(msgFeedHandler);

        // File and settings access run off the main thread, and the thread only posts message ids,
        // so all fragment creation happens later on msgHandler. With no active categories it posts
        // 310 to queue a database update; otherwise 304 leads to 305 and fragment creation, and
        // 307 loads the ads.
        new Thread(new Runnable() {
            public void run() {
                File f = new File(FragmentsController.this.getApplicationContext().getFilesDir() + "/");
                Config.APP_DIR = f.toString();

                ArrayList<String> category = Settings.getInstance(mContext).getCountryActiveCategories(mCountryCode);
                if (category == null || category.isEmpty()) {
                    // no categories yet: queue the initial update
                    sendPrivateMessage(310);
                }
                else {
                    // create the fragments, then load the ads
                    sendPrivateMessage(304);
                    sendPrivateMessage(307);
                }
            }
        }).start();

        showPlayControls();
    }

    private void initTracker() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread and sends one hit with screen name "Controller/" plus the
                // country code, for example "Controller/SN", and the activity name and code as
                // parameters.
                GoogleAnalyticsApp application = (GoogleAnalyticsApp) getApplication();
                Tracker t = application.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
                // Set screen name.
                t.setScreenName("Controller/" + mCountryCode);
                HashMap<String, String> hitParameters = new HashMap<String, String>();
                hitParameters.put("ACTIVITY", "FragmentsController");
                hitParameters.put("CODE", mCountryCode);
                t.send(hitParameters);
            }
        }).start();
    }

    @Override
    public void updatePlayButton(int res) {
        // The button is looked up again on each call and the change is posted to the view, so
        // callers on any thread can use this; FancyButton gets an icon, ImageView gets an image.
        buttonPlay = mainView.findViewById(R.id.play_button);
        if (buttonPlay != null) {
            final int r = res;
            buttonPlay.post(new Runnable() {
                public void run() {
                    if (buttonPlay instanceof FancyButton) {
                        ((FancyButton) buttonPlay).setIconResource(r);
                    }
                    if (buttonPlay instanceof ImageView) {
                        ((ImageView) buttonPlay).setImageResource(r);
                    }
                }
            });
        }
    }

    public void initServices() {
        // The loading box is shown first and is hidden by createFragments once the fragment list
        // is built.
        showLoadingBox();
        bindToPlaybackService();
        startPurgeService();
        startFeedUpdateService();
        startPlayNotificationService();
        startUploadService();
        startDeepLinkManager();
        startUploadService();
        startUpdateService();
    }

    private void checkMediaUpdate() {
        // Media updates are queued only from the second run on, when settings report an update due
        // and the feed update service instance exists.
        if (mSettings.getCurrentRun() > 1) {
            if (mSettings.shouldUpdate() && FeedUpdateService.getInstance() != null) {
                FeedUpdateService.getInstance().queueStationCode(mCode);
            }
        }
    }

    private void loadCommentsActivity() {
        // The comments screen receives the country code and the last topic stored for that code.
        Intent i = new Intent(this, CommentsActivity.class);
        Bundle args = new Bundle();
        args.putString("code", mCode);
        args.putString("topic", mSettings.getLastTopic(mCode));
        i.putExtras(args);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }


    private void launchHistory() {

        Bundle args = new Bundle();
        // History opens with the local code and the feed_pop category rather than the current
        // country.
        args.putString("feed_code", Config.LOCAL_CODE);
        args.putString("feed_category", getString(R.string.feed_pop));

        Intent intent = new Intent();
        intent.setClass(this, HistoryActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    private void loadAboutBox() {
        AboutDialog about = new AboutDialog(this);
        about.setTitle(getString(R.string.app_name_main));
        about.show();
    }

    private void share() {
        Utils.share(mContext, getString(R.string.share_app_email), getString(R.string.share_app_text));
    }

    private void ConfirmAlert() {
        // Quits at once only when a player exists and is idle; when audio plays, or when there is
        // no player, a dialog asks first, and only its OK button ends the app.
        if (getPlayer() != null && !getPlayer().isPlaying())
            endApplication();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_wait_quit_title);
            builder.setMessage(R.string.alert_wait_quit_message)
                    .setCancelable(false)
                    .setPositiveButton(
                            getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    endApplication();
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void endApplication() {
        // The country screen is ended first when it is alive, then the base class ends this one.
        if (CountryActivity.getInstance() != null)
            CountryActivity.getInstance().endApplication();
        super.endApplication();
    }

    private void initDrawer() {

        // The header is inflated without a parent and only attached to the list below; its avatar,
        // topic tags, background and name views are kept in fields for later refreshes.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = inflater.inflate(R.layout.drawer_header, null, false);
        mAvatarImageView = (ImageView) mHeaderView.findViewById(R.id.ivAvatart);
        mTopicTagGroup = (TagGroup) mHeaderView.findViewById(R.id.ivTopic);
        mHeaderBG = (ImageView) mHeaderView.findViewById(R.id.ivTopicBck);
        mProfileName = (TextView) mHeaderView.findViewById(R.id.tvProfileName);

        // The header is filled before it is attached so the first drawer draw already shows the
        // user's name and avatar.
        populateDrawerHeader(mHeaderView);

        try {
            // only adds a header if there isn't one already
            if (mDrawerList.getHeaderViewsCount() == 0) {
                mDrawerList.addHeaderView(mHeaderView);
            }
        }
        catch (IllegalStateException e) {
            // the drawer remains without a header
            mDrawerHeaderAdded = false;
        }

        // Items and their click handler come before the toggle; setupDrawer needs mDrawerLayout,
        // found in onCreate.
        addDrawerItems();

        setupDrawer();
    }

    private int getBottomNavigationPosition(int id) {
        // Linear search over the library bar's items; returns -1 when the id is absent or when the
        // layout has no such bar. With items home, news, find, news gives 1.
        if (mBottomNavigation != null) {
            int count = mBottomNavigation.getMenuItemCount();
            for (int i = 0; i < count; i++) {
                if (mBottomNavigation.getMenuItemId(i) == id)
                    return i;
            }
            return -1;
        }
        return -1;
    }

    public void resetUnviewBadge() {
        // The stored count is reset, then message 312 asks the handler to refresh the badge.
        Settings.getInstance(mContext).resetUnviewCount();
        sendPrivateMessage(312);
    }

    public void addAndUpdateUnviewBadge(int count) {
        // Zero and negative counts are ignored, so no settings write or badge refresh happens for
        // them.
        if (count > 0) {
            Settings.getInstance(mContext).updateUnviewCount(count);
            updateUnviewBadge();
        }
    }

    public void updateUnviewBadge() {
        sendPrivateMessage(312);
    }

    private void updateNewsBadge() {
        if (mBottomNavigation != null) {

        }
    }

    private void initButtomNav() {

        mBottomNavigation = (BottomNavigation) findViewById(R.id.BottomNavigation);
        // The layout may hold either bar, and each found one is wired. The library bar routes
        // through handleButtomItemSelected and the support bar through onOptionsItemSelected, so
        // both use the same action ids.
        if (mBottomNavigation != null) {
            mBottomNavigation.setOnMenuItemClickListener(new BottomNavigation.OnMenuItemSelectionListener() {
                @Override
                public void onMenuItemSelect(int i, int i1, boolean b) {
                    handleButtomItemSelected(i);
                }

                @Override
                public void onMenuItemReselect(int i, int i1, boolean b) {

                }
            });
        }
        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
        if (mBottomNavigationView != null) {
            // Shift mode is turned off before the listener is attached; the listener always
            // returns true, so the tapped item is shown as selected.
            BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
            mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    onOptionsItemSelected(item);
                    return true;
                }
            });
        }
        updateNewsBadge();
    }

    private void initAvatarImage(View v) {

        // A tap on the avatar opens the user's profile. The default avatar is set first, so it
        // stays when the URL load fails or throws NoClassDefFoundError, which is swallowed here.
        if (mAvatarImageView != null) {
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadMyUserProfile();
                }
            });
            if (mAvatarImageView != null) {
                mAvatarImageView.setImageResource(R.drawable.default_avatar);
                String avatar_url = mSettings.getMyAvatarUrl();
                try {
                    // The same call also receives the header background view.
                    loadImage(mAvatarImageView, avatar_url, R.drawable.default_avatar, mHeaderBG);
                }
                catch (NoClassDefFoundError e) {

                }

            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sellenor.afriquelive.BaseActivity#onGetToken(boolean)
     */
    @Override
    public void onGetToken(boolean found) {
        // The header views must be touched on the UI thread, so the refresh is posted through
        // runOnUiThread, which runs at once when already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                populateDrawerHeader(mHeaderView);
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sellenor.afriquelive.BaseActivity#onProfileUpdate(boolean)
     */
    @Override
    public void onProfileUpdate(boolean found) {
        // Same refresh as onGetToken, run after a profile change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                populateDrawerHeader(mHeaderView);
            }
        });
    }

    private void populateDrawerHeaderAfterGrant(View v) {
        // An empty nickname shows the anonymous string; a null nickname leaves the name view as it
        // is.
        if (mProfileName != null && mSettings.getUserNickname() != null) {
            mProfileName
                    .setText(mSettings.getUserNickname().equals("") ? getString(R.string.anonymous)
                            : mSettings.getUserNickname());

        }

        initAvatarImage(v);
    }

    private void populateDrawerHeader(View v) {
        populateDrawerHeaderAfterGrant(v);

        if (mSettings.getUserNickname() != null) {
            // The tag group shows a single tag with the nickname, or the anonymous string when it
            // is empty, and tapping it opens the profile like the avatar does.
            mTopicTagGroup
                    .setTags(new String[]{mSettings.getUserNickname().equals("") ? getString(R.string.anonymous)
                            : mSettings.getUserNickname()});
            mTopicTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                /*
                 * (non-Javadoc)
                 *
                 * @see
                 * com.sellenor.afriquelive.uiutils.TagGroup.OnTagClickListener
                 * #onTagClick(java.lang.String)
                 */
                @Override
                public void onTagClick(String tag) {
                    loadMyUserProfile();
                }
            });

        }

        initAvatarImage(v);

    }

    private void addDrawerItems() {
        // Resolves a drawable named after the lower-case country code, so code "SN" looks up
        // drawable "sn"; getIdentifier returns 0 when none exists. A drawer row whose icon equals
        // this id opens the country change instead of an action.
        final int chanCountryRes = mContext.getResources().getIdentifier(
                mContext.getPackageName() + ":drawable/" + mCode.toLowerCase(), null, null);
        List<Integer> res = AppUtils.getDrawerItems(this, mCode);
        mDrawerAdapter = new DrawerAdapter(this, AppUtils.getDrawerItem(this), mCountryCode, res);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are dispatched by the icon resource in their view holder; rows without a
                // holder tag are ignored.
                DrawerAdapter.ViewHolder tag = (DrawerAdapter.ViewHolder) view.getTag();
                if (tag != null) {
                    if (tag.res == chanCountryRes) {
                        changeCountry();
                    }
                    else {
                        // When no header could be added the position is one lower than with a
                        // header, so it is raised by one.
                        int pos = position;
                        if (!mDrawerHeaderAdded)
                            pos++;
                        switch (tag.res) {

                            case (R.drawable.action_history):
                                launchHistory();
                                break;
                            case (R.drawable.ic_action_sendletter):
                                loadCommentsActivity();
                                break;
                            case R.drawable.ic_action_share:
                                share();
                                break;
                            case (R.drawable.ic_action_info):
                                loadAboutBox();
                                break;
                            case (R.drawable.ic_action_privacy):
                                openPrivacy();
                                break;
                            case (R.drawable.ic_action_terms):
                                openTerms();
                                break;
                            case (R.drawable.ic_exit):
                                ConfirmAlert();
                                break;
                            case (R.drawable.ic_bookmark_black):
                                loadFavoritesFragments();
                                break;
                            case (R.drawable.action_settings):
                                showSettings();
                                break;
                            case (R.drawable.ic_person_add_black_24dp):
                                // The invite item does nothing unless the show_invite_rewards
                                // resource is true.
                                if (getResources().getBoolean(R.bool.show_invite_rewards)) {
                                    sendInvitationActivity();
                                }
                                break;
                        }

                        // The drawer closes after every item except the country change, which
                        // finishes the activity instead.
                        closeDrawer();
                    }
                }
            }
        });
    }

    private void changeCountry() {
        // The launcher is started only when its activity is not alive, after the saved country is
        // reset, with CLEAR_TOP and SINGLE_TOP so an existing instance is reused; a missing
        // activity is ignored. The activity finishes in both cases.
        if (StarterActivity.getLauncheActivity() == null) {
            Intent intent = new Intent();
            intent.setClass(this, StarterActivity.getLauncherClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mSettings.resetSelectedCountry();
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
            }
        }
        finish();
    }

    private void setupDrawer() {

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }
        };

        // The toggle's own indicator is off; the home button is handled in onOptionsItemSelected
        // under android.R.id.home, which opens and closes the drawer.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_menu);

    }

    private void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {
        // After the back stack pops, the bottom bar is synced to the fragment now on top.
        super.onBackPressed();
        updateButtomNav();
    }

    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String fragmentTag = null;
        Fragment currentFragment = null;

        // get current fragment;
        try {
            // The top back-stack entry is at count minus one, for example index 2 of 3 entries. On
            // an empty stack the index stays 0, getBackStackEntryAt throws, and the catch returns
            // null; an unnamed entry also yields null.
            int index = Math.max(0, fragmentManager.getBackStackEntryCount() - 1);
            FragmentManager.BackStackEntry entry = fragmentManager
                    .getBackStackEntryAt(index);
            fragmentTag = entry.getName();
            if (fragmentTag != null)
                currentFragment = fragmentManager
                        .findFragmentByTag(fragmentTag);
        }
        catch (Exception e) {
            // no back stack ?
        }
        return currentFragment;
    }

    private void updateButtomNav() {
        Fragment fragmentAfterBackPress = getCurrentFragment();

        if (FragmentsController.this != null) {
            // A null top fragment and the home fragment both select home on whichever bars exist.
            if (fragmentAfterBackPress == null || fragmentAfterBackPress instanceof HomeFragment) {
                // No fragment on the back stack: select home.
                if (mBottomNavigation != null) {
                    int pos = getBottomNavigationPosition(R.id.action_home);
                    if (pos != -1)
                        mBottomNavigation.setSelectedIndex(pos, true);
                }
                if (mBottomNavigationView != null)
                    mBottomNavigationView.getMenu().findItem(R.id.action_home).setChecked(true);
                mLastMenuButtomClicked = R.id.action_home;
            }
            // Each known fragment type maps to one bottom item on both bars, and the chosen id is
            // stored in mLastMenuButtomClicked. Station fragments and any other type also map to
            // home.
            if (fragmentAfterBackPress != null) {
                // Select the item matching the current fragment.
                if (fragmentAfterBackPress instanceof VertChannelsFragment) {
                    if (mBottomNavigation != null) {
                        int pos = getBottomNavigationPosition(R.id.action_news);
                        if (pos != -1)
                            mBottomNavigation.setSelectedIndex(pos, true);
                    }
                    if (mBottomNavigationView != null)
                        mBottomNavigationView.getMenu().findItem(R.id.action_news).setChecked(true);
                    mLastMenuButtomClicked = R.id.action_news;
                }

                else if (fragmentAfterBackPress instanceof StationFindFragment) {
                    if (mBottomNavigation != null) {
                        int pos = getBottomNavigationPosition(R.id.action_find);
                        if (pos != -1)
                            mBottomNavigation.setSelectedIndex(pos, true);
                    }
                    if (mBottomNavigationView != null)
                        mBottomNavigationView.getMenu().findItem(R.id.action_find).setChecked(true);
                    mLastMenuButtomClicked = R.id.action_find;
                }

                else if (fragmentAfterBackPress instanceof StationFavoritesFragment) {
                    if (mBottomNavigation != null) {
                        int pos = getBottomNavigationPosition(R.id.action_favorites);
                        if (pos != -1)
                            mBottomNavigation.setSelectedIndex(pos, true);
                    }
                    if (mBottomNavigationView != null)
                        mBottomNavigationView.getMenu().findItem(R.id.action_favorites).setChecked(true);
                    mLastMenuButtomClicked = R.id.action_favorites;
                }

                else if (fragmentAfterBackPress instanceof StationFragment) {
                    // Station lists map to the home item.
                    if (mBottomNavigation != null) {
                        int pos = getBottomNavigationPosition(R.id.action_home);
                        if (pos != -1)
                            mBottomNavigation.setSelectedIndex(pos, true);
                    }
                    if (mBottomNavigationView != null)
                        mBottomNavigationView.getMenu().findItem(R.id.action_home).setChecked(true);
                    mLastMenuButtomClicked = R.id.action_home;
                }

                else if (fragmentAfterBackPress instanceof UsersFragment) {
                    if (mBottomNavigation != null) {
                        int pos = getBottomNavigationPosition(R.id.action_users);
                        if (pos != -1)
                            mBottomNavigation.setSelectedIndex(pos, true);
                    }
                    if (mBottomNavigationView != null)
                        mBottomNavigationView.getMenu().findItem(R.id.action_users).setChecked(true);
                    mLastMenuButtomClicked = R.id.action_users;
                }
                else {
                    // Any fragment type not listed above falls back to the home item.
                    if (mBottomNavigation != null) {
                        int pos = getBottomNavigationPosition(R.id.action_home);
                        if (pos != -1)
                            mBottomNavigation.setSelectedIndex(pos, true);
                    }
                    if (mBottomNavigationView != null)
                        mBottomNavigationView.getMenu().findItem(R.id.action_home).setChecked(true);
                    mLastMenuButtomClicked = R.id.action_home;
                }

            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The drawer indicator is synced after the activity restores its state; mDrawerToggle is
        // set by initDrawer in onCreate, so it is non-null here.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on so the toggle can update its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void createRadioFragment(String cat_code, String title) {
        HashMap<String, Object> mRadioMap = new HashMap<>();
        mRadioMap.put("Title", title);
        mRadioMap.put("code", mCountryCode);
        mRadioMap.put("catCode", cat_code);
        mRadioMap.put("type", "ratio");
        mRadioMap.put("country_name", mCountryName);
        mRadioMap.put("category", "Radio");
        mRadioMap.put("station_name", mStationName);
        mRadioMap.put("station_url", mStationUrl);
        mRadioMap.put("station_br", mStationBr);
        mRadioMap.put("on_chat_message", mOnChatMessage);
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("code", mCountryCode);
        args.putString("catCode", cat_code);
        args.putString("category", "Radio");
        args.putString("country_name", mCountryName);
        args.putString("station_name", mStationName);
        args.putString("station_url", mStationUrl);
        args.putString("station_br", mStationBr);

        args.putSerializable("radio", mRadioMap);
        // The channel code picks the fragment class: AL5 gives the discover home, AL8, AL9 and
        // AL10 give the discover station list, and every other code, for example AL3, gives a
        // plain station list.
        if (cat_code.equals("AL5")) {
            mRadioMap.put("Fragment", DiscoverHomeFragment.newInstance("Radio", args));
        }
        else if (cat_code.equals("AL8")) {
            mRadioMap.put("Fragment", DiscoverStationFragment.newInstance("Radio", args));
        }
        else if (cat_code.equals("AL9")) {
            mRadioMap.put("Fragment", DiscoverStationFragment.newInstance("Radio", args));
        }
        else if (cat_code.equals("AL10")) {
            mRadioMap.put("Fragment", DiscoverStationFragment.newInstance("Radio", args));
        }
        else {
            mRadioMap.put("Fragment", StationFragment.newInstance("Radio", args));
        }
        // Entries are appended in call order, which is the order of the Config maps' key sets
        // walked in createFragments.
        mFragmentList.add(mRadioMap);
    }

    private void createTVFragment() {
        HashMap<String, Object> tvMap = new HashMap<>();
        tvMap.put("Title", getString(R.string.tv));
        tvMap.put("code", mCountryCode);
        tvMap.put("catCode", "AL7");
        tvMap.put("type", "ratio");
        tvMap.put("country_name", mCountryName);
        tvMap.put("category", "TV");
        tvMap.put("station_name", mStationName);
        tvMap.put("station_url", mStationUrl);
        tvMap.put("station_br", mStationBr);
        tvMap.put("on_chat_message", mOnChatMessage);
        Bundle args = new Bundle();
        args.putString("Title", getString(R.string.tv));
        args.putString("code", mCountryCode);
        args.putString("catCode", "AL7");
        args.putString("category", "TV");
        args.putString("country_name", mCountryName);
        args.putString("station_name", mStationName);
        args.putString("station_url", mStationUrl);
        args.putString("station_br", mStationBr);
        args.putSerializable("radio", tvMap);
        // The TV entry always carries catCode AL7 and the tv string as its title, so
        // getCategoryFragment("AL7") finds it.
        tvMap.put("Fragment", TVStationFragment.newInstance(getString(R.string.tv), args));
        mFragmentList.add(tvMap);
    }

    private void createFeedFragments() {
        boolean tvList = false;
        if (mTVs != null && !mTVs.isEmpty()) {
            tvList = true;
        }
        category_list = Settings.getInstance(mContext).getCountryActiveCategories(mCountryCode);
        // Position counts tabs from 1, or from 2 when the country has TV stations, and goes up by
        // one per category; the matching category's position is stored in default_position.
        int position = 1;
        if (tvList)
            position = 2;
        if (category_list != null) {
            // The feed entries start right after all the channel entries added so far.
            mFirstFeedPosition = mFragmentList.size();
            for (String cat : category_list) {
                Bundle b = null;
                // Only the category equal to the notification's category receives the notification
                // bundle; with categories ["Sport", "Politics"] and a notification category
                // "politics", only the second fragment gets it.
                if (mFeedNotifCategory != null && mFeedNotifCategory.equals(cat.toLowerCase())) {
                    default_position = position;
                    b = mNotificationBunble;
                }
                addFeedFragment(cat, b);
                position++;
            }
        }
    }

    private HashMap<String, Object> addFeedFragment(String cat, Bundle b) {
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("Title", getString(R.string.feed));
        entry.put("code", mCountryCode);
        entry.put("country_name", mCountryName);
        entry.put("category", Utils.capitalizeFirstLetter(cat));
        entry.put("feed_category", cat.toLowerCase());
        entry.put("station_name", "");
        entry.put("station_url", "");
        entry.put("station_br", "");
        entry.put("type", "feed");
        if (b != null)
            entry.put("FeedBundle", b);
        Bundle args = new Bundle();
        args.putInt("feed_number", 1);
        args.putString("feed_code", mCountryCode);
        args.putString("feed_category", cat.toLowerCase());
        args.putString("feed_name", getString(R.string.feed));
        args.putInt("layout_view", R.layout.fragment_evert_channels);
        args.putString("int_id", getString(R.string.interstitial_ad_unit_id));
        args.putBundle("FeedBundle", b);

        // The fragment is created by class name with the arguments, which hold the lower-case
        // category, the country code, the layout and the interstitial unit id.
        entry.put("Fragment",
                Fragment.instantiate(FragmentsController.this, VertChannelsFragment.class.getName(), args));
        // Keyed by lower-case category; a second call for the same category replaces the earlier
        // fragment in the map.
        channelsMap.put(cat.toLowerCase(), (VertChannelsFragment) entry.get("Fragment"));
        // Only the first feed entry joins mFragmentList; every entry goes to mFeedFragments. With
        // three categories, mFragmentList gets one feed entry and mFeedFragments three, and
        // getFeedFragment swaps the requested one into that slot.
        if (!getResources().getBoolean(R.bool.loads_news)) {
            default_position = 0;
            if (mFeedFragments.isEmpty())
                mFragmentList.add(entry);

            mFeedFragments.add(entry);
        }
        else {
            default_position = 0;
            if (mFeedFragments.isEmpty())
                mFragmentList.add(entry);

            mFeedFragments.add(entry);
        }
        return entry;
    }

    /**
     * Matching is on "category" with case ignored, and the first match wins. With loads_news off,
     * the match takes the place of the first mFragmentList entry whose Title equals the feed
     * string; with it on, the match takes the place of the first feed entry, at mFirstFeedPosition.
     * Nothing happens when no entry has that title.
     */
    private Fragment getFeedFragment(String tag) {
        // Walks mFeedFragments but changes mFragmentList; returns null when no feed entry has the
        // requested category.
        if (!mFragmentList.isEmpty()) {
            for (Map<String, Object> entry : mFeedFragments) {
                if (((String) entry.get("category")).toLowerCase().equals(tag.toLowerCase())) {
                    // First news/feed fragment found
                    if (!getResources().getBoolean(R.bool.loads_news)) {
                        int pos = -1;
                        for (Map<String, Object> f_entry : mFragmentList) {
                            if (((String) f_entry.get("Title")).toLowerCase()
                                    .equals(getString(R.string.feed).toLowerCase())) {
                                pos = mFragmentList.indexOf(f_entry);
                                break;
                            }
                        }
                        if (pos >= 0) {
                            mFragmentList.remove(pos);
                            mFragmentList.add(pos, (HashMap<String, Object>) entry);
                        }
                    }
                    else {
                        mFragmentList.remove(mFirstFeedPosition);
                        mFragmentList.add(mFirstFeedPosition, (HashMap<String, Object>) entry);
                    }
                    return (Fragment) entry.get("Fragment");
                }
            }
        }
        return null;
    }

    private void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Popping by the first entry's id with the inclusive flag empties the whole stack; the
            // pop runs asynchronously, and pushFragment flushes it before pushing.
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void loadNewsFragment(int index) {
        setTitle(R.string.action_news);
        try {
            // A null or too short category_list, or an unknown category, throws inside the try;
            // the catch prints it and nothing is pushed. The back-stack tag is the fragment's own
            // category.
            mNews = getFeedFragment(category_list.get(index));
            if (mNews != null && !mButtomFragments.contains(mNews))
                mButtomFragments.add(mNews);
            pushFragment(mNews, ((VertChannelsFragment) mNews).getCategory());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadFindStation() {
        setTitle(R.string.action_find);
        try {
            // Created on first use and reused afterwards, so its state survives switching tabs.
            if (mStationFindFragment == null) {
                mStationFindFragment = new StationFindFragment();
                mButtomFragments.add(mStationFindFragment);
            }
            pushFragment(mStationFindFragment, "FindFragment");
        }
        catch (Exception e) {

        }
    }

    private void loadUsersFragments() {
        setTitle(R.string.action_users);
        try {
            if (mUsersFragment == null) {
                mUsersFragment = new UsersFragment();
                mButtomFragments.add(mUsersFragment);
            }
            pushFragment(mUsersFragment, "loadUsersFragments");
        }
        catch (Exception e) {

        }
    }

    private void loadFavoritesFragments() {
        setTitle(R.string.action_favorite);
        try {
            // The favorites list uses the fixed code and catCode "FAV" instead of the country
            // code.
            if (mRadioFavoriteFragment == null) {
                Bundle args = new Bundle();
                args.putString("Title", getString(R.string.favorites));
                args.putString("code", "FAV");
                args.putString("catCode", "FAV");
                args.putString("category", "Radio");
                mRadioFavoriteFragment = StationFavoritesFragment.newInstance("Radio", args);
                mButtomFragments.add(mRadioFavoriteFragment);
            }
            pushFragment(mRadioFavoriteFragment, "StationFavorites");
        }
        catch (Exception e) {

        }
    }

    private void reloadHomeFragment() {
        setTitle(R.string.action_home);

        try {
            // Everything above the base home fragment is popped.
            clearBackStack(); // pop everything
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // mHomeFragment is set only by loadHomeFragment, so before createFragments has run
            // this call only clears the back stack.
            if (mHomeFragment != null)
                pushFragment(mHomeFragment, "HomeFragment");
        }
        catch (Exception e) {

        }
    }

    private void loadHomeFragment() {
        setTitle(R.string.action_home);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        try {
            // The first call adds home without a back-stack entry, so it is the base beneath every
            // later push and back never removes it.
            if (mHomeFragment == null) {
                Bundle b = new Bundle();
                b.putString("code", mCountryCode);
                mHomeFragment = (HomeFragment) HomeFragment.newInstance("", b);
                try {
                    ft.add(R.id.fragment_container, mHomeFragment, "HomeFragment").commit();
                }
                catch (Exception e) {
                    // do nothing
                }
                mButtomFragments.add(mHomeFragment);
            }
            else {

                // A home fragment that is already added is left as it is, and mCurrentMainFragment
                // is not updated on that path.
                if (mHomeFragment.isAdded()) {
                    return;
                }
                try {
                    // A detached home fragment replaces the container's content and gets an
                    // unnamed back-stack entry.
                    ft.replace(R.id.fragment_container, mHomeFragment, "HomeFragment");
                    ft.addToBackStack(null);
                }
                catch (Exception e) {

                }

                ft.commit();
            }
            // Reached after the first add or the replace.
            mCurrentMainFragment = mHomeFragment;
        }
        catch (Exception e) {

        }
    }

    private void createFragments() {

        getRegToken();

        mTVs = stationDao.getTVByCountry(mCountryCode);

        // Both lists are new and synchronized on each call; message 305 calls this only while
        // mFragmentList is null or empty.
        mFragmentList = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
        mFeedFragments = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
        // Channels come in three passes, main, added and discover, and then the feeds, so
        // mFirstFeedPosition equals the number of channel entries. AL7 becomes the TV screen, and
        // only when the show_tv resource is true.
        for (String code : Config.CHANNELS.keySet()) {
            String name = getString(Config.CHANNELS.get(code));
            // An alternate name wins over the string resource; AL1's alternate is set in onCreate
            // from the country name or the main button label.
            if (Config.CHANNELS_ALT.containsKey(code))
                name = Config.CHANNELS_ALT.get(code);
            if (code.equals("AL7")) {
                // we create a TV fragment
                if (getResources().getBoolean(R.bool.show_tv))
                    createTVFragment();
            }
            else
                createRadioFragment(code, name);
        }

        // Added channels and discover channels always become radio or discover fragments, whatever
        // their codes.
        for (String code : Config.CHANNELS_ADD.keySet()) {
            String name = getString(Config.CHANNELS_ADD.get(code));
            createRadioFragment(code, name);
        }

        for (String code : Config.CHANNELS_DISCOVER.keySet()) {
            String name = getString(Config.CHANNELS_DISCOVER.get(code));
            createRadioFragment(code, name);
        }

        // Feeds are built last because they need mTVs and the channel entries; the loading box
        // hides, home appears, a pending alarm starts playback, and 519 then opens the news screen
        // if one was requested.
        createFeedFragments();
        hideLoadingBox();
        loadHomeFragment();
        handleAlarmStation();
        // then open the news if requested
        sendPrivateMessage(519);
    }

    private void handleGotoNews() {
        // One-shot: the flag is cleared first, then the news screen at mNewsIndex opens and the
        // news item is checked on the support bar.
        if (mGotoNews) {
            mGotoNews = false;
            loadNewsFragment(mNewsIndex);
            if (mBottomNavigationView != null)
                mBottomNavigationView.getMenu()
                        .findItem(R.id.action_news).setChecked(true);
        }
    }

    private void handleAlarmStation() {
        // One-shot alarm start: only when a player exists and is idle, the logo and name from the
        // launch data are set before the play signal for the station URL.
        if (onAlarm) {
            onAlarm = false;
            if (getPlayer() != null && !getPlayer().isPlaying()) {
                setStationLogo(mStationLogoUrl);
                getPlayer().setCurrentStationName(mStationName);
                getPlayer().setCurrentStationLogo(mStationLogoUrl);
                getPlayer().sendPlaySignal(mStationUrl);
            }
        }
    }

    /**
     * "feed_entry" must be a Map of strings; anything else makes the cast throw and the feed view
     * is skipped.
     */
    private void loadNotificationFeed() {
        // Message 511 calls this, once, right after the fragments are built.
        if (mNotificationBunble == null || mNotificationBunble.isEmpty()) {
            // no feed data, do nothing
        }
        else {
            Intent i = new Intent(this, FeedViewActivity.class);
            // NEW_TASK, SINGLE_TOP and CLEAR_TOP are set so an existing feed view on top is reused
            // instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The whole notification bundle is copied first, and the fields read from "feed_entry"
            // and the bundle then overwrite keys of the same name.
            i.putExtras(mNotificationBunble);
            Map<String, String> entry;
            try {
                entry = (Map<String, String>) mNotificationBunble.get("feed_entry");
            }
            catch (Exception e) {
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

            // The feed view is started with DieOnDestroy set to true.
            i.putExtra("DieOnDestroy", true);
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    /**
     * Accesseur singleton
     * @see #instance
     * @return {@linkplain #instance}
     */
    public static FragmentsController getInstance() {
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows no items; items reach onOptionsItemSelected
        // only from the support bottom bar and the home button.
        return true;
    }

    /**
     * Last selected bottom navigation item
     */
    private int mLastMenuButtomClicked = -1;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Bottom-bar ids open their screens and the share, terms and privacy ids open their
        // actions, then fall through to the drawer toggle's result after the switch. Share, endFab
        // and the home button return true at once.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_news:
                loadNewsFragment(mNewsIndex);
                break;
            case R.id.action_home:
                reloadHomeFragment();
                break;
            case R.id.action_find:
                loadFindStation();
                break;
            case R.id.action_users:
                loadUsersFragments();
                break;
            case R.id.action_favorites:
                loadFavoritesFragments();
                break;
            case R.id.action_share:
                sendInvitationActivity();
                return true;

            case R.id.action_terms:
                openTerms();
                break;

            case R.id.action_privacy:
                openPrivacy();
                break;
            case R.id.endFab:
                return true;
            // The home button toggles the start drawer itself, because the toggle's indicator is
            // disabled in setupDrawer.
            case android.R.id.home:
                if (mDrawerLayout != null) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.START))
                        mDrawerLayout.closeDrawer(Gravity.START);
                    else
                        mDrawerLayout.openDrawer(Gravity.START);

                }
                return true;
        }

        // Ids that break out of the switch, and unknown ids, are passed to the drawer toggle,
        // whose result is returned.
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    public boolean handleButtomItemSelected(int id) {
        switch (id) {
            case R.id.action_home:
                reloadHomeFragment();
                break;
            case R.id.action_news:
                loadNewsFragment(mNewsIndex);
                break;
            case R.id.action_find:
                loadFindStation();
                break;
            case R.id.action_users:
                loadUsersFragments();
                break;
            case R.id.action_favorites:
                loadFavoritesFragments();
                break;
        }

        // Returns false for every id; ids other than the five bottom-bar actions do nothing.
        return false;
    }

    /**
     * Every push replaces the container and goes on the back stack under tag; a null tag falls
     * back to fragment.toString() for the tag, but the back stack entry is then unnamed. A
     * fragment already shown in the container is not replaced by itself: support-v4 r7 would
     * remove and add it again, and popping that entry destroys it for good; the entry stays empty,
     * as the later support library makes it.
     */
    protected void pushFragment(Fragment fragment, String tag) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                // pops queued by clearBackStack run first, so the check below sees what is shown
                fragmentManager.executePendingTransactions();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if (ft != null) {
                    if (fragment.isAdded() && fragment.getId() == R.id.fragment_container) {
                        // already shown: nothing to replace
                    }
                    else if (tag != null) {
                        ft.replace(R.id.fragment_container, fragment, tag);
                    }
                    else {
                        ft.replace(R.id.fragment_container, fragment, "" +
                                fragment);
                    }

                    // The entry is added even when the fragment is already shown, so back then
                    // removes only an empty entry.
                    ft.addToBackStack(tag);
                    ft.commit();
                    // The commit is flushed at once so that updateButtomNav, which reads the back
                    // stack right after, sees this entry on top.
                    fragmentManager.executePendingTransactions();
                }
                // The current fragment and the bottom bar are updated even when the transaction
                // could not be created.
                mCurrentMainFragment = fragment;
                updateButtomNav();
            }
        }
    }

    Fragment getCategoryFragment(String code) {
        Fragment fragment = null;
        if (code != null && mFragmentList != null && !mFragmentList.isEmpty()) {
            for (HashMap<String, Object> entry : mFragmentList) {
                // Returns the first entry whose catCode equals the code, case-sensitive; feed
                // entries have no catCode and never match. A null code or an empty list gives
                // null.
                if (entry.containsKey("catCode")) {
                    String c = (String) entry.get("catCode");
                    if (c != null && c.equals(code))
                        return (Fragment) entry.get("Fragment");
                }
            }
        }
        return fragment;
    }

    private void loadCategoryFragment(Fragment f, String code) {
        if (f != null) {
            pushFragment(f, code);
        }
    }

    @Override
    public void onCategoryClick(Categorie categorie) {
        if (categorie != null) {
            // Unknown codes do nothing; a match sets the title to the category name and is pushed
            // with the code as its back-stack tag.
            Fragment f = getCategoryFragment(categorie.getCode());
            if (f != null) {
                setTitle(categorie.getName());
                loadCategoryFragment(f, categorie.getCode());
            }
        }

    }

    private void getRegToken() {
        getToken(mRegCode);
    }

    private void doDbUpdateBeforeLoad() {
        // Queues the country with the update service when it runs; message 311, handled below,
        // posts 305 to build the fragments.
        if (FeedUpdateService.getInstance() != null) {
            FeedUpdateService.getInstance().queueStationCode(mCountryCode);
        }
    }

    private void doDbUpdate() {
        // Goes through the queue, so messages already posted, such as 307, are handled before 305
        // builds the fragments.
        sendPrivateMessage(305);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void updatePlayerActionBar() {
        // Nothing changes without a player; setStationTitle and setStationLogo ignore null or
        // empty values.
        if (getPlayer() != null) {
            setStationTitle(getPlayer().getCurrentTitle());
            setStationLogo(getPlayer().getCurrentStationLogo());
        }
    }

    @Override
    protected void initPlayerControls() {
        // The play button must exist in mainView. Clicks go through message 90 instead of calling
        // toggleStation directly, so toggles run one at a time on the handler.
        buttonPlay = mainView.findViewById(R.id.play_button);
        // The debounced listener decides which taps lead to onDebouncedClick.
        buttonPlay.setOnClickListener(new OnDebouncedClickListener() {

            @Override
            public void onDebouncedClick(View v) {
                // toggle play/stop
                sendPrivateMessage(90);
            }
        });
        if (getPlayer() != null) {
            if (getPlayer().isPlaying()) {
                updatePlayButton(R.drawable.ic_pause_circle_outline_white_24dp);
            }

            setStationTitle(getPlayer().getCurrentTitle());
            setStationLogo(getPlayer().getCurrentStationLogo());
            // When already playing, message 100 goes to the front of the queue so the title and
            // vumeter show before other queued messages are handled.
            if (getPlayer().isPlaying()) {
                Bundle b = new Bundle();
                b.putInt("MSG_ID", 100);
                Message msg = msgHandler.obtainMessage();
                msg.setData(b);
                msgHandler.sendMessageAtFrontOfQueue(msg);
            }
        }
    }

    private synchronized void toggleStation() {
        // Synchronized, and a missing player makes it do nothing; Play needs a player and is only
        // reached here after that check.
        if (getPlayer() != null) {
            if (getPlayer().isPlaying()) {
                Stop();
            }
            else {
                Play();
            }
        }
    }

    public void selectNewsFromTag(int tag) {
        // Stores the index so later news taps open the same category.
        mNewsIndex = tag;
        loadNewsFragment(mNewsIndex);
    }

    public String getPlayingUrl() {
        // Both return a default, null or false, when no player is bound.
        return getPlayer() == null ? null : getPlayer().getPlayedUrl();
    }

    public boolean isPlaying() {
        return getPlayer() == null ? false : getPlayer().isPlaying();
    }

    private void openStation(Station aRadio) {
        if (aRadio != null) {
            HashMap<String, String> aStation = aRadio.toMap();
            String logo = aRadio.getImage();
            // A logo without an http or https scheme is treated as a file name and gets a fixed
            // base address in front; a logo such as "abc.png" becomes that base plus "abc.png".
            if (logo != null && !logo.contains("http://") && !logo.contains("https://"))
                logo = "http://media.example/img/radio_icon/" + logo;
            if (PlaybackService.getInstance() != null)
                PlaybackService.getInstance().setCurrentStationLogo(logo);
            Intent i = new Intent(mContext, PlayerActivity.class);
            i.putExtra("media", aStation);
            mContext.startActivity(i);
        }
    }

    public String Play() {

        // Replays the player's last URL and title; nothing is sent when no URL was played yet.
        // Returns the title, which may be null.
        currentStationUrl = getPlayer().getPlayedUrl();
        currentStation = getPlayer().getCurrentTitle();

        if (currentStationUrl != null) {
            if (currentStation != null && !currentStation.equals("")) {
                setStationTitle(currentStation);
            }
            // nothing to do while buffering
            if (!getPlayer().isBuffering()) {

                // While buffering no signal is sent; when playing, stop comes before play, so a
                // tap restarts the same stream.
                if (getPlayer().isPlaying())
                    getPlayer().sendStopSignal();
                getPlayer().sendPlaySignal(currentStationUrl);
            }
        }
        return currentStation;
    }

    public void Stop() {
        // The icon and spinner change before the stop signal, so the UI shows stopped even when
        // the player is missing.
        updatePlayButton(R.drawable.ic_play_circle_outline_white_24dp);
        if (loadingRadio != null)
            loadingRadio.post(new Runnable() {

                @Override
                public void run() {
                    loadingRadio.setVisibility(View.INVISIBLE);
                }
            });
        if (getPlayer() != null) {
            getPlayer().sendStopSignal();
        }
    }

    @Override
    public void setStationTitle(final String title) {
        // Null or empty titles are ignored entirely, the notification included.
        if (title != null && !title.equals("")) {
            textViewTitle = (TextView) mainView.findViewById(R.id.tvStationName);
            if (textViewTitle != null) {
                textViewTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        // The text is set as SPANNABLE first so that formatTitle can read it back
                        // and return a styled copy; a null result keeps the plain text.
                        textViewTitle.setText(title, TextView.BufferType.SPANNABLE);
                        Spannable WordtoSpan = Utils.formatTitle(textViewTitle.getText());
                        if (WordtoSpan != null)
                            textViewTitle.setText(WordtoSpan);
                    }
                });
                // Tapping the title opens the playing station's screen.
                textViewTitle.setOnClickListener(mOnPlayTitleClick);
            }
            if (PlayerNotification.getInstance() != null)
                PlayerNotification.getInstance().setStationName(title);
        }
    }

    @Override
    public void setStationLogo(final String logo_url) {
        // Null or empty URLs are ignored, so a missing logo keeps the previous one.
        if (logo_url != null && !logo_url.equals("")) {
            if (PlayerNotification.getInstance() != null)
                PlayerNotification.getInstance().setStationLogo(logo_url);

            ivStationLogo = (ImageView) mainView.findViewById(R.id.ivStationLogo);

            if (ivStationLogo != null) {
                ivStationLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        // A drawable the loader already has is set directly.
                        Drawable logo_drawable = imageLoader.getDrawableFromUrl(logo_url);
                        if (logo_drawable != null) {
                            ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(logo_url));
                        }
                        else {
                            // Otherwise the URL is stored as the view's tag before the loader is
                            // asked to display it in the view.
                            ivStationLogo.setTag(logo_url);
                            imageLoader.DisplayImage(logo_url,
                                    FragmentsController.this,
                                    ivStationLogo);
                        }
                    }
                });
                ivStationLogo.setOnClickListener(mOnPlayTitleClick);
            }
        }
    }

    View.OnClickListener mOnPlayTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getPlayer() != null) {
                String url = getPlayer().getPlayedUrl();
                String code = mCode;
                // The station is found by the country code and the played URL; when no station
                // matches, nothing opens.
                Station station = stationDao.getStationByURL(code, url);
                if (station != null)
                    openStation(station);
            }
        }
    };

    /**
     * Sends a message to every registered channel fragment handler
     *
     * @param msg_id
     * @param bundle
     */
    public void sendBroadcastFragmentsMessage(int msg_id, Bundle bundle) {
        // Keys are looked up in lower case, as addFeedFragment stores them.
        if (channelsMap != null) {
            // Each category fragment with a handler gets its own message; fragments whose handler
            // is null are skipped.
            for (String cat : channelsMap.keySet()) {
                Handler currentHandler = channelsMap.get(cat.toLowerCase()).getHandler();
                if (currentHandler != null) {
                    Message fr_msg = currentHandler.obtainMessage();
                    Bundle b = new Bundle();
                    // The caller's bundle is copied into a fresh bundle for each message, and
                    // MSG_ID is added; bundle must be non-null.
                    b.putAll(bundle);
                    b.putInt("MSG_ID", msg_id);
                    fr_msg.setData(b);
                    currentHandler.sendMessage(fr_msg);
                }
            }
        }
    }

    /**
     * @param category
     * @return The handler for the feed matching the current 'category' name
     */
    public Handler getFragmentHandler(String category) {
        // The lower-case key is tried first, then the key as given; "Sport" finds the entry stored
        // under "sport". An unknown category gives null, and a known one returns whatever its
        // fragment's getHandler returns.
        return (!channelsMap.containsKey(category) && !channelsMap.containsKey(category.toLowerCase())) ? null
                : (channelsMap.containsKey(category.toLowerCase()) ? channelsMap.get(category.toLowerCase()).getHandler() : channelsMap
                .get(category).getHandler());
    }

    private void sendPrivateMessage(int msg_id) {

        Bundle b = new Bundle();
        // The id travels as "MSG_ID" in the data, which both handlers read before msg.what.
        b.putInt("MSG_ID", msg_id);

        Message msg = msgHandler.obtainMessage();
        msg.setData(b);
        // Always queued, even on the UI thread, so the caller's current code finishes before the
        // message is handled; background threads post through it too.
        msgHandler.sendMessage(msg);
    }

    /*
     * @see com.sellenor.afriquelive.BaseActivity#getMsgHandler()
     */
    @Override
    public Handler getMsgHandler() {
        return msgHandler;
    }

    public Handler getMessageHandler() {
        return msgHandler;
    }

    /**
     * Posts the given message to the activity handler
     *
     * @param m_id
     * @param b
     */
    @Override
    protected void handleMessage(int m_id, Bundle b) {
        // This sets msg.what; msgHandler reads the id from the bundle's "MSG_ID" when it holds one.
        Message msg = msgHandler.obtainMessage();
        msg.what = m_id;
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    public void sendMessage(int id, Bundle payload) {
        // The payload is nested under "PAYLOAD"; msgHandler reads it back and, for ids without a
        // case, hands it to the station fragments. sendMessage(700, p) reaches
        // forwardMessageToFragment(700, p).
        Message msg = msgHandler.obtainMessage();
        Bundle local_b = new Bundle();
        local_b.putInt("MSG_ID", id);
        if (payload != null)
            local_b.putBundle("PAYLOAD", payload);
        msg.setData(local_b);
        msgHandler.sendMessage(msg);
    }

    /**
     * The handler used to receive message from all other feed/media feed sources
     */
    public final Handler msgFeedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The "MSG_ID" int in the data wins; without it, msg.what is used.
            int msg_id = msg.getData().getInt("MSG_ID", msg.what);
            final Bundle payload = msg.getData().getBundle("PAYLOAD");
            switch (msg_id) {
                case 202:
                case 203:
                case 503:
                case 504:
                case 505:
                case 701: {
                    // forward to the category's fragment, or create one
                    String cat = msg.getData().getString("category");
                    // A category with no feed fragment yet gets one. A null category throws a
                    // NullPointerException at toLowerCase.
                    final Handler currentHandler = getFragmentHandler(cat);
                    // A handler that is the activity's own msgHandler is treated like a missing
                    // one.
                    if (currentHandler != null && currentHandler != msgHandler) {
                        Message fr_msg = currentHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putAll(msg.getData());
                        b.putInt("MSG_ID", msg_id);
                        fr_msg.setData(b);
                        currentHandler.sendMessage(fr_msg);
                    } else {
                        if (mFragmentList != null) {
                            // The new feed fragment is only registered in channelsMap and
                            // mFeedFragments; the message that led to it is not delivered.
                            addFeedFragment(cat, null);
                        }
                    }
                }
                break;
                // These ids go to the station fragments with the payload only.
                case 306:
                case 308:
                    forwardMessageToFragment(msg_id, payload);
                    break;
                // These ids go to every category fragment, each with a copy of the full message
                // data.
                case 515:
                case 516:
                case 518:
                    sendBroadcastFragmentsMessage(msg_id, msg.getData());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Main UI handler; every case switches on the "MSG_ID" int in the message data, else on
     * msg.what; unknown ids fall to the default branch, which forwards them to the station
     * fragments.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ids come from "MSG_ID" or, without it, msg.what, so handleMessage(int, Bundle) and
            // sendPrivateMessage both reach the same cases.
            int msg_id = msg.getData().getInt("MSG_ID", msg.what);
            Bundle payload = msg.getData().getBundle("PAYLOAD");
            switch (msg_id) {
                case 90: {
                    toggleStation();
                    return;
                }

                case 100: {
                    // playing: show the title and the vumeter
                    if (getPlayer() != null) {
                        // With stream metadata the title shows as "station - stream", for example
                        // "Radio X - Some Song".
                        String streamTile = getPlayer().getMetaStreamTitle();
                        String title = getPlayer().getCurrentTitle();
                        if (streamTile != null) {
                            setStationTitle(title + " - " + streamTile);
                        }
                        else {
                            setStationTitle(title);
                        }
                    }
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    updatePlayButton(R.drawable.ic_pause_circle_outline_white_24dp);
                    startVUMeterAnimation();
                    break;
                }

                // These ids share one idle state: play icon, spinner and vumeter image hidden, and
                // the animation stopped.
                case 101:
                case 102:
                case 103:
                case 200: {
                    updatePlayButton(R.drawable.ic_play_circle_outline_white_24dp);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if (imBuffer != null) {
                        imBuffer.setVisibility(View.GONE);
                    }
                    stopVUMeterAnimation();

                    break;
                }

                // Like the idle case but leaves the vumeter image to stopVUMeterAnimation, which
                // hides it.
                case 104: {
                    updatePlayButton(R.drawable.ic_play_circle_outline_white_24dp);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    stopVUMeterAnimation();
                    break;
                }

                // Hides the spinner and shows the pause icon without touching the vumeter.
                case 106: {
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    updatePlayButton(R.drawable.ic_pause_circle_outline_white_24dp);
                    break;
                }

                case 109: {
                    // buffering started
                    if (getPlayer() != null) {
                        setStationTitle(getPlayer().getCurrentTitle());
                        if (loadingRadio != null) {
                            loadingRadio.setVisibility(View.VISIBLE);
                        }
                        updatePlayButton(R.drawable.ic_pause_circle_outline_white_24dp);
                        setStationLogo(getPlayer().getCurrentStationLogo());
                    }
                    break;
                }

                // Shows the play bar; the icon and animation change only when the vumeter is not
                // already running, then follow the player's playing state.
                case 110: {
                    showPlayBar();
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if (!mVumeterRunning) {
                        if (getPlayer() != null && getPlayer().isPlaying()) {
                            updatePlayButton(R.drawable.ic_pause_circle_outline_white_24dp);
                            startVUMeterAnimation();
                        }
                        else {
                            updatePlayButton(R.drawable.ic_play_circle_outline_white_24dp);
                        }
                    }
                    break;
                }

                case 111: {
                    updatePlayButton(R.drawable.ic_play_circle_outline_white_24dp);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    break;
                }

                // Same idle state as above, plus an info message with the forming error text.
                case 112: {
                    updatePlayButton(R.drawable.ic_play_circle_outline_white_24dp);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if (imBuffer != null) {
                        imBuffer.setVisibility(View.GONE);
                    }
                    Utils.showInfo(FragmentsController.this, getString(R.string.forming_error_message));
                    break;
                }

                case 210: {
                    // stream metadata received
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if (getPlayer() != null) {
                        String streamTile = getPlayer().getMetaStreamTitle();
                        String title = getPlayer().getCurrentTitle();
                        // The title is built from the current title and the stream title.
                        setStationTitle(title + " - " + streamTile);
                        String streamUrl = getPlayer().getMetaStreamUrl();
                        // The stream URL becomes the logo only when it ends with ".jpg" or ".png",
                        // case-sensitive; ".../cover.png" is used, ".../cover.PNG" is not.
                        if (streamUrl.endsWith(".jpg") || streamUrl.endsWith(".png")) {
                            setStationLogo(streamUrl);
                        }
                    }
                    break;
                }

                // Startup chain: 304 posts 305 through doDbUpdate.
                case 304: {
                    doDbUpdate();
                    break;
                }

                // 511 is queued before the fragments are built, so the notification feed opens
                // after createFragments and before 519. Fragments are built only while the list is
                // null or empty, so a repeated 305 does nothing more.
                case 305: {
                    sendPrivateMessage(511);
                    if (mFragmentList == null || mFragmentList.isEmpty()) {
                        createFragments();
                        checkMediaUpdate();
                    }
                    break;
                }

                // Banner and interstitial are requested together.
                case 307: {
                    loadAds();
                    loadAdsInt();
                    break;
                }

                // Queues the country with the update service.
                case 310: {
                    doDbUpdateBeforeLoad();
                    break;
                }

                // Posts 305, which builds the fragments when none exist yet.
                case 311: {
                    sendPrivateMessage(305);
                    break;
                }

                // Refreshes the news badge after unviewed-count changes.
                case 312: {
                    updateNewsBadge();
                    break;
                }

                // Opens the pending notification feed, if any.
                case 511: {
                    loadNotificationFeed();
                    break;
                }

                // Opens the news screen when the launch asked for it.
                case 519: {
                    handleGotoNews();
                    break;
                }

                case 902: {
                    break;
                }

                case 1000: {
                    Bundle b = msg.getData();
                    forwardGCM(b);
                    break;
                }

                case 1002:
                    showUserNotificationBox();
                    return;

                case 1003:
                    showRewardInvitationBox();
                    break;

                case 1004:
                    showUpdateAvailableDialog();
                    break;

                // Closes this activity.
                case 1600: {
                    finish();
                    break;
                }

                default: {
                    forwardMessageToFragment(msg_id, payload);
                }
            }

            if (PlayerActivity.instance != null) {
            }
        }
    };

    private void forwardGCM(Bundle b) {
    }

    private void forwardMessageToFragment(int msg_id, Bundle payload) {
        if (mFragmentList != null) {
            for (HashMap<String, Object> map : mFragmentList) {
                Fragment frag = (Fragment) map.get("Fragment");
                // Every RadioFragment entry gets the message first, then every StationFragment
                // entry, each in list order; other entries, such as feeds, get nothing here.
                if (frag instanceof RadioFragment) {
                    if (frag != null) {
                        ((RadioFragment) frag).sendPrivateInit(msg_id, payload);
                    }
                }
            }
        }
        if (mFragmentList != null) {
            for (HashMap<String, Object> map : mFragmentList) {
                Fragment frag = (Fragment) map.get("Fragment");
                if (frag instanceof StationFragment) {
                    if (frag != null) {
                        ((StationFragment) frag).sendPrivateInit(msg_id, payload);
                    }
                }
            }
        }
    }

    /**
     * Starts the vumeter animation.
     */
    @Override
    public void startVUMeterAnimation() {
        // Does nothing when the vumeter image is missing or the flag says the animation runs.
        if (imBuffer != null && !mVumeterRunning) {
            imBuffer.post(new Runnable() {
                public void run() {
                    imBuffer.setVisibility(View.VISIBLE);
                    // The background is set again each time and read back as the AnimationDrawable
                    // to start.
                    imBuffer.setBackgroundResource(R.drawable.anim_vu_meter);
                    mVuMeterAnimation = (AnimationDrawable) imBuffer
                            .getBackground();
                    mVuMeterAnimation.start();
                    mVumeterRunning = true;
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                }
            });

            // The notification service is started along with the animation.
            startPlayNotificationService();
        }
    }

    /**
     * Stops the vumeter animation.
     */
    @Override
    public void stopVUMeterAnimation() {
        // Posted on every call while the view exists, whatever the flag; the posted code hides the
        // view, clears the flag and stops the animation if one was started.
        if (imBuffer != null) {
            imBuffer.post(new Runnable() {
                public void run() {
                    imBuffer.setVisibility(View.GONE);
                    mVumeterRunning = false;
                    if (mVuMeterAnimation != null)
                        mVuMeterAnimation.stop();
                }

            });
        }
    }

}
