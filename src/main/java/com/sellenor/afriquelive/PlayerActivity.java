/*
 * Runs the player screen for one radio station and, when chat is enabled in settings, a comment
 * list for that station's room. onCreate reads the station map from saved state or the launching
 * intent and copies its fields into static fields. It then posts message 600 to msgHandler, which
 * starts a chain: 7000 loads ads and then posts 9000 for the word of the day, controls and player
 * are set up, and 601 loads comments. Playback events reach the same handler as numbered messages
 * and drive the play button, loading spinner and VU meter. Comment loads and posts run off the UI
 * thread, then replace mCommentsList, which is cached per station in the static mCommentsListDb.
 */
package com.sellenor.afriquelive;

import com.jakewharton.picasso.OkHttp3Downloader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.adapters.CommentsAdapter;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.uiutils.BlurTransform;
import com.sellenor.afriquelive.uiutils.CustomEditText;
import com.sellenor.afriquelive.uiutils.DrawableClickListener;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.OnDebouncedClickListener;
import com.sellenor.afriquelive.uiutils.ReflectionTransform;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.StringHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.ui.LightTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class PlayerActivity extends BaseActivity {

	private static final String LOG_TAG = PlayerActivity.class.getName();

	/**
	 * Station state is static, so it outlives a single instance in the same process; onCreate,
	 * playRadio and initPlayer overwrite it.
	 */
	private static String currentStationUrl = null;
	private static String currentCode = null, currentStation = null,
			currentStationLogo = null, stationDescription = null;

	private static String currentBitrate = null;
	private static String currentHits = null;
	/**
	 * Chat room name, set to the station name in onCreate; notifyRoom only forwards notifications
	 * whose room equals it.
	 */
	private static String Room;
	private static String mLogoUrl = null;

	/**
	 * Per-station comment cache keyed by mDBKey. onDestroy empties it and sets it to null;
	 * onCreate and a successful post recreate it when it is null.
	 */
	private static Map<String, List<Map<String, String>>> mCommentsListDb = null;

	/**
	 * Text last submitted from the nickname or comment dialog.
	 */
	private static String mComment = null;
	/**
	 * Badge counters kept as strings; loadCommentsNew fills them from ROOM_COUNTER and
	 * COMMENTS_COUNTER.
	 */
	private static String mUsers = "0";
	private static String mImpressions = "0";
	/**
	 * Set in onCreate and cleared in onDestroy; getInstance and notifyRoom read it.
	 */
	public static PlayerActivity instance = null;

	private RelativeLayout mBadgeLayout = null;
	private RelativeLayout mChatBadgeLayout = null;
	private Dialog mCommentDialog = null;
	private MenuItem mCommentMenuIitem = null;
	private MenuItem mFavMenuIitem = null;
	private MenuItem mChatMenuIitem = null;

	/**
	 * Station map with the keys name, br, hits, country, description, image and url;
	 * onSaveInstanceState stores it under "media".
	 */
	private static HashMap<String, String> mRadio = null;

	/**
	 * Loads and successful posts replace this list rather than editing it. The same object is
	 * stored in mCommentsListDb, so an existing adapter must be handed each new list through
	 * setData.
	 */
	List<Map<String, String>> mCommentsList = Collections
			.synchronizedList(new ArrayList<Map<String, String>>());

	FloatingActionButton mAddMessageButton;
	FloatingActionButton mAddMessage2Button;

	private CustomEditText mMessageEdit = null;
	private EditText mMessageEditLarge = null;

	private View mAddAttachment = null;
	private View mAddAttachmentVideo = null;

	private TextView mUsersBadgeTV = null;
	private TextView mMessagesBadgeTV = null;
	private View mPlayerLinearLayout;
	private String mStationName;
	private static AdView adView = null;
	private static InterstitialAd interstitialAd = null;
	/**
	 * Set by onResume and onPause. Message 1000 only calls removeToRoomWithMessage while this is
	 * false.
	 */
	public boolean isPaused = false;
	/**
	 * Set to true each time a comment-loading thread starts.
	 */
	public boolean isFirstCommentLoad = false;
	/**
	 * Written only inside runnables posted to the VU meter view. startVUMeterAnimation and case
	 * 110 read it so they do not restart a running animation.
	 */
	private boolean mVumeterRunning = false;


	RecyclerView mCommentsListLayout;
	LinearLayoutManager mLayoutManager;
    /**
     * Created lazily by loadCommentOnRecyclerList, which returns null for empty data; callers add
     * a placeholder row so it can be built.
     */
    RecyclerView.Adapter mCommentRAdapter;


	Picasso mPicasso;
	FeedViewUtils viewUtils;
	ProgressBar loadingFeed;
	String mDBKey;
	View buttonPlay;
	Button buttonAddChat;
	Button buttonSend;
	Toolbar toolbar;
	View mDialogRootView;

	 ProgressBar loadingRadio;
	 ImageView imageViewVumeter;
	 AnimationDrawable mVuMeterAnimation;

	 /**
	  * Reports the screen start to Google Analytics; onStop reports the matching stop.
	  */
	 @Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Saving mRadio lets onCreate restore the same station from the bundle after recreation,
	 * without needing the intent extras.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("media", mRadio);
    }

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * The banner shows only when the is_ad_enabled resource is true. A layout without an adView
	 * skips ads altogether.
	 */
	private void loadAds() {

		adView = (AdView) findViewById(R.id.adView);
		if (adView != null) {
			if (!this.getResources().getBoolean(R.bool.is_ad_enabled)) {
				adView.setVisibility(View.GONE);
			} else {
				adView.setVisibility(View.VISIBLE);

				AdRequest adRequest = this.getAdRequest();
				adView.loadAd(adRequest);
			}
		}
	}

	/**
	 * Builds a new interstitial on each call and shows it as soon as it loads. Both the
	 * is_ad_enabled resource and the shouldShowInterstitialAds setting must allow it. Load
	 * failures are ignored.
	 */
	public void loadAdsInt() {
		final boolean enabled = this.getResources().getBoolean(
				R.bool.is_ad_enabled);

		if (enabled && this.mSettings.shouldShowInterstitialAds()) {

			String ID = this.getString(R.string.ADMOB_INTERSTITIAL_ID);
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(ID);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {

				}
			});
			// The request registers a fixed set of test device ids.
			AdRequest adRequest_int = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
					.addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
					.addTestDevice("292D1A43DB6317064CF1B676F135657B")
					.addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
					.addTestDevice("E406694C7AEED495BDCFF094FF795213").build();
			interstitialAd.loadAd(adRequest_int);
		}
	}


	/**
	 * Reached through message 90 from the play button. Only starting the thread is synchronized;
	 * the isPlaying check and the Stop or playRadio call run later on that worker thread.
	 */
	private synchronized void toggleStation() {

		if (this.getPlayer() != null) {
			new Thread(new Runnable() {
				public void run() {

					if (getPlayer().isPlaying()) {
						Stop();
					} else {
						playRadio(mRadio);
					}
				}
			}).start(); // Start the operation
		}
	}

	/**
	 * Runs from message 600, after onCreate has chosen the layout. Views are checked for null
	 * because the chat and non-chat layouts do not contain the same widgets.
	 */
	private void initControls() {

		viewUtils = new FeedViewUtils(this);

		// load add attachement layouts
		resetAttachment(mDialogRootView);

		// load feed spinner loader
		loadingFeed = (ProgressBar) findViewById(R.id.spinnerLoading);

		textViewBr = (TextView) findViewById(R.id.textViewBr);
		textViewWoD = (TextView) findViewById(R.id.textViewWoD);

		imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
		buttonPlay = findViewById(R.id.buttonPlay);
		if (buttonPlay != null) {
			buttonPlay.setOnClickListener(new OnDebouncedClickListener() {
				@Override
				public void onDebouncedClick(View v) {
					// The click posts message 90 instead of toggling directly, so the toggle
					// always starts from the handler.
					sendPrivateMessage(90, null);
				}
			});
		}

		// bottom action buttons
		buttonAddChat = (Button) findViewById(R.id.buttonAddChat);
		if (buttonAddChat != null) {
			buttonAddChat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					showCommentDialog();
				}
			});
		}

		loadingRadio = (ProgressBar) findViewById(R.id.loadingRadio);
		if (loadingRadio != null) {
			loadingRadio.setVisibility(View.GONE);
		}


		imageViewVumeter = (ImageView) findViewById(R.id.imageViewVumeter);

		// Each later match overwrites the title: first the description, then the player's station
		// name, then the stream title when currentStationUrl equals the player's station name.
		if (currentStation != null && textViewTitle != null) {

			if (stationDescription != null) {
				textViewTitle.setText(stationDescription);
			}

			if (getPlayer().getCurrentStationName() != null){
				textViewTitle.setText(getPlayer().getCurrentStationName());
			}

			if (currentStationUrl != null && getPlayer().getMetaStreamTitle() != null
					&& currentStationUrl.equals(getPlayer().getCurrentStationName())) {
				textViewTitle.setText(getPlayer().getMetaStreamTitle());
			}
		}

		// The bitrate view is cleared here; updateMetaText later uses the same view for the stream
		// title.
		if (currentBitrate != null && textViewBr != null) {
			textViewBr.setText("");
		}

		if (textViewWoD != null) {
			textViewWoD.setText(Html.fromHtml("<b>"
					+ getString(R.string.playerWordOfDay) + "</b> "
					+ this.mSettings.getDefaultWordOfDay()));
		}

		// The station logo goes first. Stream metadata whose URL ends in .jpg or .png then
		// replaces it with the artwork.
		if (imageViewLogo != null) {
			if (mLogoUrl != null && !mLogoUrl.equals("")) {
				setPlayLogo(mLogoUrl.trim());
			}

			if (this.getPlayer() != null) {
				String StreamUrl = this.getPlayer().getMetaStreamUrl();
				if (StreamUrl != null && !StreamUrl.equals("")
						&& (StreamUrl.endsWith(".jpg") || StreamUrl.endsWith(".png"))) {
					setPlayLogo(StreamUrl);
				}
			}


		}

        // Trimmed before the collapsed-header logo loads; a null URL is passed through unchanged.
        if (mLogoUrl != null) {
            mLogoUrl = mLogoUrl.trim();
        }
        setPlayLogoCollapse(mLogoUrl);

		// User Avatar
		imageLoader.DisplayImage(mSettings.getMyAvatarUrl(), this, mAvatar,
				R.drawable.social_default_avatar);

		// show editbox for comments
		mMessageEdit = (CustomEditText) findViewById(R.id.editbox_message);
		if(mMessageEdit != null){
            // Only a tap on the right-hand drawable opens the attachment picker.
            mMessageEdit.setDrawableClickListener(new DrawableClickListener() {
                @Override
                public void onClick(DrawablePosition target) {
                    Log.d(LOG_TAG, "target " + target.toString());
                    switch (target) {
                        case RIGHT:
                            attachFile();
                            break;

                        default:
                            break;
                    }
                }
            });
        }



		// send Button
		buttonSend = (Button) findViewById(R.id.buttonSend);
		if (buttonSend != null) {
			buttonSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (mMessageEdit != null) {

						String message = mMessageEdit.getText()
								.toString().trim();

						// Sends when there is text or an attached file path. Without a nickname,
						// the nickname dialog opens and carries the typed message forward.
						if (!message.equals("")
								|| (mAttachedFilePath != null && !mAttachedFilePath
										.equals(""))) {
							String nickname = mSettings.getUserNickname();
							if (nickname != null && !nickname.equals("")) {
								postComment(message, mStationName,
										mAttachedFileName, mAttachedFilePath,
										mAttachedFileType, null);
							} else {

								showNicknameDialog(message);
							}
						}
					}
				}
			});
		}


		// Checks the player off the UI thread. If it is already playing, posting 100 switches the
		// UI to pause and starts the meter without starting playback again.
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {

				if (getPlayer() != null && getPlayer().isPlaying()) {
					sendPrivateMessage(100, null);
				}

				return null;
			};
		}.execute();


		// Both floating buttons behave the same way: the message dialog opens when a nickname
		// exists, otherwise the profile editor opens.
		mAddMessageButton = (FloatingActionButton) findViewById(R.id.add_message_button);
		if (mAddMessageButton != null) {
			mAddMessageButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String nickname = mSettings.getUserNickname();
							if (nickname != null && !nickname.equals("")) {
								showMessageDialog(
										mStationName,
										null);
							} else {
								editProfile();
							}
						}
					});
		}

		mAddMessage2Button = (FloatingActionButton) findViewById(R.id.add_message_button2);
		if (mAddMessage2Button != null) {
			mAddMessage2Button
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String nickname = mSettings.getUserNickname();
							if (nickname != null && !nickname.equals("")) {
								showMessageDialog(
										mStationName,
										null);
							} else {
								editProfile();
							}
						}
					});
		}

	}

	/**
	 * Posts to the button's queue, so worker threads such as toggleStation and Stop can call it.
	 * The cast assumes the layout uses a FancyButton.
	 */
	@Override
	public  void updatePlayButton(final int resource) {
		if (buttonPlay != null) {
			buttonPlay.post(new Runnable() {

				@Override
				public void run() {
					((FancyButton) buttonPlay)
							.setIconResource(resource);
				}
			});
		}

	}

	/**
	 * Relaunches with the same intent, so the "media" extra brings back the same station while
	 * onCreate picks the layout again.
	 */
	public void restartActivity(){
		Intent mIntent = getIntent();
		finish();
		startActivity(mIntent);
	}

    /**
     * Flips the saved chat flag and restarts, so onCreate switches between player_chat_layout and
     * player_layout.
     */
    private void shareToggleChat(){

        boolean chat_enable = mSettings.isChatEnabled();
        mSettings.saveChatEnabled( !chat_enable);

        restartActivity();

    }

    public static PlayerActivity getInstance() {
        return instance;
    }

    public String getRoom() {
        return Room;
    }

	public boolean isPaused() {
		return isPaused;
	}


	/**
	 * Wraps the caller's bundle under PAYLOAD with MSG_ID 1000 and sends it to the handler of the
	 * static instance. Non-matching or null rooms are dropped.
	 */
	public void notifyRoom(String aRoom, Bundle b) {
        if(aRoom != null && aRoom.equals( getRoom() )){
            PlayerActivity pl =  getInstance();
            Handler msgHandler = pl.getMessageHandler();
            Message msg = msgHandler.obtainMessage();
            Bundle local_b = new Bundle();
            local_b.putInt("MSG_ID", 1000);
            local_b.putBundle("PAYLOAD",b);
            msg.setData(local_b);
            msgHandler.sendMessage(msg);
        }

	}

	/**
	 * Detaches this handler from the player so playback events stop arriving. It also drops the
	 * shared comment cache and the static instance.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (this.mPlayer != null) {
			this.mPlayer.unsetHandler(this.getMsgHandler());
		}

		if (this.mCommentsListDb != null) {
			this.mCommentsListDb.clear();
			this.mCommentsListDb = null;

		}

		instance = null;
	}

	/**
	 * Saved state wins over intent extras when restoring the station. Without a station the
	 * activity finishes before message 600 is posted, so none of the startup chain runs.
	 */
	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		System.gc();

        if( mSettings.isChatEnabled()){
            setContentView(R.layout.player_chat_layout);
        }
        else{
            setContentView(R.layout.player_layout);
        }

		mPlayerLinearLayout = findViewById(R.id.player_fragment_container);
		// find the toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// add back arrow to toolbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// toolbar title
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		if (mTitle == null) {
			mTitle = (TextView) findViewById(R.id.toolbar_title);
		}

		// Image loading
		this.imageLoader = new ImageLoader(this, R.drawable.ic_launcher);

		// The static cache may already exist from an earlier instance; it is only created here
		// when absent.
		if (this.mCommentsListDb == null) {
			this.mCommentsListDb = new HashMap<String, List<Map<String, String>>>();

		}

		instance = this;
		mContext = this;
		isPaused = false;

		if (icicle != null) {
			if (icicle.containsKey("media")) {
				mRadio = (HashMap<String, String>) icicle.getSerializable("media");
			}
		} else {
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				if (extras.containsKey("media")) {
					mRadio = (HashMap<String, String>) extras.getSerializable(
							"media");

				}
			}
		}

        if(mSettings.isChatEnabled()){
            initRecycleList();
        }



        mPicasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(new OkHttpClient()))
                .build();

        if (mRadio != null) {
			currentStation = mRadio.get("name");
			mStationName = mRadio.get("name");
			currentBitrate = mRadio.get("br");
			currentHits = mRadio.get("hits");
			currentCode = mRadio.get("country");
			mCode = currentCode;
			stationDescription = mRadio.get("description");
			mLogoUrl = mRadio.get("image");
			if (mLogoUrl != null
					&& !mLogoUrl.contains("http://")
					&& !mLogoUrl.contains("https://")) {
				mLogoUrl = "http://station-media.example/img/radio_icon/"
						+ mRadio.get("image");
			}


			currentStationLogo = mLogoUrl;
			currentStationUrl = mRadio.get("url");

		} else {
			this.finish();
			return;
		}

		mDBKey = currentStation + currentStationUrl;

		// Reuses cached comments for this station until the fresh load from message 601 replaces
		// them.
		if (mCommentsListDb.containsKey(mDBKey)) {
			mCommentsList = mCommentsListDb.get(mDBKey);
		}



		if (mTitle != null) {
			mTitle.setText(Html.fromHtml( mStationName ));
		}

		// The room is named after the station. Visiting it calls removeToRoomWithMessage for that
		// room, as message 1000 also does while the screen is not paused.
		Room = mStationName;

		this.mSettings.removeToRoomWithMessage(Room);

		sendAnalytics();
		// Posts message 600 rather than running setup inline, so the rest of setup runs from the
		// handler after onCreate returns.
		sendInitPlaySignal();

	}

	/**
	 * Sets the screen name to "Player/<code>/<station>", for example "Player/SN/Radio X", and
	 * sends a hit with ACTIVITY and CODE parameters.
	 */
	private void sendAnalytics() {
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) getApplication())
				.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);

		t.setScreenName("Player/" + currentCode + "/" + mStationName);

		// Build and send the hit.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("ACTIVITY", "Player");
		hitParameters.put("CODE", currentCode);
		t.enableAutoActivityTracking(true);
		t.send(hitParameters);
	}

    /**
     * Only used with the chat layout. It sets up a vertical list with margin decoration; the
     * adapter is attached later, once comments arrive.
     */
    private void initRecycleList() {


        loadRecycleList = true ;

        mCommentsListLayout = (RecyclerView) findViewById(R.id.list_comments);
        mCommentsListLayout.addItemDecoration(new MarginDecoration(this));
        mCommentsListLayout.setHasFixedSize(true);


        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mCommentsListLayout.setLayoutManager(mLayoutManager);

    }



	@Override
	protected void onResume() {
		isPaused = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	/**
	 * Sends popup submenu choices through onOptionsItemSelected, so toolbar items and submenu
	 * items share one switch.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			PlayerActivity.this.onOptionsItemSelected(item);
			return true;
		}
	};

	/**
	 * Wires the badge action views. Taps on the users badge and its icon do nothing; taps on the
	 * chat badge or its icon post 602, which toggles chat and restarts.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater m = getMenuInflater();
		m.inflate(R.menu.player_menu, menu);
		mCommentMenuIitem = menu.findItem(R.id.action_chat_users);
		if (mCommentMenuIitem != null) {
			mBadgeLayout = (RelativeLayout) mCommentMenuIitem
					.getActionView();

			if (mBadgeLayout != null) {
				mUsersBadgeTV = (TextView) mBadgeLayout
						.findViewById(R.id.hotlist_hot);

				mUsersBadgeTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });



				ImageView iv = (ImageView) mBadgeLayout
						.findViewById(R.id.ic_badge);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

			}
		}

		mChatMenuIitem = menu.findItem(R.id.action_chat);
		if (mChatMenuIitem != null) {
			mChatBadgeLayout = (RelativeLayout) mChatMenuIitem
					.getActionView();

			if (mChatBadgeLayout != null) {
				mMessagesBadgeTV = (TextView) mChatBadgeLayout
						.findViewById(R.id.hotlist_hot);

				mMessagesBadgeTV.setOnClickListener(new View.OnClickListener() {

					@Override
					public synchronized void onClick(View v) {
						sendPrivateMessage(602, null);
					}
				});

			}
			ImageView iv = (ImageView) mChatBadgeLayout
					.findViewById(R.id.ic_badge);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public synchronized void onClick(View v) {
					sendPrivateMessage(602, null);
				}
			});
		}
		return true;
	}

    /**
     * Runs each time the menu is prepared, so the favourite and chat icons follow the current
     * settings.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mFavMenuIitem = menu.findItem(R.id.menuAddFan);
		if (mFavMenuIitem != null) {
			if(mSettings.inFavorites(mRadio)){
				mFavMenuIitem.setIcon(R.drawable.action_label_pressed);
			}
			else{
				mFavMenuIitem.setIcon(R.drawable.action_label);
			}
		}

		mChatMenuIitem = menu.findItem(R.id.action_chat);
		if (mChatMenuIitem != null) {
			if ((this.mSettings.isChatEnabled())) {
				if(this.mChatBadgeLayout != null){
					ImageView ivb = (ImageView) mChatBadgeLayout
							.findViewById(R.id.ic_badge);
					ivb.setImageResource(R.drawable.action_chat_checked);
				}

			} else {
				if(this.mChatBadgeLayout != null){
					ImageView ivb = (ImageView) mChatBadgeLayout
							.findViewById(R.id.ic_badge);
					ivb.setImageResource(R.drawable.action_chat);
				}

			}
		}


		return super.onPrepareOptionsMenu(menu);
	}

	private void submenu(View v) {

		viewUtils.showSectionMenu(v, R.menu.player_submenu,
				subMenuItemListener);

	}

	/**
	 * Calls super first, then handles the item. It always returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.menuAddFan:
			toggleFavorites();
			break;
		// Message 602 toggles chat and restarts the activity.
		case R.id.action_chat:
			sendPrivateMessage(602, null);
			break;
		case R.id.action_chat_add:
			showCommentDialog();

			break;

		case R.id.action_share_station:
			share(currentStationUrl);

			break;

		case R.id.action_alarm:
			showAlarmDialog(mRadio, currentCode, currentStationLogo, false);
			break;

		case R.id.action_profile:
			editProfile();
			break;

		case R.id.action_settings:
			this.showSettings();
			break;
        case R.id.action_expand:
            submenu(findViewById(R.id.action_expand));

			break;

		}

		return false;
	}

	private void sendInitPlaySignal() {
		sendPrivateMessage(600, null);
	}

	/**
	 * Puts the id under "MSG_ID" and any payload under "PAYLOAD". The handler was created with the
	 * activity on the main thread, so posts from worker threads are handled on the UI thread.
	 */
	@Override
	public void sendPrivateMessage(int msg_id, String playload) {

		Bundle b = new Bundle();
		b.putInt("MSG_ID", msg_id);

		if (playload != null) {
			b.putString("PAYLOAD", playload);
		}

		Message msg = msgHandler.obtainMessage();
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}

	/**
	 * Every message is routed by the "MSG_ID" int in its data bundle, else by Message.what.
	 */
	Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int msg_id = msg.getData().getInt("MSG_ID", msg.what);

			switch (msg_id) {

			// Play-button press.
			case 90:
                toggleStation();
                break;

			// Playback started: hide the spinner, show pause, start the meter and show the station
			// name.
			case 100:
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}

				updatePlayButton(R.drawable.action_pause);
                 startVUMeterAnimation();
				updateMetaText(currentStation);

				break;
			// Playback stopped: show play and hide both the spinner and the meter.
			case 101:
				updatePlayButton(R.drawable.action_play);

				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				if (imageViewVumeter != null) {
					imageViewVumeter.setVisibility(View.GONE);
				}
				stopVUMeterAnimation();
				break;
			// Shows a network error and then, with no break, runs the same reset as 102 and 103.
			case 200:
				if (mContext != null) {
					Utils.showInfo(mContext, R.string.error_network);
				}
				// falls through
			case 102:
			case 103:
				updatePlayButton(R.drawable.action_play);

				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}

				stopVUMeterAnimation();
				break;
			case 104:
				updatePlayButton(R.drawable.action_play);

				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				stopVUMeterAnimation();
				break;
			// Hides the spinner and shows pause, leaving the meter unchanged.
			case 106:
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				updatePlayButton(R.drawable.action_pause);
				break;
			// Shows the spinner while keeping the pause icon, so a stop stays available during
			// loading.
			case 109:
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.VISIBLE);
				}

				updatePlayButton(R.drawable.action_pause);
				updateMetaText(currentStation);

				break;
			// Starts the meter only if it is not running and the player reports playing. Both
			// branches show pause.
			case 110:
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				if (!mVumeterRunning && getPlayer() != null) {
					if (getPlayer().isPlaying()) {
						updatePlayButton(R.drawable.action_pause);
						startVUMeterAnimation();
					} else {
						updatePlayButton(R.drawable.action_pause);
					}
				}
				break;
			case 111:
				updatePlayButton(R.drawable.action_play);

				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				break;
			case 112:
				updatePlayButton(R.drawable.action_play);

				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				stopVUMeterAnimation();
				break;
			// Metadata arrived: show the stream title and, when the stream URL points to a .jpg or
			// .png, use it as the logo.
			case 210:
                if (loadingRadio != null) {
                    loadingRadio.setVisibility(View.GONE);
                }


                String streamTile = getPlayer().getMetaStreamTitle();
                if (streamTile != null) {
                    updateMetaText(streamTile);
                }

                String StreamUrl = getPlayer().getMetaStreamUrl();
                if (StreamUrl != null
                        && !StreamUrl.equals("")
                        && (StreamUrl.endsWith(".jpg") || StreamUrl.endsWith(".png"))) {
                    setPlayLogo(StreamUrl);
                }



				break;

			// Message 7000 is queued first but runs only after this case returns, so controls and
			// player are ready before ads and the word of the day load.
			case 600:
				sendPrivateMessage(7000, null);

				initControls();
				initPlayer();
				sendPrivateMessage(601, null);

				break;

			case 601:

                    // Passes true when chat is off. With chat off, the word of the day is read
                    // here and again inside loadCommentsNew.
                    boolean chat_enable = mSettings.isChatEnabled();
                    loadCommentsNew( (chat_enable) ? false : true);
                    if (!chat_enable ) {
                        readWordOfTheDay( chat_enable);
                    }

				break;

			case 602:
                shareToggleChat();

                break;
			// Clears the room marker only while visible, then reloads comments if the payload's
			// ROOM matches this station.
			case 1000:
				Bundle b = msg.getData().getBundle("PAYLOAD");

				if ( !isPaused) {
					mSettings.removeToRoomWithMessage(Room);
				}

				handleCGM(b);
				break;

			case 7000:
				loadAds();
				loadAdsInt();

				sendPrivateMessage(9000, null);
				break;
			// Plays the URL carried in PAYLOAD; a message without a payload is ignored.
			case 8000:
				if (msg.getData().containsKey("PAYLOAD")) {
					String url = msg.getData().getString("PAYLOAD");
					listen(url);
				}
				break;
			case 9000:
                readWordOfTheDay( mSettings.isChatEnabled());
				break;

			default:
				break;
			}

		}
	};

	View.OnClickListener mAvatarlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			editProfile();
		}
	};

	/**
	 * A String tag opens the user's own profile and a UserComment tag opens that commenter's
	 * profile. The comment adapter receives this listener for both of its listener parameters.
	 */
	View.OnClickListener mOtherAvatarlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() instanceof String) {
				loadMyUserProfile();
            }
            if (v.getTag() instanceof UserComment) {
                UserComment ucomm = (UserComment) v.getTag();
                loadUserProfile(ucomm);
            }
        }

    };

	/**
	 * A cached word of the day is shown on a newly built LightTextView assigned to textViewWoD.
	 * Otherwise the feed is fetched, and the first item's description is shown, when chat is off,
	 * and saved as both the last and default word. Later calls then use the cached branch.
	 */
	@SuppressLint("NewApi")
	private void readWordOfTheDay(final boolean chat_enable) {


		final String lastWod = this.mSettings.getLastWod();
		if (lastWod != null && !lastWod.equals("")) {
			textViewWoD = new LightTextView(this);
			textViewWoD.setTextAppearance(this, R.style.MainFont);
			textViewWoD.setVisibility(View.VISIBLE);
			textViewWoD.setText(Html.fromHtml("<b>"
					+ getString(R.string.playerWordOfDay) + "</b> " + lastWod));
		} else {

			AsyncTask<String, String, String> wodTask = new AsyncTask<String, String, String>() {
				ArrayList<HashMap<String, String>> mWodList;

				@Override
				protected String doInBackground(String... params) {

					FeedReader feedReader = new FeedReader(mContext);
					mWodList = feedReader.read(
							PlayerActivity.this.mSettings.getWordOfDayUrl(),
							null, null);
					return null;
				}

				@Override
				protected void onPostExecute(String result) {

					if (mWodList != null && !mWodList.isEmpty()) {
						HashMap<String, String> firstWod = mWodList.get(0);
						if (firstWod != null) {
							if (firstWod.containsKey("description")) {
								String lastWod = firstWod.get("description");
								if ( !chat_enable) {
									if (textViewWoD != null) {
										textViewWoD.setText(Html
												.fromHtml("<b>"
														+ getString(R.string.playerWordOfDay)
														+ "</b> " + lastWod));

									}
								}

								if (PlayerActivity.this.mSettings != null) {
									PlayerActivity.this.mSettings
											.setLastWod(lastWod);
									PlayerActivity.this.mSettings
											.setDefaultWordOfDay(lastWod);
								}

							}
						}
					}
					super.onPostExecute(result);
				}
			};

			// On Honeycomb and later, execute() runs tasks one after another, so the thread pool
			// keeps this fetch from waiting behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				wodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[0]);
			} else {
				wodTask.execute(new String[0]);
			}

		}
	}

	/**
	 * Flips membership, then reads it back to set the icon. It also puts message 700 at the front
	 * of FragmentsController's queue so that screen reacts first.
	 */
	private void toggleFavorites() {

		if (mSettings.inFavorites(mRadio)) {
			mSettings.removeFromFavoriteNew(mRadio);
		} else {
			mSettings.addToFavoriteNew(mRadio);
		}

		boolean inFavorites = mSettings.inFavorites(mRadio);
		if (mFavMenuIitem != null) {
			if (inFavorites) {
				mFavMenuIitem.setIcon(R.drawable.action_label_pressed);
			} else {
				mFavMenuIitem.setIcon(R.drawable.action_label);
			}
		}

        if (FragmentsController.instance != null) {
            Handler favHandler = FragmentsController.instance.getMessageHandler();
            Message msgPlayer = favHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", 700);
            msgPlayer.setData(b);
            favHandler.sendMessageAtFrontOfQueue(msgPlayer);
        }

	}

	/**
	 * Runs on a worker thread. If the player is already playing, its title and URL become the
	 * current station and 100 is posted. Otherwise the player is given "name - description" (for
	 * example "Radio X - Jazz"), the logo and the URL, without starting playback.
	 */
	private void initPlayer() {
		Thread thread = new Thread() {

			@Override
			public void run() {

				if (getPlayer() != null) {
					if (getPlayer().isPlaying()) {
						currentStation = getPlayer().getCurrentTitle();
						currentStationUrl = getPlayer().getPlayedUrl();
						sendPrivateMessage(100, null);
					} else {

						String station_title = currentStation;
						if (stationDescription != null
								&& stationDescription.length() > 0) {
							station_title += " - " + stationDescription;
						}

						getPlayer().setCurrentTitle(station_title);
						getPlayer().setCurrentStationLogo(currentStationLogo);
						getPlayer().setStationUrl(currentStationUrl);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Callable from worker threads, because both UI changes are posted to their views before the
	 * stop signal goes to the player.
	 */
	public void Stop() {
		updatePlayButton(R.drawable.action_play);
		if (loadingRadio != null) {
			loadingRadio.post(new Runnable() {
				@Override
				public void run() {
					loadingRadio.setVisibility(View.INVISIBLE);
				}
			});
		}

		if (getPlayer() != null) {
			getPlayer().sendStopSignal();
		}
	}

	private void playRadio(HashMap<String, String> aRadio) {

		if (aRadio != null) {

			currentStation = aRadio.get("name");
			currentBitrate = aRadio.get("br");
			stationDescription = aRadio.get("description");

			String logo_url = aRadio.get("image");
			if (logo_url != null && !logo_url.contains("http://") && !logo_url.contains("https://")) {
				mLogoUrl = "http://station-media.example/img/radio_icon/"
						+ aRadio.get("image");
			}

			currentStationLogo = mLogoUrl;

			if (stationDescription != null && stationDescription.length() > 0) {
			}

			currentStationUrl = aRadio.get("url");

			listen(currentStationUrl);

		}
	}

	/**
	 * Ignores empty URLs and bare scheme fragments such as "http:". It returns if the same URL is
	 * already playing, and otherwise stops the current stream before playing. The hit count is
	 * raised on a background task.
	 */
	protected void listen(final String aUrl) {
		if (aUrl == null || aUrl.equals("") || aUrl.equals("http://")
				|| aUrl.equals("http:/") || aUrl.equals("http:")
				|| aUrl.equals("http"))
			return;
		if (this.getPlayer() != null) {
			if (this.getPlayer().isPlaying()) {
				if (this.getPlayer().getPlayedUrl().contentEquals(aUrl)) {
					return;
				} else {
					this.getPlayer().sendStopSignal();
				}
			}

			String station_title = currentStation;
			if (stationDescription != null && stationDescription.length() > 0) {
				station_title += " - " + stationDescription;
			}

			if (this.getPlayer() != null) {
				Log.d(LOG_TAG, "listen ");

                if (FragmentsController.instance != null) {
                	FragmentsController.instance
                    .setStationTitle(station_title);
                }

				this.getPlayer().setCurrentTitle(station_title);
				this.getPlayer().setCurrentStationName(currentStation);
				this.getPlayer().setCurrentStationLogo(currentStationLogo);
				this.getPlayer().sendPlaySignal(aUrl);

				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... arg0) {
						PlayerActivity.this.mSettings
								.incrementHits(aUrl);

						return null;
					}
				}.execute(new Void[] { null, null, null });

			}

		}

	}

	/**
	 * Posted to the view's queue so worker threads can call it. A null or empty text clears the
	 * view; anything else is parsed as HTML.
	 */
	private void updateMetaText(final String text) {
		if (textViewBr != null) {
			textViewBr.post(new Runnable() {
				@Override
				public void run() {

					textViewBr.setText(Html.fromHtml((text != null && !text
							.equals("")) ? "" + text : ""));

					Log.d(LOG_TAG, "StreamTitle: " + text);

				}
			});

		}
	}

	public Handler getMessageHandler() {
		return msgHandler;
	}

	@Override
	protected void handleMessage(int m_id, Bundle b) {
		// The id is stored in Message.what; msgHandler reads it when the bundle has no "MSG_ID".
		Message msg = msgHandler.obtainMessage();
		msg.what = m_id;
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}

	@Override
	protected Handler getMsgHandler() {
		return msgHandler;
	}

	/**
	 * Loads the logo with a reflection effect into bg_logo. Only after that succeeds does it load
	 * the blurred copy, using the static mLogoUrl rather than the parameter.
	 */
	private void setPlayLogoCollapse(final String logoUrl) {


		final ImageView imageLogoCol = (ImageView) findViewById(R.id.bg_logo);
		if (imageLogoCol != null) {
			final ReflectionTransform reflectionTransform = new ReflectionTransform();
			ImageHandler.getSharedInstance(this).load(logoUrl)
					.transform(reflectionTransform)
					.into(imageLogoCol, new Callback() {
						@Override
						public void onSuccess() {
							setPlayBlurLogoCollapse(PlayerActivity.mLogoUrl);
						}
						@Override
						public void onError() {

						}
					});

		}
	}

	/**
	 * Blurs the loaded bitmap with a radius of 60 and sets it as the background of the player
	 * container.
	 */
	private void setPlayBlurLogoCollapse(String url) {

		ImageHandler.getSharedInstance(this).load(url)
				.into(new Target() {
					@Override
					public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from){
						final BlurTransform blurTransform = new BlurTransform(mContext, 60);
						Bitmap bitmapBlur = blurTransform.transform(bitmap, false);
						mPlayerLinearLayout.setBackgroundDrawable(new BitmapDrawable(bitmapBlur));

					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						Log.d("TAG", "FAILED");
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						Log.d("TAG", "Prepare Load");
					}
				});
	}


	/**
	 * Any exception from starting the load is swallowed, leaving the previous image in place.
	 */
	private void setPlayLogo(String logoUrl) {
		try {
			ImageHandler.getSharedInstance(this).load(logoUrl).into(imageViewLogo);
		} catch (Exception e) {

		}
	}


	/**
	 * The running flag is checked before posting but set inside the runnable. The animation
	 * drawable comes from the voicemeter_list background.
	 */
	@Override
	public void startVUMeterAnimation() {

		if (imageViewVumeter != null && !mVumeterRunning ) {
			imageViewVumeter.post(new Runnable() {

				@Override
				public void run() {
					imageViewVumeter.setVisibility(View.VISIBLE);

					imageViewVumeter.setBackgroundResource(R.drawable.voicemeter_list);
					mVuMeterAnimation = (AnimationDrawable) imageViewVumeter
							.getBackground();
					mVuMeterAnimation.start();

					mVumeterRunning = true;

					if (loadingRadio != null) {
						loadingRadio.setVisibility(View.GONE);
					}

				}
			});

		}

	}

	/**
	 * Besides hiding and stopping the meter, it also resets the button to the play icon.
	 */
	@Override
	public void stopVUMeterAnimation() {
		if (imageViewVumeter != null ) {

			imageViewVumeter.post(new Runnable() {
				@Override
				public void run() {
					imageViewVumeter
							.setVisibility(View.GONE);

					mVumeterRunning = false;
					if (mVuMeterAnimation != null) {
						mVuMeterAnimation.stop();
					}

 					updatePlayButton(R.drawable.action_play);

				}
			});
		}
	}

	/**
	 * Acts only when the bundle's ROOM equals this station. It empties the visible list at once,
	 * then reloads from the server.
	 */
	public void handleCGM(Bundle b) {
		if (b != null) {
			String name = b.getString("ROOM");
			if (name != null) {
				if (mStationName != null) {
					if (name.equals(mStationName)) {

						if (mCommentsList != null) {
							mCommentsList.clear();
							if (mCommentRAdapter != null)
								mCommentRAdapter.notifyDataSetChanged();
						}

						loadCommentsNew(false);

					}
				}
			}
		}
	}

	/**
	 * Shows the spinner, the listNoData text and the empty box. It does nothing when the layout
	 * has no progressbar.
	 */
	private void showLoadingList() {

		ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
		if (pb != null) {
			pb.setVisibility(ProgressBar.VISIBLE);

			TextView emptyTextView = (TextView) findViewById(R.id.empty_view);
			emptyTextView.setText(this.getString(R.string.listNoData));
			emptyTextView.setVisibility(View.VISIBLE);

			View box = findViewById(R.id.box_empty_view);
			if (box != null) {
				box.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Hides the spinner, the empty text and the empty box. It does nothing when the layout has no
	 * progressbar.
	 */
	private void hideLoadingList() {

		ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
		if (pb != null) {
			pb.setVisibility(ProgressBar.GONE);

			TextView emptyTextView = (TextView) findViewById(R.id.empty_view);
			emptyTextView.setVisibility(View.GONE);

			View box = findViewById(R.id.box_empty_view);
			if (box != null) {
				box.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Shows the listNoLinksMsg text and the empty box, and reveals the second add-message button.
	 */
	private void showEmptyList() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
		if (pb != null) {
			pb.setVisibility(ProgressBar.GONE);

			TextView emptyTextView = (TextView) findViewById(R.id.empty_view);
			emptyTextView.setText(this.getString(R.string.listNoLinksMsg));
			emptyTextView.setVisibility(View.VISIBLE);
			View box = findViewById(R.id.box_empty_view);
			if (box != null) {
				box.setVisibility(View.VISIBLE);
			}

			if (mAddMessage2Button != null) {
				mAddMessage2Button.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Hides the empty box and resets its text, but leaves the empty text view's visibility
	 * unchanged.
	 */
	private void hideEmptyList() {

		ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
		if (pb != null) {
			pb.setVisibility(ProgressBar.GONE);

			TextView emptyTextView = (TextView) findViewById(R.id.empty_view);
			emptyTextView.setText(this.getString(R.string.listNoLinksMsg));

			View box = findViewById(R.id.box_empty_view);
			if (box != null) {
				box.setVisibility(View.GONE);
			}

		}

	}

    /**
     * Returns null for null or empty data, so callers must make sure the list has at least one
     * row.
     */
    private CommentRecyclerAdapter loadCommentOnRecyclerList(List<Map<String, String>> data) {
        CommentRecyclerAdapter mCommentslistAdapter = null;

        if (data != null && !data.isEmpty()) {
            mCommentslistAdapter = new CommentRecyclerAdapter(this, data, mOtherAvatarlistener, mOtherAvatarlistener);

        }
        return mCommentslistAdapter;
    }

    CommentsAdapter mListViewAdapter = null;
	/**
	 * Incremented after each finished comment post.
	 */
	int loadCount = 0;
	boolean loadRecycleList = true;

	/**
	 * Needs a non-empty country code and station name. The thread copies the AsyncTask pattern:
	 * the UI thread shows loading, the worker pulls comments, then the UI thread applies the
	 * result.
	 */
	private void loadCommentsNew( final boolean empty) {

		if (mCode != null && !mCode.equals("") && mStationName != null
				&& !mStationName.equals("")) {


            if( !mSettings.isChatEnabled()){
                readWordOfTheDay( false);
            }

			Thread thread = new Thread() {
				Map<?, ?> mResp;

                public void showEmptyComment() {
                    if( mSettings.isChatEnabled()) {
                        showEmptyList();

                    }
                }

				public void doInBackground() {

					String user_email = mSettings.getUserEmail();
					mResp = mFeedMan.pullComments(mCode, mStationName,
							user_email);

				}

				public void onPreExecute() {

					showLoadingList();

				}

				public void onPostExecute() {
					if (PlayerActivity.this != null) {
						hideLoadingList();

						if (mResp != null && !mResp.isEmpty()) {

							// Counters may come back as a String or a Double. For example, a
							// Double 12.0 is cast, fails as a String, and becomes "12".
							if (mResp.containsKey("COMMENTS_COUNTER")) {

								try {
									mImpressions = (String) mResp
											.get("COMMENTS_COUNTER");
								} catch (ClassCastException e) {
									mImpressions = ""
											+ ((Double) mResp
													.get("COMMENTS_COUNTER"))
													.intValue();
								}

							}
							if (mResp.containsKey("ROOM_COUNTER")) {

								try {
									mUsers = (String) mResp.get("ROOM_COUNTER");
								} catch (ClassCastException e) {
									mUsers = ""
											+ ((Double) mResp
													.get("ROOM_COUNTER"))
													.intValue();

								}

								// Badges cap at "+99", so "150" shows "+99" and "42" shows "42".
								// Text that is not a number is shown unchanged. Both badges update
								// only when ROOM_COUNTER is present.
								if (mUsersBadgeTV != null) {
									try {
										final int val = Integer.parseInt(mUsers);
										if (val > 99) {
											mUsersBadgeTV.setText("+99");
										} else {
											mUsersBadgeTV.setText(mUsers);
										}
									} catch (NumberFormatException e) {
										mUsersBadgeTV.setText(mUsers);
									}

									mUsersBadgeTV.setVisibility(View.VISIBLE);
								}

								if (mMessagesBadgeTV != null) {
									try {
										final int val = Integer.parseInt(mImpressions);
										if (val > 99) {
											mMessagesBadgeTV.setText("+99");
										} else {
											mMessagesBadgeTV
													.setText(mImpressions);
										}

                                    } catch (NumberFormatException e) {
                                        mMessagesBadgeTV.setText(mImpressions);
                                    }

                                    mMessagesBadgeTV.setVisibility(View.VISIBLE);
                                }

									}

							// comments
							if (mResp.containsKey("COMMENTS")) {

								try {

									List<Map<String, String>> comments = (List<Map<String, String>>) mResp
											.get("COMMENTS");

									// A missing or empty list becomes a single {"": ""} row, so
									// loadCommentOnRecyclerList can build an adapter.
									if (comments == null || comments.isEmpty()) {
										comments = new ArrayList<Map<String, String>>();
										Map<String, String> entry = new HashMap<String, String>();
										entry.put("", "");
										comments.add(entry);
									}

									if (comments != null
											&& !comments.isEmpty()) {
										hideEmptyList();

										mCommentsList = Collections
												.synchronizedList(comments);
										if (mCommentsListDb != null) {
											mCommentsListDb.put(mDBKey,
													mCommentsList);
										}

                                        if (mCommentRAdapter == null) {
                                            mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                                            if (mCommentsListLayout != null) {
                                                mCommentsListLayout.setAdapter(mCommentRAdapter);
                                            }
                                        } else {
                                            ((CommentRecyclerAdapter) mCommentRAdapter).setData(mCommentsList);
                                        }

										// This runs through runOnUiThread, so the check passes and
										// the list is refreshed and scrolled to the top.
										if (Looper.myLooper() == Looper
												.getMainLooper()) {

                                            mCommentRAdapter.notifyDataSetChanged();
                                            if (mCommentsListLayout != null) {
                                                mCommentsListLayout.scrollToPosition(0);
                                            }

                                        }

									}
                                    else{
                                        showEmptyComment();
                                    }

								} catch (ClassCastException e) {
                                    showEmptyComment();
                                }
							}
                            else{
                                showEmptyComment();
                            }

							// The server's nickname is used only when no local nickname is set.
							if (mResp.containsKey("NICKNAME")) {

								if (mSettings.getUserNickname() == null
										|| mSettings.getUserNickname().equals(
												"")) {
									String nick = (String) mResp
											.get("NICKNAME");
									if (nick != null && !nick.equals("")) {
										mSettings.setUserNickname(nick);
									}
								}

							}
						}
                        else{
                            // With no response, existing comments are kept. Otherwise a
                            // placeholder row is added so an adapter can still be built.
                            if( mCommentsList != null && !mCommentsList.isEmpty()){
                                hideEmptyList();
                            }
                            else {
                                mCommentsList = new ArrayList<Map<String, String>>();
                                Map<String, String> entry = new HashMap<String, String>();
                                entry.put("", "");
                                mCommentsList.add(entry);
                            }

                            if (mCommentRAdapter == null) {
                                mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                                if (mCommentsListLayout != null) {
                                    mCommentsListLayout.setAdapter(mCommentRAdapter);
                                }
                            } else {
                                ((CommentRecyclerAdapter) mCommentRAdapter).setData(mCommentsList);
                            }

                            if (Looper.myLooper() == Looper
                                    .getMainLooper()) {

                                mCommentRAdapter.notifyDataSetChanged();
                                if (mCommentsListLayout != null) {
                                    mCommentsListLayout.scrollToPosition(1);
                                }

                            }


                        }

                    }
				}

				@Override
				public void run() {
					isFirstCommentLoad = true;
					PlayerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onPreExecute();
						}
					});

					doInBackground();

					PlayerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onPostExecute();
						}
					});

				}
			};

			thread.start();
		}

	}

	/**
	 * Posts the message passed in, with the saved nickname or the one typed in the dialog. An
	 * empty message or nickname shows an error toast and keeps the dialog open.
	 */
	private void showNicknameDialog(final String message) {

		mCommentDialog = new Dialog(this);

		mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCommentDialog.setContentView(R.layout.nickname_dialog);

		mCommentDialog.setTitle(this.getString(R.string.commentTitle_nickname));
		mCommentDialog.setCancelable(true);

		TextView mBoxTitle = (TextView) mCommentDialog
				.findViewById(R.id.textView_title);
		mBoxTitle.setText(this.getString(R.string.commentTitle));

		mNicknameEdit = (EditText) mCommentDialog.findViewById(R.id.nickname);

		String nickname = mSettings.getUserNickname();
		if (nickname == null || nickname.equals("")) {
			mNicknameEdit.setVisibility(View.VISIBLE);
		}

		Button submitButton = (Button) mCommentDialog
				.findViewById(R.id.buttonSend);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String nickname = mSettings.getUserNickname();

				if (nickname == null || nickname.equals("")) {
					nickname = PlayerActivity.this.mNicknameEdit.getText()
							.toString();
				}

				mComment = message;

				if ((mComment != null && mComment.equals(""))
						|| (nickname != null && nickname.equals(""))) {
					Utils.showInfo(PlayerActivity.this,
							getString(R.string.commentEmpty));
				} else {

					mSettings.setUserNickname(nickname);
					postComment(mComment, mStationName, mAttachedFileName,
							mAttachedFilePath, mAttachedFileType, null);

					mCommentDialog.dismiss();
				}
			}

		});

		Button cancelButton = (Button) mCommentDialog
				.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mCommentDialog.dismiss();
			}

		});

		mCommentDialog.show();

	}

	/**
	 * Same flow as showNicknameDialog, but the comment text comes from the dialog's currentComent
	 * field at submit time.
	 */
	private void showCommentDialog() {

		mCommentDialog = new Dialog(this);

		mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCommentDialog.setContentView(R.layout.comment_dialog);

		mCommentDialog.setTitle(this.getString(R.string.commentTitle));
		mCommentDialog.setCancelable(true);

		TextView mBoxTitle = (TextView) mCommentDialog
				.findViewById(R.id.textView_title);
		mBoxTitle.setText(this.getString(R.string.commentTitle));

		mNicknameEdit = (EditText) mCommentDialog.findViewById(R.id.nickname);

		String nickname = mSettings.getUserNickname();
		if (nickname == null || nickname.equals("")) {
			mNicknameEdit.setVisibility(View.VISIBLE);
		}

		Button submitButton = (Button) mCommentDialog
				.findViewById(R.id.buttonSend);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String nickname = mSettings.getUserNickname();

				if (nickname == null || nickname.equals("")) {
					nickname = PlayerActivity.this.mNicknameEdit.getText()
							.toString();
				}

				mCommentEdit = (EditText) mCommentDialog
						.findViewById(R.id.currentComent);

				mComment = PlayerActivity.this.mCommentEdit.getText()
						.toString();

				if ((mComment != null && mComment.equals(""))
						|| (nickname != null && nickname.equals(""))) {
					Utils.showInfo(PlayerActivity.this,
							getString(R.string.commentEmpty));
				} else {

					mSettings.setUserNickname(nickname);
					postComment(mComment, mStationName, mAttachedFileName,
							mAttachedFilePath, mAttachedFileType, null);

					mCommentDialog.dismiss();
				}
			}
		});

		Button cancelButton = (Button) mCommentDialog
				.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mCommentDialog.dismiss();
			}
		});

		mCommentDialog.show();

	}

	/**
	 * Needs a non-null comment that is non-empty or has a filename. Media fields are added only
	 * when filename, path and type are all non-empty. Nothing is sent unless both email and
	 * nickname are set.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void postComment( String comment, String topic, String filename,
			String filepath, String type, String video_thumb) {

		if (comment != null
				&& (!comment.equals("") || (filename != null && !filename
						.equals("")))) {
			hideEmptyList();

			HashMap<String, String> media = new HashMap<String, String>();
			String s = StringHelper.escapeSQL(comment);

			// media
			if (filename != null && !filename.equals("")
					&& filepath != null && !filepath.equals("")
					&& type != null && !type.equals("")) {
				media.put("media_filename", filename);
				media.put("media_filepath", filepath);
				media.put("media_filetype", type);
				media.put("media_videothumb", video_thumb);
			}

			String user_email = this.mSettings.getUserEmail();
			String nickname = this.mSettings.getUserNickname();

			if (user_email != null && !user_email.equals("") && nickname != null
					&& !nickname.equals("")) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					new PostCommentAsync(user_email, nickname, mCode,
							mStationName, s, media)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[0]);

				} else {
					new PostCommentAsync(user_email, nickname, mCode,
							mStationName, s, media).execute(new String[0]);
				}
			}
		}

	}


	/**
	 * Posts one comment on a worker thread. onPreExecute adds an optimistic row marked "loading"
	 * at the top, and onPostExecute replaces the list with the server's copy.
	 */
	private class PostCommentAsync extends AsyncTask<String, Integer, Integer> {

		String mPEmail;
		String mPName;
		String mPChannel;
		String mPArticle;
		String mPComment;
		Map<String, String> mPMedia;
		HashMap<String, Object> mResp;

		public PostCommentAsync(String email, String name, String channel,
				String article, String comment, Map<String, String> media) {
			this.mPEmail = email;
			this.mPName = name;
			this.mPChannel = channel;
			this.mPArticle = article;
			this.mPComment = comment;
			this.mPMedia = media;
		}

		@Override
		protected void onPreExecute() {

			// The timestamp uses the "yyyy-MM-dd HH:mm:ss" pattern, for example "2020-01-31
			// 14:05:09".
			Date dt = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentTime = sdf.format(dt);

			Map<String, String> data = new HashMap<String, String>();
			data.put("comment", mPComment);
			data.put("name", mPName);
			data.put("channel", "radio");
			data.put("code", mPChannel);
			data.put("article", mPArticle);
			data.put("loading", "loading");
			data.put("created", currentTime);
			data.put("avatar", mSettings.getMyAvatarUrl());

			// With a nickname the row appears at once; without one, a progress dialog is shown
			// instead.
			if (mSettings.getUserNickname() != null
					&& !mSettings.getUserNickname().equals("")) {
				mCommentsList.add(0, data);
				if (mCommentRAdapter == null) {
                    mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                    if (mCommentsListLayout != null) {
                        mCommentsListLayout.setAdapter(mCommentRAdapter);
                    }
				}
                mCommentRAdapter.notifyDataSetChanged();

            } else {
				Utils.showProgessDialog(PlayerActivity.this, "",
						getString(R.string.commentSending), true);
			}

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			Utils.hideProgessDialog();

			if (PlayerActivity.this.mMessageEdit != null) {
				PlayerActivity.this.mMessageEdit.setText("");
			}

			// On "OK", a non-empty server list replaces the local list and its cache entry.
			// Otherwise a MSG reply clears the saved nickname and shows the message.
			if (mResp != null && !mResp.isEmpty()) {

				if (mResp.containsKey("RESP")) {
					String rsp = (String) mResp.get("RESP");

					if (rsp != null && rsp.equals("OK")) {

						// comments
						if (mResp.containsKey("COMMENTS")) {

							try {
								List<Map<String, String>> comments = (List<Map<String, String>>) mResp
										.get("COMMENTS");

								if (comments != null && !comments.isEmpty()) {

									mCommentsList = Collections
											.synchronizedList(comments);
									if (mCommentsListDb == null) {
										mCommentsListDb = new HashMap<String, List<Map<String, String>>>();
									}

									mCommentsListDb.put(mDBKey, mCommentsList);

                                    if(mCommentRAdapter == null){
                                        mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                                        if (mCommentsListLayout != null) {
                                            mCommentsListLayout.setAdapter(mCommentRAdapter);
                                        }
                                    }
                                    else{
                                        ((CommentRecyclerAdapter) mCommentRAdapter).setData(mCommentsList);
                                    }

                                    mCommentRAdapter.notifyDataSetChanged();
									if (mCommentsListLayout != null) {
										mCommentsListLayout.scrollToPosition(1);
									}

								}
							} catch (ClassCastException e) {

							}
						}

					} else if (mResp.containsKey("MSG")) {
						try {
							PlayerActivity.this.mSettings.setUserNickname("");

							String msg = (String) mResp.get("MSG");
							if (msg != null) {
								Utils.showInfo(PlayerActivity.this, msg);
							}
						} catch (ClassCastException e) {

						}

					}
				}
			}

			// The attachment is reset and loadCount is raised whether the post succeeded or not.
			PlayerActivity.this.resetAttachment(mDialogRootView);
			loadCount++;
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) {

			// The category passed is the country code and the article is the station name; the
			// server reply is read in onPostExecute.
			mResp = mFeedMan.postComment(mPChannel, mPEmail, mPName, mPArticle,
					mPComment, mPMedia, null);

			return null;
		}
	}

}
