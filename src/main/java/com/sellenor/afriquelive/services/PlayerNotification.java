/*
 * Foreground service that keeps a media notification up for the current station. Other components
 * post numbered messages to the Handler from getHandler. Each handled id rebuilds either the
 * play-style or the stop-style notification, and message 210 first pulls the title and logo from
 * the player. Both builders read the shared station name and logo fields, create a silent channel
 * on Android O and later, and call startForeground, then swap in the logo once Picasso loads it.
 * Button taps come back as intents to onStartCommand, which forwards play and stop to the player
 * or ends the service.
 */
package com.sellenor.afriquelive.services;

import com.jakewharton.picasso.OkHttp3Downloader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.uiutils.ReflectionTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PlayerNotification extends Service {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
	 * is not running.
	 */
	static PlayerNotification mInstance = null;
	protected String mMeta = "";
	/**
	 * Read through getStationName, which replaces null with an empty string. The value is used as
	 * notification text, channel name and part of the channel id.
	 */
	protected String mStationName = "";

	private final String LOG_TAG = "PlayerNotification";
	protected Handler msgHandler;
	/**
	 * Album-art URL. It is refreshed from the player's current logo when one is available, and
	 * from stream metadata on message 210.
	 */
	protected String mStationLogo;
	public PlayerNotification() {
		// The handler is created in the constructor, so it exists before onCreate. It is bound to
		// the looper of the thread that constructs the service.
		msgHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Reads the id from the MSG_ID entry of the data bundle and falls back to msg.what
				// when that entry is absent.
				int msg_id = msg.getData().getInt("MSG_ID", msg.what);
				// A repeat of the previous id is dropped, so sending the same state twice does not
				// rebuild the notification. For example, 101 then 101 builds once, while 101, 100,
				// 101 builds three times.
				if (last_msg_id == msg_id)
					return;
				msg.getData().getBundle("PAYLOAD");
				PlaybackService player = null;
				// The player is looked up through the activity, so it is null when the activity is
				// gone. Only case 210 uses it.
				if(FragmentsController.getInstance() != null)
					player = FragmentsController.getInstance().getPlayer();
				// Process message
				switch (msg_id) {

				// These ids show the stop-style notification. Errors from the notification APIs
				// are swallowed, so an unsupported call cannot throw out of the handler.
				case 100:
				case 106:
				case 109:
					try {
					showStopNotification();
					}catch(NoSuchMethodError | Exception | NoClassDefFoundError e) {}
					break;

				// These ids show the play-style notification, the same as the group below.
				case 101:
				case 104:
					try {
						showPlayNotification();
						}catch(NoSuchMethodError | Exception | NoClassDefFoundError e) {}
					break;
				case 102:
				case 103:
				case 112:
				case 200:
					try {
						showPlayNotification();
						}catch(NoSuchMethodError | Exception | NoClassDefFoundError e) {}
					break;

				// stream meta data changed
				case 210:
					if(player != null) {
						// The stream title is only checked for null; the text stored in mMeta is
						// the player's current title.
						String streamTile = player.getMetaStreamTitle();

						if(streamTile != null) {
							String station_name = player.getCurrentTitle();
							mMeta = station_name;
						}
						String StreamUrl = player.getMetaStreamUrl();
						if(StreamUrl != null && !StreamUrl.equals("") && (StreamUrl.endsWith(".jpg") || StreamUrl.endsWith(".png"))) {
							setStationLogo(StreamUrl);
						}

						try {
							// Rebuilding here makes the builder load the logo that was just set.
							showStopNotification();
						}catch(NoSuchMethodError | Exception | NoClassDefFoundError e) {}
					}
					break;
				}
				// Recorded after processing, including for ids the switch does not handle.
				last_msg_id = msg_id;
			}
		};
	}

	NotificationChannel mChannel = null;
	Picasso mPicasso;
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// Picasso downloads through the OkHttp client from APIClient. mPicasso is null until
		// onCreate runs, and the builders then post without a logo.
		mPicasso = new Picasso.Builder(this).downloader(new OkHttp3Downloader(APIClient.getOkHttpClient())).build();
	}

	public static PlayerNotification getInstance() {
		return mInstance;
	}
	
	public String getStationName() {
		if(mStationName == null){
			mStationName = "";
		}
		return mStationName;
	}

	public void setStationName(String stationName) {
		this.mStationName = stationName;
	}
	public void setStationLogo(String StationLogo) {
		this.mStationLogo = StationLogo;
	}

	@Override
	public void onDestroy() {
		mInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	// Holds the last processed message id
	int last_msg_id = -1;
	private NotificationManager notifManager;
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent and the startforeground action both do nothing here.
		if (intent == null || intent.getAction().equals(
				"com.sellenor.afriquelive.action.startforeground")) {
		} else if (intent.getAction().equals(
				"com.sellenor.afriquelive.action.prev")) {
			// Previous and next have no player action; they only show a toast and write a log
			// line.
			Toast.makeText(this, "Clicked Previous", Toast.LENGTH_SHORT)
					.show();
			Log.i(LOG_TAG, "Clicked Previous");
		} else if (intent.getAction().equals(
				"com.sellenor.afriquelive.action.play")) {
			// Play is forwarded only when both the activity and its player exist; otherwise the
			// tap is ignored.
			if(FragmentsController.getInstance() != null
					&& FragmentsController.getInstance().mPlayer != null) {
				FragmentsController.getInstance().Play();
			}

		} else if (intent.getAction().equals(
				"com.sellenor.afriquelive.action.stop")) {
			// The stop signal goes straight to the playback service. This service stops itself
			// only when no activity is left.
			if(PlaybackService.getInstance() != null)
				PlaybackService.getInstance().sendStopSignal();

			if(FragmentsController.getInstance() == null) {
				stopMe();
			}
		} else if (intent.getAction().equals(
				"com.sellenor.afriquelive.action.next")) {
			Toast.makeText(this, "Clicked Next", Toast.LENGTH_SHORT)
					.show();
			Log.i(LOG_TAG, "Clicked Next");
		} else if (intent.getAction().equals(
				"com.sellenor.afriquelive.action.stopforeground")) {
			Log.i(LOG_TAG, "Received Stop Foreground Intent");
			// Removes the notification and ends the service. This is the action the collapse
			// button sends.
			stopForeground(true);
			stopSelf();
		}
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which the first branch accepts.
		return START_STICKY;
	}

	/**
	 * Has the same effect as the stopforeground action, for direct callers.
	 */
	public void stopMe() {
		stopForeground(true);
		stopSelf();
	}

	Notification status;
	/**
	 * Both builders post under this one id, so each call replaces the shown notification instead
	 * of adding another.
	 */
	private final static int FOREGROUND_ID = 101;
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showPlayNotification() {
		// The play-style channel id is the station name with "play" appended. For a station "X"
		// that gives "Xplay", while the stop-style builder uses "X".
		String chanel = getStationName() + "play";
		String package_name = getPackageName();
		final RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar);
		final RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

		// The collapsed view's art slot is made visible, and the expanded view starts with the
		// default album art.
		views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);
		bigViews.setImageViewBitmap(R.id.status_bar_album_art, Config.getDefaultAlbumArt(PlayerNotification.this));

		Intent notificationIntent = new Intent(this, FragmentsController.class);
		notificationIntent.setAction("com.sellenor.afriquelive.action.main");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Tapping the notification body opens FragmentsController in a new, cleared task.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// The play button sends the play action back to this service, and onStartCommand forwards
		// it to the activity.
		Intent playIntent = new Intent(this, PlayerNotification.class);
		playIntent.setAction("com.sellenor.afriquelive.action.play");
		PendingIntent pplayIntent = PendingIntent.getService(this, 0,
				playIntent, 0);

		// The collapse button sends stopforeground, which removes the notification and stops this
		// service.
		Intent closeIntent = new Intent(this, PlayerNotification.class);
		closeIntent.setAction("com.sellenor.afriquelive.action.stopforeground");
		PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
				closeIntent, 0);

		views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
		views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);


		views.setImageViewResource(R.id.status_bar_play,
				R.drawable.av_play);
		bigViews.setImageViewResource(R.id.status_bar_play,
				R.drawable.av_play);
		views.setTextViewText(R.id.status_bar_track_name, getStationName());
		bigViews.setTextViewText(R.id.status_bar_track_name, getStationName());
		// The logo source is the playback service instance first, then the activity's player.
		PlaybackService player = PlaybackService.getInstance();
		if(player == null && FragmentsController.getInstance() != null)
			player =  FragmentsController.getInstance().getPlayer();

		if(player != null && player.getCurrentStationLogo() != null) {
			setStationLogo(player.getCurrentStationLogo());
		}

		// The manager is fetched once and cached for later builds by either method.
		if(notifManager == null)
			notifManager  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The existing channel is looked up by package name. When none is found, a
				// low-importance channel with id chanel is created with no sound, vibration or
				// lights.
				NotificationChannel mChannel = notifManager.getNotificationChannel(package_name);
				if (mChannel == null) {
					mChannel = new NotificationChannel(chanel, getStationName(), NotificationManager.IMPORTANCE_LOW);
					mChannel.enableVibration(false);
					mChannel.setSound(null, null);
					mChannel.enableLights(false);
					notifManager.createNotificationChannel(mChannel);
				}
			}
		}catch (Exception | NoSuchMethodError e){}

		// If the builder methods are missing at runtime, the method returns without posting.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				status = new Notification.Builder(this)
						.setSmallIcon(R.drawable.globe_white)
						.setContentText(getStationName())
						.setChannelId(chanel).build();
			} else {
				status = new Notification.Builder(this)
						.setSmallIcon(R.drawable.globe_white)
						.setContentText(getStationName())
						.build();
			}
		}catch(NoSuchMethodError e) {return;}

		// The custom layouts and flags are set directly on the built Notification;
		// FLAG_ONGOING_EVENT keeps it from being swiped away.
		status.contentView = views;
		status.bigContentView = bigViews;
		status.flags = Notification.FLAG_ONGOING_EVENT;
		status.icon = R.drawable.globe_white;
		status.contentIntent = pendingIntent;

		// Without a logo URL or a Picasso instance, the notification is posted at once with the
		// default art.
		if(mStationLogo != null && !mStationLogo.equals("") && mPicasso != null) {
			mPicasso.load(mStationLogo)
					.transform(new ReflectionTransform())
					.into(new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap,
												   Picasso.LoadedFrom from) {
							views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
							bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
							// showing new album image
							startForeground(FOREGROUND_ID, status);
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							startForeground(FOREGROUND_ID, status);
						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							startForeground(FOREGROUND_ID, status);

						}
					});
		} else {
			startForeground(FOREGROUND_ID, status);
		}
	}


	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showStopNotification() {

		String chanel = getStationName();
		String package_name = getPackageName();
		final RemoteViews views = new RemoteViews(package_name,
				R.layout.status_bar);
		final RemoteViews bigViews = new RemoteViews(package_name,
				R.layout.status_bar_expanded);


		views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);
		bigViews.setImageViewBitmap(R.id.status_bar_album_art, Config.getDefaultAlbumArt(PlayerNotification.this));

		Intent notificationIntent = new Intent(this, FragmentsController.class);
		notificationIntent.setAction("com.sellenor.afriquelive.action.main");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Intent playIntent = new Intent(this, PlayerNotification.class);
		playIntent.setAction("com.sellenor.afriquelive.action.stop");
		PendingIntent pplayIntent = PendingIntent.getService(this, 0,
				playIntent, 0);

		Intent closeIntent = new Intent(this, PlayerNotification.class);
		closeIntent.setAction("com.sellenor.afriquelive.action.stopforeground");
		PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
				closeIntent, 0);

		views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
		views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);


		views.setImageViewResource(R.id.status_bar_play,
				R.drawable.av_stop);
		bigViews.setImageViewResource(R.id.status_bar_play,
				R.drawable.av_stop);
		views.setTextViewText(R.id.status_bar_track_name, getStationName());
		bigViews.setTextViewText(R.id.status_bar_track_name, getStationName());
		if(notifManager == null)
			notifManager  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The mChannel field is used only here. A new channel is created when none is
				// cached or when the station name has changed; switching from station A to B
				// creates channel B.
				if(mChannel == null || !mChannel.getId().equals(chanel)) {
					mChannel = new NotificationChannel(chanel, getStationName(), NotificationManager.IMPORTANCE_LOW);
					mChannel.enableVibration(false);
					mChannel.setSound(null, null);
					mChannel.enableLights(false);
					notifManager.createNotificationChannel(mChannel);
				}
			}
		}catch (Exception | NoSuchMethodError e){}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				status = new Notification.Builder(this)
						.setSmallIcon(R.drawable.globe_white)
						.setContentText(getStationName())
						.setChannelId(chanel).build();
			} else {
				status = new Notification.Builder(this)
						.setSmallIcon(R.drawable.globe_white)
						.setContentText(getStationName())
						.build();
			}
		}catch(NoSuchMethodError e) {return;}

		status.contentView = views;

		status.bigContentView = bigViews;
		status.flags = Notification.FLAG_ONGOING_EVENT;
		status.icon = R.drawable.globe_white;
		status.contentIntent = pendingIntent;
		// The logo is refreshed here, after the notification is built but before Picasso is asked
		// to load it, so the latest URL is used.
		PlaybackService player = PlaybackService.getInstance();
		if(player == null && FragmentsController.getInstance() != null)
			player =  FragmentsController.getInstance().getPlayer();
		
		if(player != null && player.getCurrentStationLogo() != null) {
			setStationLogo(player.getCurrentStationLogo());
		}
		if(mStationLogo != null && !mStationLogo.equals("") && mPicasso != null) {
			mPicasso.load(mStationLogo)
					.transform(new ReflectionTransform())
					.into(new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap,
								Picasso.LoadedFrom from) {
							views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
							bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
							// showing new album image
							startForeground(FOREGROUND_ID, status);
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							startForeground(FOREGROUND_ID, status);
						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							startForeground(FOREGROUND_ID, status);

						}
					});
		} else {
			startForeground(FOREGROUND_ID, status);
		}

	}

	/**
	 * Components post state messages through this handler. It exists from construction, even
	 * before onCreate runs.
	 */
	public Handler getHandler(){
		return msgHandler;
	}

}
