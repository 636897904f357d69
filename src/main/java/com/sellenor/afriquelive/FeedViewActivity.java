/*
 * Shows one news article. onCreate reads the article fields from the saved state or the launch
 * extras and normalizes the title, date and description. A short article then opens straight in a
 * custom tab; any other article posts message 2, so a FeedLoaderWorkerThread prepares it on the
 * executor. The worker records analytics and read state, rewrites video descriptions into players
 * and builds media markup, then returns to the UI thread, where loadFeed writes a styled HTML page
 * into the WebView. The header image, ads, comments and room notifications arrive as messages on
 * msgHandler; onPause empties that queue and onResume refills it. onSaveInstanceState writes the
 * keys that onCreate restores.
 */
package com.sellenor.afriquelive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.DateParser;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ocpsoft.pretty.time.PrettyTime;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * Shows a single feed article in a WebView, with its comments and ads.
 */
public class FeedViewActivity extends BaseActivity {
    /**
     * Set to the live activity in onCreate and cleared in onDestroy. getInstance hands it to other
     * code, and it is null while no article screen exists.
     */
    static FeedViewActivity instance = null;
    /**
     * Settings singleton, fetched in onCreate. loadAdsInt reads and resets its interstitial
     * counter through it.
     */
    private static Settings mSettings = null;
    private static final String TAG = FeedViewActivity.class.getName();
    AdView adView;
    Toolbar toolbar;
    ImageView mImageViewHeader;
    View mHeaderView;
    View mainView;
    View mSpacer;
    FloatingActionButton mAddButton;
    TextView mRelatedComments;
    ExecutorService mExecutor;
    ImageLoader imageLoader;
    FeedManager mFman;
    MyFeedDao mFeedDao;
    PrettyTime ptime;
    private WebViewClient client;
    final String mimeType = "text/html";
    private Activity mContext;
    TextView tvMainTitle;
    TextView tvTitle;
    TextView tvSource;
    TextView tvPubdate;
    /**
     * Database id of the article. -1 means no id was passed; the article is then not marked read
     * and no "id" key is saved.
     */
    private long mId = -1;
    /**
     * These string defaults are only placeholders. onCreate overwrites each one from the saved
     * state or the extras, and a missing key leaves null rather than the default.
     */
    private String mTitle = "title";
    private String mMaintitle = "maintitle";
    private String mPubdate = "pubdate";
    private String mLink = "link";
    private String mCountryName = "country_name";
    private String mImage = "";
    private String mCategory = "category";
    private String mDescription = "description";
    private String mEncoding = "utf-8";
    private String mMedia = "media";
    /**
     * Seek value passed to ImageLoader, together with the link and title, when the header image is
     * fetched.
     */
    private String mSeek = "0";
    /**
     * HTML for an audio or video player, built by prepareFeed. It stays empty when the media URL
     * has no known extension, and loadFeed puts it above the description.
     */
    private String mMediaContent = "";
    /**
     * Image decoded from the "bitmap" intent extra. When present, the header shows it directly
     * instead of downloading one.
     */
    private Bitmap mImageBitmap = null;
    private WebView mFeedWebView;
    private int mPosition = 0;
    /**
     * Message codes that were pending when the activity paused. onResume resends each one and then
     * clears the list.
     */
    private final ArrayList<Integer> mPausedMessages = new ArrayList<Integer>();
    /**
     * When true, onBackPressed reopens the launcher only if neither a FragmentsController nor the
     * launcher activity is alive.
     */
    private boolean mDieOnDestroy = false;
    /**
     * An article opened from a notification is not marked read in the database.
     */
    private boolean mFromNotification = false;
    /**
     * Selects the interstitial schedule. False sends message 10 four seconds after onCreate; true
     * sends the forced message 12 ten seconds after the page is built.
     */
    private boolean mShowIntAds = false;
    private String mName = null;
    /**
     * Set by prepareFeed when a video-category description contains a YouTube link.
     */
    boolean isYoutubeVideo = false;
    boolean isVisible = false;
    /**
     * True when the description carries the direct-content marker or is shorter than 90
     * characters. Such an article opens in a custom tab, and the screen closes when the user comes
     * back to it.
     */
    boolean isShortArticle = false;
    /**
     * Embed URL built by prepareFeed. It is reset to null at the start of each prepareFeed call.
     */
    String youtube_video_url = null;
    /**
     * Callback from ImageLoader. When no image was found, the header view is asked for a new
     * layout pass.
     */
    OnImageViewUpdatedListener onFeedImageUpdated = new OnImageViewUpdatedListener() {
        @Override
        public void onUpdate(boolean found) {
            if (!found) {
                if (mHeaderView != null)
                    mHeaderView.requestLayout();
            }

        }
    };
    private InterstitialAd interstitialAd;
    /**
     * Every step after onCreate runs through this handler on the UI thread. Message 2 prepares the
     * feed on the executor and 9 loads the header image. 3 rebuilds the page, 8 calls the own-ads
     * method, and 10 and 12 load interstitials (12 forced). 13 adds the comments, 1 opens the
     * article link, and 1000 reloads comments for a matching room.
     */
    final Handler msgHandler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: // load feed
                    loadFeed();
                    break;
                case 8: // load own ads
                    loadSellenorAsd();
                    break;
                case 1: // open the article link
                    Bundle b = new Bundle();
                    b.putString("category", mCategory);
                    b.putString("url", mLink);
                    b.putString("title", mTitle);
                    // ICE_CREAM_SANDWICH_MR1 is API 15. From that level on, the link opens in a
                    // custom tab; the bundle built above is used only by the FeedWebActivity
                    // fallback on older releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        CustomTabs.openTab(mContext, mLink);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(FeedViewActivity.this, FeedWebActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                    }
                    break;
                case 9: // load feed image
                    Log.d(TAG, " ******** LOAD_IMAGE ************");
                    loadFeedImage();
                    break;
                case 10: // interstitial ads
                    loadAdsInt(false);
                    break;
                case 12: // forced interstitial ads
                    loadAdsInt(true);
                    break;
                case 2: // prepare feed
                    Log.d(TAG, " ******** PREPARE_FEED ************");
                    // The worker runs on the cached thread pool, which keeps analytics, database
                    // work and HTML rewriting off the UI thread. It moves back to the UI thread
                    // itself when done.
                    FeedLoaderWorkerThread worker = new FeedLoaderWorkerThread();
                    mExecutor.execute(worker);
                    break;
                case 13: // list comments
                    loadCommentViews();
                    break;
                case 1000: // room notification
                    // The payload is the bundle that notifyRoom wrapped under "PAYLOAD". Comments
                    // reload only when its "ROOM" equals this article's title, which is also the
                    // topic the comments fragment was created with.
                    Bundle bundle = msg.getData().getBundle("PAYLOAD");
                    if (bundle != null) {
                        String room = bundle.getString("ROOM");
                        if (room != null && room.equals(mTitle))
                            reloadComments(room);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called with the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.feed_view);
        toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The category is shown in the toolbar's own title view, because the default action bar
        // title is turned off above.
        if (toolbar != null)
            tvMainTitle = (TextView) toolbar.findViewById(R.id.title);
        mContext = this;
        mHeaderView = findViewById(R.id.list_item_app_top_view_headerview);
        mainView = findViewById(R.id.scrollView_main);
        mSpacer = findViewById(R.id.spacer);
        instance = this;
        mFeedDao = new MyFeedDao(this);
        // A saved state takes priority over the intent. A recreated screen therefore keeps the
        // values onSaveInstanceState wrote, including the date and description as onCreate already
        // reworked them.
        if (icicle != null) {
            mTitle = icicle.getString("title");
            mCategory = icicle.getString("category");
            mMaintitle = icicle.getString("maintitle");
            mPubdate = icicle.getString("pubdate");
            mLink = icicle.getString("link");
            mCode = icicle.getString("code");
            mCountryName = icicle.getString("country_name");
            mDescription = icicle.getString("description");
            mEncoding = icicle.getString("encoding");
            mImage = icicle.getString("image");
            mMedia = icicle.getString("media");
            mName = icicle.getString("name");
            mPosition = icicle.getInt("position");
            mSeek = icicle.getString("seek");
            // The id travels as a string. A value that is not a decimal number makes
            // Long.parseLong throw NumberFormatException.
            if (icicle.containsKey("id"))
                mId = Long.parseLong(icicle.getString("id"));
            if (mMedia != null)
                mMedia = mMedia.trim();
            // Only a flag was saved for the bitmap, so the bytes are read again from the launch
            // intent, which getIntent still returns after recreation.
            if (icicle.containsKey("bitmap")) {
                byte[] byteArray = getIntent().getByteArrayExtra(
                        "bitmap");
                mImageBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                        byteArray.length);
            }
            if (icicle.containsKey("DieOnDestroy"))
                mDieOnDestroy = icicle.getBoolean("DieOnDestroy");
            if (icicle.containsKey("fromNotification"))
                mFromNotification = icicle.getBoolean("fromNotification");
            if (icicle.containsKey("withIntAds"))
                mShowIntAds = icicle.getBoolean("withIntAds");

        } else {
            Bundle extras = getIntent().getExtras();
            // Without extras there is no article to show. The screen backs out at once and skips
            // the rest of setup.
            if (extras == null) {
                onBackPressed();
                return;
            }
            mTitle = extras.getString("title");
            mCategory = extras.getString("category");
            mMaintitle = extras.getString("maintitle");
            mPubdate = extras.getString("pubdate");
            mLink = extras.getString("link");
            mCode = extras.getString("code");
            mCountryName = extras.getString("country_name");
            mMedia = extras.getString("media");
            mImage = extras.getString("image");
            mName = extras.getString("name");
            mSeek = extras.getString("seek");
            if (extras.containsKey("id"))
                mId = Long.parseLong(extras.getString("id"));
            if (extras.containsKey("bitmap")) {
                byte[] byteArray = getIntent().getByteArrayExtra(
                        "bitmap");
                mImageBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                        byteArray.length);
            }
            if (extras.containsKey("DieOnDestroy"))
                mDieOnDestroy = extras.getBoolean("DieOnDestroy");
            mPosition = extras.getInt("position");
            if (mMedia != null)
                mMedia = mMedia.trim();
            mDescription = extras.getString("description");
            mEncoding = extras.getString("encoding");
            if (extras.containsKey("fromNotification"))
                mFromNotification = extras.getBoolean("fromNotification");
            if (extras.containsKey("withIntAds"))
                mShowIntAds = extras.getBoolean("withIntAds");
        }
        // When only a country code arrived, the display name is looked up from it. onBackPressed
        // later passes that name to the launcher.
        if (mCountryName == null && mCode != null)
            mCountryName = Utils.getCountryNameFromCode(this, mCode);
        // A missing image, or the "NONE" marker, makes the spacer visible.
        if (mSpacer != null) {
            if (mImage == null || mImage.equals("NONE"))
                mSpacer.setVisibility(View.VISIBLE);
        }
        // The header already shows this image, so its URL text is removed from the description and
        // the picture does not appear twice.
        if (mImage != null && !mImage.equals("") && mDescription != null) { // remove image from description if it's already in the main image article
            if (mDescription.contains(mImage)) {
                mDescription = mDescription.replace(mImage, "");
                // If "img" occurs at most once in what remains, the img tags that match the
                // pattern are stripped as well. For example, "a<img src=''>b" splits into "a<" and
                // " src=''>b", which is two pieces.
                if (mDescription.split("img").length <= 2) {
                    mDescription = mDescription.replaceAll("<img[^>]+s*['\"]([^'\"]+)['\"][^>]*>", "");
                }
            }
        }
        if (mCategory != null && tvMainTitle != null)
            tvMainTitle.setText(Utils.capitalizeFirst(mCategory));
        if (mTitle == null)
            onBackPressed();
        if (mMaintitle == null)
            mMaintitle = "";
        if (mDescription != null) {
            // Either the marker or a length under 90 characters (an 80-character teaser, for
            // example) marks the article as short. A short article sends the user straight to the
            // link.
            if (mDescription.contains("<!--direct_content-->") || mDescription.length() < 90) {
                isShortArticle = true;
            }
            // Every numeric width and height attribute is forced to 320 and 200, so width="640"
            // becomes width="320". loadFeed later renames these to max-width before cleaning.
            String replacement_w = "width=\"320\"";
            String replacement_h = "height=\"200\"";
            final String regex_w = "width=\"[0-9]*\"";
            final String regex_h = "height=\"[0-9]*\"";
            mDescription = mDescription.replaceAll(regex_w, replacement_w);
            mDescription = mDescription.replaceAll(regex_h, replacement_h);
        }
        // A cached pool creates threads on demand. Each message 2 submits one worker to it.
        mExecutor = Executors.newCachedThreadPool();
        // Repairs entity leftovers in the title: "&;" becomes "&" and "amp;;" is removed. For
        // example, "A &; B" becomes "A & B".
        if (mTitle != null)
            mTitle = mTitle.replace("&;", "&").replace("amp;;", "");

        imageLoader = new ImageLoader(this);
        imageLoader.setScaleImages(true);
        mSettings = Settings.getInstance(this);
        mFman = new FeedManager(this);
        ptime = new PrettyTime();
        Log.d(TAG, " ******** settings loaded ************");
        mImageViewHeader = (ImageView) findViewById((R.id.list_item_app_image_view_icon));
        mAddButton = (FloatingActionButton) findViewById((R.id.add_button));
        mRelatedComments = (TextView) findViewById((R.id.textViewAppCommentTitle));

        // sendEmptyMessageAtTime with uptimeMillis plus 4000 is a four-second delay. This regular
        // interstitial check is skipped when forced interstitials were requested, because those
        // are scheduled after loading instead.
        if (!mShowIntAds)
            msgHandler.sendEmptyMessageAtTime(10, (SystemClock.uptimeMillis() + 1 * 4000));

        tvTitle = (TextView) findViewById(R.id.txt_row_feed_title);
        tvTitle.setVisibility(View.GONE);
        tvTitle.setText(mTitle);
        tvPubdate = (TextView) findViewById(R.id.channel_desc);
        // The date is parsed and replaced with PrettyTime's relative wording. When parsing fails
        // the raw text stays, and null becomes "". From here on mPubdate holds this display text,
        // so loadFeed and the saved state see it, not the original value.
        Date odate = null;
        if (mPubdate != null)
            odate = DateParser.parseDate(mPubdate);
        String newtime = mPubdate;
        if (odate != null)
            newtime = ptime.format(odate);
        if (newtime == null)
            newtime = "";
        mPubdate = newtime;
        tvPubdate.setText(newtime);
        tvPubdate.setVisibility(View.GONE);
        tvSource = (TextView) findViewById(R.id.maintitle);
        tvSource.setText(mMaintitle);
        tvSource.setVisibility(View.GONE);
        // Short articles skip the in-app page. The main view is hidden, the link opens in a custom
        // tab, and the worker runs synchronously on this thread, so analytics and read marking
        // still happen. runOnUiThread inside the worker runs at once, because this is already the
        // UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && isShortArticle) {
            if (mainView != null)
                mainView.setVisibility(View.GONE);
            CustomTabs.openTab(mContext, mLink);
            FeedLoaderWorkerThread worker = new FeedLoaderWorkerThread();
            worker.run();
        } else {
            // Other articles defer preparation to message 2, which hands the worker to the
            // executor.
            msgHandler.sendEmptyMessage(2);
        }

    }

    public static FeedViewActivity getInstance() {
        return instance;
    }

    /**
     * Runs from message 13, five seconds after loadFeed. It shows the add-comment button, which
     * opens the message dialog with this article's title as topic, and reveals the comments
     * heading. It then adds a CommentsFragment, keyed by country code and title, to the
     * related_comments container.
     */
    private void loadCommentViews() {
        // add comment button
        if (mAddButton != null) {
            mAddButton.setVisibility(View.VISIBLE);
            mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMessageDialog(mTitle, null);
                }
            });
        }
        if (mRelatedComments != null)
            mRelatedComments.setVisibility(View.VISIBLE);
        /* Start comments processing */
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle b = new Bundle();
        b.putString("code", mCode);
        b.putString("topic", mTitle);
        try {
            // The fragment is kept in mCommentsFragment so that reloadComments can message it
            // later. An IllegalStateException from the transaction, such as a commit after the
            // state was saved, is ignored, and the comments are then not shown.
            mCommentsFragment = CommentsFragment.newInstance(
                    R.string.comments_title, R.string.all_comments_label, b);
            ft.add(R.id.related_comments, mCommentsFragment);
            ft.commit();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Receives room notifications from outside the activity. Rooms other than this title are
     * ignored; a match is forwarded through the handler as message 1000, so the reload runs on the
     * UI thread.
     */
    public void notifyRoom(String room, Bundle b) {
        if (room != null && room.equals(mTitle)) {
            Handler msgHandler = getMsgHandler();
            Message msg = msgHandler.obtainMessage();
            Bundle msgBundle = new Bundle();

            msg.what = 1000;
            msgBundle.putInt("MSG_ID", 1000);
            msgBundle.putBundle("PAYLOAD", b);
            msg.setData(msgBundle);
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Builds the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the home and share items. The method returns false in every case.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();  // When tap on "Home" button at the top.
                break;
            case R.id.menu_share:
                share();
                break;
        }
        return false;
    }

    /**
     * Appends a ">" prefix to the title and styles the action bar title.
     */
    @Override
    public void setTitle(CharSequence title) {
        // For example, "News" becomes "> News". The platform's action_bar_title view is looked up
        // by name and given the asset font, size 19 and white text; styling is skipped when no
        // such view is found.
        super.setTitle("> " + title);
        int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
        final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Light.ttf");
        if (actionBarTitleView != null) {
            actionBarTitleView.setTypeface(tf);
            actionBarTitleView.setTextSize(19);
            actionBarTitleView.setTextColor(Color.parseColor("#ffffff"));
        }

    }

    private void share() {
        Utils.share(mContext, mTitle, mLink);
    }

    /**
     * The header is hidden only when both the image URL and the SHA-1 of the link are null. A
     * bitmap from the intent is shown directly. Otherwise the ImageView is tagged with the hash,
     * and ImageLoader fetches the article image from the link, title and seek, then reports
     * through onFeedImageUpdated.
     */
    private void loadFeedImage() {
        String tag = Utils.getSHA1(mLink);
        if (mImage == null && tag == null)
            mImageViewHeader.setVisibility(View.GONE);
        else {
            if (mImageBitmap != null)
                mImageViewHeader.setImageBitmap(mImageBitmap);
            else {
                mImageViewHeader.setTag(tag);
                imageLoader.DisplayImageFromActicle(mLink, mTitle, mImageViewHeader, mSeek, onFeedImageUpdated);
            }
        }
    }

    /**
     * Banner ad, shown only when the auto_ads_enable resource is true and the layout contains the
     * adView. The request lists a fixed set of test devices. It is called once each time the
     * worker finishes.
     */
    private void loadAds(){
        if (!getResources().getBoolean(R.bool.auto_ads_enable))
            return;
        adView = (AdView) findViewById(R.id.adView);

        if (adView != null){
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
                    .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                    .addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
                    .addTestDevice("292D1A43DB6317064CF1B676F135657B")
                    .addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
                    .build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Runs when ads are enabled and either the settings counter allows it or force is set; a
     * forced call also resets the counter. A new InterstitialAd is created on every call and shown
     * as soon as it reports loaded. Load failures and request exceptions are ignored, so a failed
     * ad simply shows nothing.
     */
    public void loadAdsInt(boolean force) {
        if (!getResources().getBoolean(R.bool.auto_ads_enable))
            return;
        if (mSettings.shouldShowNewsInterstitialAds() || force) {
            if (force)
                mSettings.resetShowNewsInterstitialAds();
            String ID = getString(R.string.sellenor_dn_news_interstitial_ad_release);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(ID);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded");
                    // isLoaded is checked again before show; the not-ready case only logs.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Log.d(TAG, "Interstitial ad was not ready to be shown.");
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

            });
            try {
                AdRequest adRequest_int = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
                        .addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
                        .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                        .addTestDevice("292D1A43DB6317064CF1B676F135657B")
                        .build();

                interstitialAd.loadAd(adRequest_int);
            }catch (Exception e){}

        }
    }

    @Override
    public void onPause() {
        // All pending delayed messages are dropped when the activity pauses, so scheduled ad and
        // comment loads do not fire in the background; onResume sends them again.
        for (int what : new int[]{2, 8, 9, 10, 12, 13})
            if (msgHandler.hasMessages(what))
                mPausedMessages.add(what);
        // The loop above only records which codes are pending. This call removes every message and
        // callback, so nothing queued runs while paused. onResume resends the saved codes with no
        // delay, so a message that was due seconds later fires right after resuming.
        msgHandler.removeCallbacksAndMessages(null);
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        // Each recorded code is sent once, in the order it was checked during onPause. Clearing
        // the list keeps a later resume from sending the codes again.
        for (int what : mPausedMessages)
            msgHandler.sendEmptyMessage(what);
        mPausedMessages.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys onCreate restores from a saved state.
        outState.putString("title", mTitle);
        outState.putString("category", mCategory);
        outState.putString("maintitle", mMaintitle);
        outState.putString("pubdate", mPubdate);
        outState.putString("link", mLink);
        outState.putString("code", mCode);
        outState.putString("country_name", mCountryName);
        outState.putString("description", mDescription);
        outState.putString("encoding", mEncoding);
        outState.putString("image", mImage);
        outState.putString("media", mMedia);
        outState.putString("name", mName);
        outState.putInt("position", mPosition);
        outState.putString("seek", mSeek);
        // The id is written only when one is known, and as text, because onCreate parses it from a
        // string.
        if (mId != -1)
            outState.putString("id", "" + mId);
        // Only a flag is stored; onCreate reads the bitmap bytes from the launch intent again.
        if (getIntent().hasExtra("bitmap"))
            outState.putBoolean("bitmap", true);
        outState.putBoolean("DieOnDestroy", mDieOnDestroy);
        outState.putBoolean("fromNotification", mFromNotification);
        outState.putBoolean("withIntAds", mShowIntAds);
    }

    /**
     * For a short article this activity only launched a custom tab. Coming back to it after it was
     * stopped therefore leaves the screen right away.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (isShortArticle)
            onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Pending messages are removed before teardown, so delayed comment or interstitial loads
        // do not run against a destroyed activity.
        msgHandler.removeCallbacksAndMessages(null);
        if (adView != null)
            adView.destroy();
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back navigation runs first. The WebView is then paused through reflection, and any
        // reflection failure or null is swallowed.
        super.onBackPressed();
        if (mFeedWebView != null) {
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(mFeedWebView, (Object[]) null);
            } catch (ClassNotFoundException cnfe) {
            } catch (NoSuchMethodException nsme) {
            } catch (InvocationTargetException ite) {
            } catch (IllegalAccessException iae) {
            } catch (NullPointerException npe){
            }
        }
        // The launcher is started when DieOnDestroy is false, or when it is true but neither a
        // FragmentsController nor the launcher activity exists. The code, country name, category
        // and onFeedNotification flag go both as extras and in a bundle. A missing activity is
        // ignored, and finish always follows.
        if (!mDieOnDestroy || (FragmentsController.getInstance() == null
                && StarterActivity.getLauncheActivity() == null)) {
            Bundle b = new Bundle();
            Intent intent = new Intent();
            intent.setClass(this, StarterActivity.getLauncherClass());
            intent.putExtra("code", mCode);
            if (mCountryName != null) {
                intent.putExtra("country_name", mCountryName);
                b.putString("country_name", mCountryName);
            }
            intent.putExtra("onFeedNotification", true);
            intent.putExtra("category", mCategory);
            b.putString("code", mCode);
            b.putBoolean("onFeedNotification", true);
            b.putString("category", mCategory);
            intent.putExtras(b);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
            }
        }
        finish();
    }

    /**
     * Builds the whole article page as one HTML string and loads it into the WebView. It runs on
     * the UI thread, either from the worker's post-processing or from message 3, and schedules the
     * comments five seconds later.
     */
    @SuppressLint("NewApi")
    private void loadFeed() {
        Log.d(TAG, " ******** START loadFeed ************");
        Log.d(TAG, "loadFeed: " + mTitle);
        // Whatever mPubdate holds is parsed again. On success it is written in the pattern day
        // name, dd.MM.yyyy, HH:mm:ss, with English names.
        mPubdate = (mPubdate != null) ? mPubdate : "";
        if (!mPubdate.equals("")) {
            Date odate = DateParser.parseDate(mPubdate);
            SimpleDateFormat readFormat = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            if (odate != null)
                mPubdate = readFormat.format(odate);
        }

        String xml_head;
        // The XML declaration names the article's declared encoding, HTML-escaped, while
        // loadDataWithBaseURL is told the data is UTF-8.
        xml_head = "<?xml version=\"1.0\" encoding=\"" + escapeHtml(mEncoding) + "\" ?>";
        final String linkHtml = escapeHtml(mLink);
        // Every link click is handled in the app: the share pseudo-URL shares the article, the
        // article's own link goes through message 1, and any other URL opens in an external
        // viewer. Message 6 has no case in the handler, so the comment URL does nothing.
        client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals("http://comment/"))
                    msgHandler.sendEmptyMessage(6);
                else if (url.equals("http://invite/"))
                    sendInvitationActivity();
                else if (url.equals("http://share/"))
                    share();
                else if (!url.equals(mLink)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else
                    msgHandler.sendEmptyMessage(1);
                // every url is handled here
                return true;
            }
        };
        // Colors are ARGB ints, so an opaque color prints eight hex digits. For example,
        // 0xFF336699 gives "#ff336699"; substring(3) drops "#ff", and the CSS gets "#336699".
        // Results of other lengths, from lower alpha values, are used as they are.
        String linkWebColor = "#" + Integer.toHexString(ContextCompat.getColor(FeedViewActivity.this, R.color.caurysgreylinkcolor));
        if (linkWebColor.length() == 9)
            linkWebColor = "#" + linkWebColor.substring(3);

        String boxWebColor = "#" + Integer.toHexString(ContextCompat.getColor(FeedViewActivity.this, R.color.caurysgrey));
        if (boxWebColor.length() == 9)
            boxWebColor = "#" + boxWebColor.substring(3);

        String s = "<br><br><br><div class=\"content\"><a class=\"box\" href=\""
                + linkHtml + "\" target=\"_blank\">" + getString(R.string.read_more) + "</a></div>";
        // The page has a grey strip with the source and date, then the title linked to the article
        // and any player from prepareFeed. Next come the cleaned description, with widths turned
        // into max-width, an empty "ads" div that the appendText script can fill, and invite,
        // share and read-more boxes. Every feed value except the description is HTML-escaped; the
        // description goes through cleanDescription instead.
        String body = "<html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width,user-scalable=no,initial-scale=1\" />" +
                "<style type=\"text/css\">" +
                "@font-face {font-family: \"myFont\"; src:url('file:///android_asset/fonts/Regular.ttf')}" +
                "@font-face {font-family: \"myFontBold\"; src:url('file:///android_asset/fonts/Regular.ttf')}" +
                ".note {font-size: 9px;font-weight:normal;}body{margin: 0; text-align:justify; font-family:myFont; font-size:18px; color: #4b4b4b; padding: 0;}" +
                "hr{height:1px; dashed:#000;border: 0;background: #63C;background-image: -webkit-linear-gradient(left, #f6f6f6, #707070, #f6f6f6);}" +
                "a:link {" +
                "color: " + linkWebColor + ";" +
                "text-decoration: none;" +
                "}" +
                "a:visited {" +
                "color: #f18184;" +
                "text-decoration: none;" +
                "}" +
                "a:active {" +
                "color: #ababab;" +
                "text-decoration: none;" +
                "}" +
                "a:hover {" +
                "color: #ababab;" +
                "text-decoration: none;" +
                "}" +
                "iframe {display: block; max-width:100%; margin-top:10px; margin-bottom:10px; margin-left: auto; margin-right: auto;}" +
                "img {display: inline; max-width:100%; width:auto; height: auto; margin-top:10px; margin-bottom:10px;margin-left: auto; margin-right: auto;}" +
                "p {margin: 5px 0px 5px 0px;}" +
                ".title {" +
                "display: block;" +
                "clear: both;" +
                "font-size: 16px;" +
                "font-weight:bold;" +
                "font-family: myFont;" +
                "margin: 0;" +
                "color: #333333;}" +
                ".sub-title{" +
                "display: block;" +
                "clear: both;" +
                "font-size: 11px; font-family:myFont;" +
                "margin-bottom: 11px;color: #4b4b4b;" +
                "}" +
                ".sub-title-left{" +
                "display: block;" +
                "float:left;" +
                "font-size: 13px; " +
                "font-family:myFont;" +
                "margin-bottom: 11px; margin-top: 10px;" +
                " color: #4b4b4b;" +
                " width: 70%; height:auto;" +
                "}.sub-title-right{" +
                "display: block;" +
                "float: right; text-align: right;" +
                "font-size: 11px; font-family:myFont;" +
                "margin-bottom: 11px; margin-top: 10px;" +
                " color: #4b4b4b;width: 30%; height:auto;" +
                "}" +
                ".img_main {" +
                "display: block;" +
                "margin-left: auto; margin-right: auto; max-width:100%; padding: 0 10px 10px 0;width: 98%;}" +
                ".img_fav {" +
                "margin-left: 0;" +
                "margin-right: 5px; max-width:100%; padding: 0; vertical-align:middle; }" +
                ".box{" +
                "border-radius: 4px;" +
                "-webkit-border-radius: 4px;" +
                "display:box;width: 80px;" +
                "font-size: 12px; " +
                "font-weight: normal; " +
                "color: " + boxWebColor + "; " +
                "padding:2px;" +
                "font-family:myFont;" +
                "text-align: center;  height: 40px; padding-top: 10px;padding-bottom: 10px;vertical-align: middle;" +
                "border: 1px solid " + boxWebColor + ";padding-left: 4px;padding-right: 4px;}" +
                ".float_center {  float: right;  position: relative;  left: -55%;  text-align: left;}" +
                "ul {  list-style-type: none;  margin:0;  padding:10px 0;}" +
                "ul li {  float: left;  list-style-type: none;  margin: 0 6px;}" +
                ".float_center {  float: right;  position: relative;  left: -50%;   text-align: left;}" +
                ".float_center > .child {  position: relative;  left: 50%;}" +
                ".clear {  clear:both;}" +
                "span {  display: inline-block;  vertical-align: middle;}" +
                ".content{clear: both;text-align: center; height: 40px; width: 300px;margin-left: auto;margin-right: auto;display: block;max-width:100%;}" +
                ".ads_content{clear: both;text-align: center;margin-left: auto;margin-right: auto;display: block;max-width:100%;}" +
                ".box a { color: " + boxWebColor + "; font-weight: normal; }" +
                ".box a:link { color: " + boxWebColor + "; }" +
                ".box a:visited { color: #5c5c5c; }" +
                ".box a:hover { color: #5c5c5c; }" +
                ".box a:active { color: #5c5c5c; }" +
                "a.box:link {color:#6f6f6f; font-family:myFontBold; font-weight: normal; }" +
                "a.box:visited {color:#6f6f6f;}" +
                "a.box:hover {color:#6f6f6f;}" +
                "dl {font-size: 12px;margin-bottom:30px;}" +
                "dt {float: left;font-size: 12px;display: block;color: #595959; background:#f2f2f2;padding:6px;width: 99%;}" +
                "dd {float: left;margin-left:1px;margin-bottom:20px; padding:6px;display: block; background:#f5f5f5;width: 99%;}" +
                "</style>" +
                "<script type=\"text/javascript\" src=\"https://platform.twitter.com/widgets.js\"></script>" +
                "<script type=\"text/javascript\">" +
                "function appendText(extraStr) {" +
                "document.getElementById(\"ads\").innerHTML = extraStr;" +
                "}  " +
                "</script></head><body>" +
                " <span style=\"display: block;background:#f1f1f1;padding:10px;vertical-align: middle;min-height:35px;\">" +
                " <div class=\"sub-title-left\">" + escapeHtml(mMaintitle) + "</div><div class=\"sub-title-right\">" + escapeHtml(mPubdate) + "</div></span> <div style=\"display: block;padding:14px;max-width:100%;\"> " +
                "<a href=\"" + linkHtml + "\" target=\"_blank\"><div class=\"title\">" + escapeHtml(mTitle) + "</div><br></a>" +
                (mMediaContent.equals("") ? "" : mMediaContent) +
                "<div style=\"clear: both;max-width:100%;margin-left: auto; margin-right: auto;\">" + cleanDescription(mDescription.replace("width", "max-width")) + "</div>" +
                "<div id=\"ads\"  class=\"ads_content\"> </div>" +
                "<br>" +
                "<div  style=\"margin-left: auto;margin-right: auto; display: block; max-width:100%; width: 99%; clear:both;  margin-bottom:10px;\">" +
                "    <div class=\"float_center\">" +
                "        <ul class=\"child\">" +
                "          <li><a href=\"http://invite/\" target=\"_blank\" style=\"color:linkWebColor;\"> <div class=\"box\" style=\"text-align: center;\" ><img src=\"file:///android_asset/images/ic_mail.png\" style=\"" +
                "display: block; left: 50%; " +
                "width:20px;height:20px; margin-top: 0px; margin-bottom: 0px; margin-left:auto; margin-right:auto;\"><div>" + getString(R.string.title_activity_invite_into) + "</div></div> </a> </li>" +
                "          <li><a href=\"http://share/\" target=\"_blank\" style=\"color:linkWebColor;\"> <div class=\"box\" style=\"text-align: center;\" ><img src=\"file:///android_asset/images/ic_share.png\" style=\"" +
                "display: block; left: 50%;" +
                "width:20px;height:20px;margin-top: 0px; margin-bottom: 0px; margin-left:auto; margin-right:auto;\">" + getString(R.string.menu_share) + "</div> </a> </li>" +
                "          <li><a href=\"" + linkHtml + "\" target=\"_blank\"> <div class=\"box\" style=\"text-align: center;\"><img src=\"file:///android_asset/images/ic_link.png\" style=\"" +
                "display: block;" +
                "width:20px;height:20px; margin-top: 0px; margin-bottom: 0px; margin-left:auto; margin-right:auto;\">" + getString(R.string.read_more) + "</div> </a> </li>" +
                "        </ul>" +
                "        <div class=\"clear\"></div>" +
                "    </div" +
                "</div><br></div> </body></html>";

        // The appendText function and the Twitter widgets script in the page need JavaScript. File
        // access lets the page load fonts and icons from android_asset. Caching is off, and zoom
        // is allowed.
        mFeedWebView = (WebView) findViewById(R.id.fd_desc_webview);
        mFeedWebView.setWebViewClient(client);
        mFeedWebView.setWebChromeClient(new WebChromeClient());
        mFeedWebView.getSettings().setAllowFileAccess(true);
        mFeedWebView.setVerticalScrollBarEnabled(true);
        mFeedWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mFeedWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mFeedWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        WebSettings s1 = mFeedWebView.getSettings();
        s1.setJavaScriptEnabled(true);
        s1.setLoadWithOverviewMode(true);
        s1.setUseWideViewPort(true);
        s1.setSupportZoom(true);
        s1.setBuiltInZoomControls(true);
        s1.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        s1.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s1.setDomStorageEnabled(true);
        mFeedWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mFeedWebView.setScrollbarFadingEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            mFeedWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        else
            mFeedWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mFeedWebView.setBackgroundColor(Color.parseColor("#ffffff"));
        mFeedWebView.setHorizontalScrollBarEnabled(false);
        mFeedWebView.loadDataWithBaseURL(null, xml_head + body, "text/html", "utf-8", null);
        // Returning true for ACTION_MOVE consumes drag moves before the WebView handles them, so
        // the WebView does not scroll itself on drag. Taps and other actions still reach it.
        mFeedWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) return true;
                return false;
            }
        });
        Log.d(TAG, " ******** END loadFeed ************");
        msgHandler.sendEmptyMessageDelayed(13, 5000);
    }

    /**
     * Message 8 calls this two seconds after the page is built. Its body is empty, so that message
     * has no effect.
     */
    private void loadSellenorAsd() {
    }

    /**
     * Escapes HTML special characters with TextUtils.htmlEncode; for example, "<b>" becomes
     * "&lt;b&gt;". Null comes back as null, which string concatenation then prints as "null".
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Keeps the relaxed Jsoup whitelist plus iframe, center and hr tags, and the listed iframe
     * attributes with only http or https src. class and style are allowed on any tag. All other
     * tags and attributes are removed, and the article link serves as the base URI, or "" when it
     * is null.
     */
    private String cleanDescription(String html) {
        Whitelist whitelist = Whitelist.relaxed()
                .addTags("iframe", "center", "hr")
                .addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen", "type", "id")
                .addProtocols("iframe", "src", "http", "https")
                .addAttributes(":all", "class", "style");
        return Jsoup.clean(html, mLink != null ? mLink : "", whitelist);
    }

    /**
     * Runs before the page is built, on the worker's thread. It guarantees a non-null description
     * and turns video-category descriptions into an embedded player. It also builds the media
     * player markup and tells the category's handler which article was opened.
     */
    void prepareFeed() {
        Log.d(TAG, " ******** START prepareFeed ************");
        youtube_video_url = null;
        // A missing description becomes "...", so the checks below and loadFeed always have text
        // to work with.
        mDescription = (mDescription == null) ? "..." : mDescription;
        if (mCategory != null && mDescription != null) {
            // Three video cases are tested in order. The first is a YouTube link inside the
            // description, the second a YouTube watch URL as the article link. Otherwise the first
            // link in the description is embedded as it is.
            if (mCategory.toLowerCase().contains("video")) {
                if (mDescription.contains("youtube")) {
                    isYoutubeVideo = true;
                    String videoId = "";
                    Document doc = Jsoup.parse(mDescription);
                    Elements links = doc.select("a[href]");
                    for (Element link : links) {
                        String href = link.attr("abs:href");
                        if (href.contains("http://www.youtube.com/watch?v")) {
                            videoId = href.replace("http://www.youtube.com/watch?v=", "");
                            int query = videoId.indexOf("&");
                            if (query != -1) {
                                videoId = videoId.split("&")[0];
                                break;
                            }
                        }
                    }
                    if (videoId != null && !videoId.equals("")) {
                        youtube_video_url = "http://www.youtube.com/embed/" + videoId;
                        mImage = "";
                        mDescription = "<iframe class=\"youtube-mPlayer\" style=\"border: 0; width: 100%; height: 385;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + youtube_video_url + "?rel=0&fs=0\" frameborder=\"0\" allowfullscreen" +
                                "   controls=\"controls\" preload=\"metadata\" onclick=\"this.play()\"></iframe>";
                    }
                } else if (mLink.contains("youtube") && mLink.contains("youtube.com/watch?v")) {
                    String videoId = "";
                    int query = -999;
                    videoId = mLink.replace("https://www.", "").replace("http://www.", "").replace("youtube.com/watch?v=", "");
                    if (videoId != null && videoId.contains("&"))
                        query = videoId.indexOf("&");
                    if (videoId != null && !videoId.equals("") && query != -1) {
                        videoId = (query != -999) ? videoId.split("&")[0] : videoId;
                        youtube_video_url = "http://www.youtube.com/embed/" + videoId;
                        mImage = "";
                        mDescription = "<iframe class=\"youtube-mPlayer\" style=\"border: 0; width: 100%; height: 385;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + youtube_video_url + "?rel=0&fs=0\" frameborder=\"0\" allowfullscreen" +
                                "   controls=\"controls\" preload=\"metadata\" onclick=\"this.play()\"></iframe>";
                    }
                } else {
                    Document doc = Jsoup.parse(mDescription);
                    Elements links = doc.select("a[href]");
                    String video_link = "";
                    // Only the first anchor is taken. With no anchors, the iframe src is just
                    // "?fs=0".
                    for (Element link : links) {
                        video_link = link.attr("abs:href");
                        break;
                    }
                    mDescription = "<iframe style=\"border: 0; width: 100%; height: 300;padding:0px; " +
                            "margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"" + video_link + "?fs=0\" frameborder=\"0\" allowfullscreen" +
                            "   controls=\"controls\" preload=\"none\" onclick=\"this.play()\"></iframe>";
                }
            }
        }
        // The media URL's extension selects a MIME type from Config.MIME_MEDIA_TYPE; an unknown
        // extension leaves mMediaContent unchanged. A video type gets a 100% by 320 video element
        // and, for mp4, extra sources with the same base name: "clip.mp4" adds "clip.webm" and
        // "clip.ogv". Any other type becomes an audio element.
        if (mMedia != null && !mMedia.equals("")) {
            String extension = Utils.getExtension(mMedia);
            String mediaHtml = escapeHtml(mMedia);
            if (extension != null && Config.MIME_MEDIA_TYPE.containsKey(extension)) {
                mMediaContent = "";
                String genre = "audio";
                String size = "";
                String poster = "";
                String src_alt = "";
                String type = Config.MIME_MEDIA_TYPE.get(extension);
                if (type.contains("video")) {
                    genre = "video";
                    size = " width=\"100%\" height=\"320\" ";
                    poster = " poster=\"" + mediaHtml.replace("." + extension, ".png" + "\" ");
                    if (extension.equals("mp4")) {
                        src_alt += "<source src=\"" + mediaHtml.replace("." + extension, ".webm") + "\" type=\"video/webm; codecs=\"vp8, vorbis\"\" >";
                        src_alt += "<source src=\"" + mediaHtml.replace("." + extension, ".ogv") + "\" type=\"video/ogg; codecs=\"theora, vorbis\"\" >";
                    }
                    poster = "";
                }
                mMediaContent += "<center><" + genre + " id=\"" + genre + "\" " + poster + " " + size + " controls=\"controls\" preload=\"none\" >";
                mMediaContent += "<source src=\"" + mediaHtml + "\" type=\"" + type + "\" >";
                mMediaContent += src_alt;
                mMediaContent += "</" + genre + "></center><br>";
            }
        }
        if (mDescription == null)
            mDescription = "";

        // The handler registered for this category gets message 901 at the front of its queue,
        // carrying the feed name, the title and the position as text. It therefore sees the opened
        // article before its other pending messages.
        Handler currentHandler = Settings.getChannelHandler(mCategory);
        if (currentHandler != null) {
            Message msg = currentHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", 901);
            b.putString("feed_name", mName);
            b.putString("title", mTitle);
            b.putString("feed_position", mPosition + "");
            msg.setData(b);
            currentHandler.sendMessageAtFrontOfQueue(msg);
        }
        Log.d(TAG, " ******** END prepareFeed ************");
    }


    /**
     * Asks the comments fragment to refresh for the given topic and the country code by sending it
     * message 703. Nothing happens while mCommentsFragment is null.
     */
    public void reloadComments(String topic) {
        Bundle b = new Bundle();
        b.putString("code", mCode);
        b.putString("topic", topic);
        if (mCommentsFragment != null)
            mCommentsFragment.sendMessage(703, b);
    }

    /**
     * Messages addressed to the base activity are reposted to msgHandler with the id as their what
     * code. They then run through the switch above on the UI thread.
     */
    @Override
    protected void handleMessage(int msgId, Bundle b) {
        Message msg = msgHandler.obtainMessage();

        msg.what = msgId;
        msg.setData(b);

        msgHandler.sendMessage(msg);
    }

    @Override
    protected android.os.Handler getMsgHandler() {
        return msgHandler;
    }

    /**
     * Runs in two ways: on the executor for message 2, and directly on the UI thread for short
     * articles. The background part prepares the data; the post-processing part always switches to
     * the UI thread before building views.
     */
    public class FeedLoaderWorkerThread implements Runnable {
        public void run() {
            doInBackgound();
            doPostProcessing();
        }

        private void doInBackgound() {
            Log.d(TAG, " ******** loadFeedAsync ************");
            sendAnalytics();
            prepareFeed();
            // Message 9 loads the header image on the UI thread. It is sent after prepareFeed,
            // which clears the image URL when it builds a YouTube embed.
            msgHandler.sendEmptyMessage(9);
        }

        /**
         * Sends one analytics event with the category "FeedViewActivity/" plus code and category,
         * each followed by "/", the title as label and the feed name as action. Any error is
         * ignored. This runs before prepareFeed, so the fields queued below still hold the
         * description from before any video rewrite.
         */
        private void sendAnalytics() {
            try {
                Tracker tracker = GoogleAnalytics.getInstance(getApplication()).newTracker(R.xml.tracker_config);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("FeedViewActivity" + "/"
                                + mCode + "/"
                                + mCategory + "/")
                        .setLabel(mTitle)
                        .setAction(mName)
                        .build());
            } catch (Exception e) {
            }
            Bundle b = new Bundle();
            b.putString("code", mCode);
            b.putString("category", mCategory);
            b.putString("link", mLink);
            b.putString("title", mTitle);
            b.putString("media", mMedia);
            b.putString("description", mDescription);
            b.putString("pubdate", mPubdate);
            b.putString("maintitle", mMaintitle);
            // The article's fields are queued to FeedUpdateService only while the service has an
            // instance.
            if (FeedUpdateService.getInstance() != null)
                FeedUpdateService.getInstance().queueReadFeed(b);
            // The stored article is marked read only when it has an id and was not opened from a
            // notification.
            if (mId != -1 && !mFromNotification) {
                mFeedDao.markAsRead(mId);
            }
        }

        /**
         * Posts the UI work: build the page, show the banner, call the own-ads method two seconds
         * later and, when forced interstitials were requested, load a forced interstitial ten
         * seconds later.
         */
        private void doPostProcessing() {
            FeedViewActivity.this.runOnUiThread(new Runnable() {

                public void run() {
                    loadFeed();
                    loadAds();
                    msgHandler.sendEmptyMessageAtTime(8, (SystemClock.uptimeMillis() + 2 * 1000));
                    if (mShowIntAds)
                        msgHandler.sendEmptyMessageAtTime(12, (SystemClock.uptimeMillis() + 10 * 1000));
                }
            });
        }
    }
}
