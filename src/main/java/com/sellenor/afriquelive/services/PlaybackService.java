/*
 * Runs internet radio playback as a bound Android service. A play request resolves the URL first:
 * space-separated text is cut to its first part, and .m3u or .m3u8 playlists are expanded by
 * probing their entries. detectStreamHeader() then classifies the stream, and the switch in
 * listen() starts either a MultiPlayer through listenAlt() or an AACPlayer through
 * listen_native(). Player callbacks update the preparing, buffering and playing flags and
 * broadcast integer state ids to every registered Handler through notifyState(). Phone calls and
 * audio focus loss stop playback and set isPausedInCall, so a later idle call state or focus gain
 * replays currentUrl.
 */
package com.sellenor.afriquelive.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.utils.AsxParser;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.spoledge.aacplayer.AACPlayer;
import com.spoledge.aacplayer.ArrayAACPlayer;
import com.spoledge.aacplayer.ArrayDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.chilicat.m3u8.Element;
import net.chilicat.m3u8.Playlist;

/**
 * Implements both PlayerCallback interfaces, so the same callback methods below serve the
 * MultiPlayer path and the AACPlayer path.
 */
public class PlaybackService extends Service implements PlayerCallback,com.spoledge.aacplayer.PlayerCallback {

	private static final String LOG_TAG = PlaybackService.class.getName();

	/**
	 * These fields are static and volatile, so every instance shares them and worker threads such
	 * as the play thread and AsyncListen see each other's writes.
	 */
	private static volatile String currentUrl = null;
	private static volatile String currentTitle = null;
	private static volatile String currentStationName = null;
	private static volatile String currentStationLogo = null;

	/**
	 * Non-null only while the listenAlt() path is active; isPlaying() checks it before the
	 * AACPlayer.
	 */
	private static MultiPlayer multiPlayer;

	/**
	 * Receivers of notifyState() broadcasts. The list stays null until the first setHandler()
	 * call, and onDestroy() sets it back to null.
	 */
	private static ArrayList<Handler> HandlerList = null;
	/**
	 * Filled by detectStreamHeader() from an ASX or [Reference] response body, reset to null on
	 * each detection, and read by case 3000 in listen().
	 */
	private static ArrayList<String> StreamASX = null;
	/**
	 * Holds the icy-br header value captured during detection. An empty string means none was
	 * seen, and listen_native() then passes -1.
	 */
	private static String streamBr = "";

	private static AACPlayer aacPlayer = null;
	/**
	 * Set by playerAudioTrackCreated() and used only by isPlayingAlt() to read the play state.
	 */
	static AudioTrack mAudioTrack = null;
	private static volatile String mStreamTitle = "";
	private static volatile String mStreamUrl = "";

	/**
	 * Assigned in onCreate() and again on every notifyState() call, and cleared in onDestroy().
	 */
	static PlaybackService mInstance = null;

	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
	private PhoneStateListener listener;
	private TelephonyManager telephonyManager;
	private NotificationManager notificationManager;

	private boolean isPreparingNative = false;
	private boolean isBufferringNative = false;
	/**
	 * isPlaying() reports true on the AACPlayer path while this is set; listen() and
	 * playerException() reset it to false.
	 */
	private boolean isRelauching = false;
	/**
	 * Counts live bindings: onBind increments it and onUnbind decrements it. The service stops
	 * itself only when the count returns to 0.
	 */
	private int bindCount = 0;

	private boolean mAudioFocusGranted = false;

	// set when playback was paused by a call or by losing audio focus
	private boolean isPausedInCall = false;

	private Thread updateProgressThread;

	private ArrayList<View> bufferTVList = new ArrayList<View>();

	private boolean IsNativePlaying = false;

	/**
	 * Buffer fill level in percent, written by playerPCMFeedBuffer() and sent with id 110.
	 */
	private float percent = 0;

	private FeedManager mFeedMan;

	/**
	 * Last id broadcast by notifyState(); it is updated only when HandlerList exists.
	 * isPreparing() and isPlaying() compare it with 109.
	 */
	private int mLastMessage = 0;

	public static PlaybackService getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		// Published first, so getInstance() returns this service from here on.
		mInstance = this;
		mFeedMan = new FeedManager(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Log.w(LOG_TAG, "Playback service created");
		MultiPlayer.initHandler();
		// Any exception from the audio manager is swallowed, so service creation continues without
		// it.
		try {
			AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
			audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int halfVolume = (int) (maxVolume *  0.5f);
			int currVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
		} catch (Exception e) {}


		telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));

		// Ringing and off-hook pause playback, and idle resumes it. Both paths go through
		// isPausedInCall, so idle only restarts playback that a pause actually stopped.
		listener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					resumeOnFocusGain();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					pauseOnFocusLost();	
					break;
				default:
					break;
				}
			}
		};

		// Stays registered for the service's lifetime and is removed in onDestroy() with
		// LISTEN_NONE.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	// creates the audio focus listener if it is not set yet
	private void initAudioFocusListener() {

		// Built lazily. abandonAudioFocus() nulls it, so the next requestAudioFocus() creates a
		// fresh listener.
		if (mOnAudioFocusChangeListener == null) {
			mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

				@Override
				public void onAudioFocusChange(int focusChange) {

					// Only permanent loss and transient loss pause playback. The duck and
					// transient-gain cases only log.
					switch (focusChange) {
					case AudioManager.AUDIOFOCUS_GAIN:
						Log.i(LOG_TAG, "AUDIOFOCUS_GAIN");
						resumeOnFocusGain();
						break;

					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
						Log.i(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
						break;

					case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
						Log.i(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
						pauseOnFocusLost();
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
						break;

					case AudioManager.AUDIOFOCUS_LOSS:
						Log.e(LOG_TAG, "AUDIOFOCUS_LOSS");
						pauseOnFocusLost();
						break;

					case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
						Log.e(LOG_TAG, "AUDIOFOCUS_REQUEST_FAILED");
						break;
					}
				}
			};
		}

	}

	private void pauseOnFocusLost() {
		// The flag is set only when something was playing, so a later focus gain or idle call
		// state does not start a station the user had already stopped.
		if (PlaybackService.this.isPlaying()) {
			stop();
			isPausedInCall = true;
		}
	}

	private void resumeOnFocusGain() {
		if (isPausedInCall) {
			// The flag is cleared before the task starts, so a second gain event does not launch
			// another listen.
			isPausedInCall = false;

			AsyncTask<String, Integer, Integer> task = new AsyncListen();  

			// From Honeycomb on, the thread pool executor lets this listen run in parallel with
			// other AsyncTasks instead of queueing behind them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}else{
				task.execute(new String[0]);
			}                
		}
	}

	private boolean requestAudioFocus() {
		initAudioFocusListener();

		// Focus is requested once. While it is held, later calls return true without asking again.
		if (!mAudioFocusGranted) {
			final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Request audio focus
			final int result = am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mAudioFocusGranted = true;
			} else {
				Log.e(LOG_TAG, ">>>>>>>>>>>>> FAILED TO GET AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
			}
		}

		return mAudioFocusGranted;
	}

	private void abandonAudioFocus() {

		final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// The listener is passed so the system can drop it. The field is nulled whatever the
		// result, and mAudioFocusGranted stays true if abandoning fails.
		final int result = am.abandonAudioFocus(mOnAudioFocusChangeListener);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mAudioFocusGranted = false;
		} else {
			Log.e(LOG_TAG, ">>>>>>>>>>>>> FAILED TO ABANDON AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
		}

		mOnAudioFocusChangeListener = null;

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns a new ListenBinder, and the counter tracks how many are outstanding.
		bindCount++;
		return new ListenBinder();
	}

	public class ListenBinder extends Binder
	{
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {

		bindCount--;

		// The service stops only when no client remains, nothing is playing and no native start is
		// pending. Audio focus is abandoned on every unbind, even when playback continues.
		if (!isPlaying() && bindCount == 0 && !isPreparingNative) {
			Log.w(LOG_TAG, "Will stop self");
			stopSelf();

		}

		abandonAudioFocus();

		// Returning false means onRebind() is not called when clients bind again.
		return false;
	}

	public boolean isPreparing() {
		// 109 is the id that listen(), listenAlt() and listen_native() broadcast before a player
		// starts.
		return ( mLastMessage == 109 );
	}

	/**
	 * With a MultiPlayer the answer comes from the AudioTrack play state. With an AACPlayer, the
	 * preparing, playing or relaunching flags count as playing before the player is asked. With
	 * neither, it checks whether the last broadcast was 109.
	 */
	public boolean isPlaying() {
		boolean ret = true;
		if(multiPlayer != null) {
			return isPlayingAlt();
		}else {
			if(aacPlayer != null) {
				if (isPreparingNative || IsNativePlaying ||isRelauching)
					return true;
				else 
					ret = aacPlayer.isPlaying();
			} else {
				ret = ( mLastMessage == 109 );
			}
		}
		return ret;
	}

	public boolean isBuffering() {
		return isBufferringNative;
	}

	public String getMetaStreamTitle() {
		return mStreamTitle;
	}

	public String getMetaStreamUrl() {
		return mStreamUrl;
	}

	public String getCurrentTitle() {
		return currentTitle;
	}

	public String getPlayedUrl() {
		return currentUrl;
	}

	public void setStationUrl(String url) {
		currentUrl = url;
	}

	public void setCurrentTitle(String currentTitle) {
		// This writes the shared static field, even though it is reached through this.
		this.currentTitle = currentTitle;
	}

	public String getCurrentStationName() {
		return currentStationName;
	}

	public void setCurrentStationName(String currentStationName) {
		this.currentStationName = currentStationName;
	}

	public String getCurrentStationLogo() {
		return currentStationLogo;
	}

	public void setCurrentStationLogo(String logo) {
    	// The assignment runs on a separate thread, so getCurrentStationLogo() called right
    	// afterwards may still return the previous logo.
    	final String fLogo = logo;
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				PlaybackService.currentStationLogo = fLogo;
			}
		});
		th.start();
	}

	public void stop() {
		Log.d(LOG_TAG, "stop");
		// nativeStop() already broadcasts 101, so handlers receive 101 twice from a single stop().
		nativeStop();
		notifyState(101);
	}

	private boolean isPlayingAlt() {
		// True only when a MultiPlayer exists and the AudioTrack it reported through
		// playerAudioTrackCreated() is playing.
		return (multiPlayer != null && mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}

	private void stopAlt() {
		// mAudioTrack is cleared together with the player, so isPlayingAlt() turns false at once.
		if(multiPlayer != null) {
			multiPlayer.stop();
			multiPlayer = null;
			mAudioTrack = null;
		}
	}

	private void listen_native(String url, int deco) {
		// Any earlier AACPlayer is stopped and dropped, and then stopAlt() ends the MultiPlayer,
		// so only one back end runs at a time.
		if(aacPlayer != null) {
			aacPlayer.stop(true);
			aacPlayer = null;
		}

		stopAlt();
		aacPlayer = new ArrayAACPlayer(ArrayDecoder.create(deco), PlaybackService.this, 3000, 1400);
		isPreparingNative = true;
		notifyState(109);
		int br = -1;
		// Example: streamBr "128" gives br 128. "128,64" throws NumberFormatException, which is
		// logged, and br stays -1.
		if(streamBr != null && !streamBr.equals("")) {
			try {
				br = Integer.parseInt(streamBr);
			} catch (NumberFormatException nfe) {
				Log.w(LOG_TAG, "Wrong br: " + streamBr);
			}
		}
		// Start errors are only logged and nothing is broadcast, so isPreparingNative stays true
		// until a player callback clears it.
		try {
			if(aacPlayer != null)
				aacPlayer.playAsync(url, br);
		} catch (Throwable t) {
			Log.e(LOG_TAG,"Error starting stream: " + t);
		}
	}

	public static boolean probeUrl(String URLName){
		try {
			// setFollowRedirects is static, so redirects are turned off for every
			// HttpURLConnection the process opens afterwards, and a redirect answer makes the
			// probe fail.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con =
					(HttpURLConnection) new URL(URLName).openConnection();
			con.setRequestMethod("HEAD");
			// Only a 200 reply to the HEAD request counts as reachable. Any exception gives false.
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Synchronized, so listens started from the play thread and from AsyncListen run one after
	 * another.
	 */
	public synchronized void listen(String url, boolean stream) throws IllegalArgumentException, IllegalStateException, IOException {

		mStreamUrl = "";
		mStreamTitle = "";

		// Returns early only when the same URL is already playing on the AACPlayer. The metadata
		// was cleared just before, and the same URL on a MultiPlayer restarts.
		if (currentUrl != null && url != null && currentUrl.equals(url) && aacPlayer != null && aacPlayer.isPlaying()) {
			return;
		} 

		isPreparingNative = true;
		notifyState(109);

		if (url.contains(" ")) {
			url = url.split(" ")[0].trim();
		}else if (url.contains(".flv")) {
			url = url.replace(".flv",".mp3");
		}else if(url.endsWith(".m3u") || url.endsWith(".m3u8")) {
			try {
				String base_url = url;
				String[] segments = new URI(base_url).getPath().split("/");
				String idStr = segments[segments.length - 1];
				Playlist pl = Playlist.parse(new URL(url).openStream());
				if(pl != null) {
					@SuppressWarnings("unchecked")
					List<Element> elements = pl.getElements();
					boolean url_found = false;
					// A media entry that passes probeUrl() ends the loop. A nested playlist is
					// parsed, and its first reachable media entry sets url_found, which ends the
					// outer loop on its next pass. If no probe succeeds, url keeps the last entry
					// tried.
					for (Element e : elements) {
						if(e == null) continue;
						if(url_found) break;
						if(e.isMedia()) {
							url = e.getURI().toString();
							if(!(url.contains("http://")) && !(url.contains("https://"))) {
								if(idStr != null)
									url = base_url.replace(idStr, url);
							}
							if(probeUrl(url)) {
								break;
							}
						}
						if(e.isPlayList()) {
							String p_url = e.getURI().toString();
							if(!(p_url.contains("http://")) && !(p_url.contains("https://"))) {
								if(idStr != null)
									p_url = base_url.replace(idStr, p_url);
							}
							for (Element m : Playlist.parse(new URL(p_url).openStream()).getElements()) {
								if(m == null) continue;
								if(m.isMedia()) {
									url = m.getURI().toString();
									if(!(url.contains("http://")) && !(url.contains("https://"))) {
										if(idStr != null)
											url = base_url.replace(idStr, url);
									}
									if(probeUrl(url)) {
										url_found = true;
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception e1) {
				// Any parse or network failure is printed, and url keeps whatever value it held at
				// that point.
				e1.printStackTrace();
			}			
		}

		Log.w(LOG_TAG, "listen()");

		// The resolved URL is stored, and this is what AsyncListen replays after a call or focus
		// loss.
		currentUrl = url;
		requestAudioFocus();
		isRelauching = false;
		notifyState(109);
		// detectStreamHeader() opens network connections. Callers reach listen() from a worker
		// thread (the play thread or AsyncListen), because Android rejects network I/O on the main
		// thread.
		int stream_type = detectStreamHeader(url);
		switch (stream_type) {
		case 4000://aac
			listenAlt(url);
			break;
		case 2000://mms
			listen_native(url,8);
			break;
		case 3000://asx
			String play_url = null;
			if(StreamASX != null) {
				for (int i = 0; i < StreamASX.size(); i++) {
					if(StreamASX.get(i).contains("mms"))
					{
						play_url = StreamASX.get(i);
						break;
					}
					if(StreamASX.get(i).contains("mmsh")) {
						play_url = StreamASX.get(i);
						break;
					}
					if(StreamASX.get(i).contains("asf")) {
						play_url = StreamASX.get(i);
						break;
					}
					if(StreamASX.get(i).contains("asx")) {
						//it's already ASX don't take
					}
					else
					{
						play_url = StreamASX.get(i);
					}
				}
			}
			Log.w(LOG_TAG, "play_url: " + play_url);

			// If nothing qualifies, no player starts and the 109 state broadcast earlier is left
			// in place.
			if(play_url != null) 
			{
				listen_native(play_url,8);
			}
			break;
		case 1000://mp3
			listenAlt(url);
			break;
		// Detection failures map to broadcasts: 8000 (malformed URL) sends 200, 8001 (unreachable)
		// sends 112, and 1001 (server full) sends 111.
		case 8000:
			notifyState(200);
			break;
		case 8001:
			notifyState(112);
			break;
		case 1001:
			notifyState(111);
			break;
		// An unrecognised stream type is still handed to MultiPlayer.
		case 9000:
			listenAlt(url);
			break;
		default :
			break;
		}

		// Posted on every call, including those where detection failed and nothing started.
		mFeedMan.postPlaylist(currentStationName, url);
		// Reset after the start is launched, so isPlaying() on the AACPlayer path depends on
		// playerStarted() and playerPCMFeedBuffer() setting it again.
		IsNativePlaying = false;
	}

	private void listenAlt(String url)
	{
		// Both back ends are stopped before the new MultiPlayer is built, so two streams never
		// overlap.
		stopAlt();
		if (aacPlayer != null) {
			aacPlayer.stop(false);
		}
		aacPlayer = null;
		isPreparingNative = true;
		notifyState(109);
		mStreamTitle = "";

		multiPlayer = new MultiPlayer(this,1500,700);
		multiPlayer.playAsync(url);
	}

	/**
	 * Clears metadata, stops both back ends, resets the flags and broadcasts 101.
	 */
	private void nativeStop() {
		mStreamUrl = "";
		mStreamTitle = "";
		stopAlt();
		if (aacPlayer != null) {
			aacPlayer.stop(true);
			aacPlayer = null;
		}
		IsNativePlaying = false;
		isPreparingNative = false;
		notifyState(101);
	}


	@Override
	public void onDestroy() {

		super.onDestroy();

		Log.w(LOG_TAG, "Service exiting");

		if (updateProgressThread != null) {

			// Interrupts the thread and then waits at most 3 seconds for it to end.
			updateProgressThread.interrupt();

			try {
				updateProgressThread.join(3000);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "", e);
			}

		}


		if (aacPlayer != null) {
			aacPlayer.stop(true);	
		}

		aacPlayer = null;

		mInstance = null;

		// Nulling HandlerList makes any later notifyState() return before sending anything.
		bufferTVList = null;

		StreamASX = null;

		HandlerList = null;

		mAudioTrack = null;

		stopAlt();

		// Unregisters the call-state listener registered in onCreate().
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);

	}



	public void setHandler(Handler h) {
		if(HandlerList == null ) 
			HandlerList = new ArrayList<Handler>();
		// Adding the same Handler twice has no effect.
		if(!(HandlerList.contains(h)))
			HandlerList.add(h);
	}

	public void unsetHandler(Handler h) {
		if(HandlerList != null) {
			HandlerList.remove(h);
		}
	}

	public synchronized void notifyState(int msg_id) {
		// The static instance is reassigned on every broadcast.
		mInstance = this ;

		// HandlerList may be cleared by onDestroy()
		if(HandlerList == null ) 
			return;

		// The size is read once. A removal inside the loop shortens the list, and the exception
		// that follows is caught and ends the whole broadcast.
		int size = HandlerList.size();
		Log.d(LOG_TAG, "notify: " + msg_id );
		if(HandlerList == null ) 
			return;

		mLastMessage = msg_id;

		for (int i = 0; i < size; i++) {
			try
			{
				if(HandlerList != null && HandlerList.get(i) != null) { 
					Handler mHandler = HandlerList.get(i);
					Message msgnotify = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", msg_id);

					// Only id 110 carries BUFFER, and only id 210 carries StreamTitle and
					// StreamUrl. Other ids carry just MSG_ID.
					if(msg_id == 110)
						b.putFloat("BUFFER", percent);

					if(msg_id == 210) {
						b.putString("StreamTitle", mStreamTitle);
						b.putString("StreamUrl", mStreamUrl);
					}

					msgnotify.setData(b);	
					mHandler.sendMessage(msgnotify);
				}else if(HandlerList != null) {
					HandlerList.remove(i);
				}
			}
			catch (Exception e) {
				return;
			}			
		}
	}

	/**
	 * Play and stop requests go through msgHandler, so startPlayer() and stopPlayer() run on the
	 * looper of the thread that built the service.
	 */
	public void sendPlaySignal(String url) {
		Bundle b = new Bundle();
		b.putString("url", url);
		sendPrivateMessage(80090, b);
	}

	public void sendStopSignal() {
		sendPrivateMessage(80091, null);
	}

	private void sendPrivateMessage(int msg_id, Bundle playload) {

		Bundle b = new Bundle();
		b.putInt("MSG_ID", msg_id);

		if(playload != null) {
			b.putBundle("PAYLOAD", playload);
		}

		Message msg = msgHandler.obtainMessage();
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}

	Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The id is read from the data bundle; msg.what is used only when MSG_ID is absent.
			int msg_id = msg.getData().getInt("MSG_ID", msg.what);
			Bundle playload = msg.getData().getBundle("PAYLOAD"); 

			switch (msg_id) {
			case 80090://play signal
				// Only sendPlaySignal() sends 80090, and it always supplies the payload with the
				// url key.
				String url = playload.getString("url");
				PlaybackService.this.startPlayer(url);
				break;
			case 80091://stop signal
				PlaybackService.this.stopPlayer();
				break;

			}
		}
	};

	private void startPlayNotificationService() {
		// The notification service is started only when it has no live instance yet.
		if(PlayerNotification.getInstance() == null) {
			Intent serviceIntent = new Intent(this, PlayerNotification.class);
			serviceIntent.setAction("com.sellenor.afriquelive.action.startforeground");
			startService(serviceIntent);
		}
	}

	/**
	 * Set while a listen or stop is in progress. A request that arrives then finds the flag set
	 * and is dropped, not queued.
	 */
	AtomicBoolean mPlayLock = new AtomicBoolean(false);
	AtomicBoolean mStopLock = new AtomicBoolean(false);

	Thread mPlayThread;

	public void startPlayer(String url) {
		Log.d(LOG_TAG, "startPlayer: "+ url);

		if(url != null) {

			startPlayNotificationService();

			try {
				if(mPlayThread != null)
					mPlayThread.interrupt();
			} catch (Exception e) {}

			mPlayThread = null;

			mPlayThread = new Thread() {
				private void doInBackground() {
					if (!mPlayLock.get()) {
						mPlayLock.set(true);
						Log.d(LOG_TAG,"PlayLauncher: " + url);
						try {
							listen(url, true);
						} catch (IllegalArgumentException e) {
							Log.e(LOG_TAG,"Error Listining 1", e);
						} catch (IllegalStateException e) {
							Log.e(LOG_TAG,"Error Listining 2", e);
						} catch (IOException e) {
							Log.e(LOG_TAG,"Error Listining 3", e);
						}
						// The lock is released after listen() returns or after one of the three
						// logged exceptions.
						mPlayLock.set(false);
					}
				}

				@Override
				public void run() {
					doInBackground();
				}
			};

			mPlayThread.start();
		}
	}


	public void stopPlayer() {

		try {
			// The stop runs on its own thread. stop() and this run() together broadcast 101 three
			// times.
			Thread thread = new Thread() {
				@Override
				public void run() {
					if (!mStopLock.get()) {
						mStopLock.set(true);
						PlaybackService.this.stop();
						notifyState(101);
						mStopLock.set(false);
					}
				}
			};
			thread.start();

			if(mPlayThread != null)
				mPlayThread.interrupt();

		} catch (Exception e) {}
	}

	/**
	 * Replays the stored currentUrl. It is started by resumeOnFocusGain() after a call ends or
	 * focus returns.
	 */
	private class AsyncListen extends AsyncTask<String, Integer, Integer> {  

		@Override  
		protected Integer doInBackground(String... urls) {

			try {
				listen(PlaybackService.currentUrl, true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return 0;
		}
	}


	public int detectStreamHeader(String url) {
		// 9000 stays the result when no rule matches.
		int stream_type = 9000;//UNKNOWN_TYPE

		// These system properties are process-wide and apply to every later HTTP connection, not
		// only this one.
		System.setProperty("http.agent", "VLC/2.1.3 LibVLC/2.1.3");
		System.setProperty("http.keepAlive", "false");
		streamBr = "";
		HttpURLConnection cn = null;
		StreamASX = null;
		// MMS schemes return 2000 at once, without any network access.
		if (url.startsWith("mmsh://") || url.startsWith("mms://")) {
			return 2000;//"MMS1";
		}

		// "asx" anywhere in the URL marks the stream as ASX up front and skips the header scan
		// below.
		boolean ASX = url.contains("asx");
		try {
			if(ASX == true)
				stream_type = 3000;
			cn = (HttpURLConnection)new URL(url).openConnection();
			cn.setRequestProperty("Icy-MetaData", "1");
			cn.setConnectTimeout(5000);
			cn.connect();
			Map<String, List<String>> headers = cn.getHeaderFields();
			if (headers == null) {
				return 1000;//"MP3";
			}
			if (stream_type != 3000) {
				// Within each header the first matching rule wins. Later headers can overwrite an
				// earlier result. Example: Content-Type "audio/aacp" gives 4000, and "audio/mpeg"
				// gives 1000.
				for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
					for (String headerValue : entry.getValue()) {

						String key = entry.getKey();
						String value = headerValue;
						// This test runs before the null-key skip, so the status line, whose key
						// is null, can still yield 1001.
						if ((value != null) && (value.equalsIgnoreCase("ICY 400 Server Full"))) {
							stream_type = 1001;//"400";
							break;
						}

						if(key == null) 
							continue;

						if (key.toLowerCase().contains("content-type") && value.toLowerCase().contains("aac")) {
							stream_type = 4000;//ACC
							break;
						}
						if (key.toLowerCase().contains("content-type") && value.toLowerCase().contains("mpeg")) {
							stream_type = 1000;//MP3
							break;
						}
						if (value.toLowerCase().contains("asf")) {
							stream_type = 2000;//MMS2 BINARY
							break;
						}
						if (key.toLowerCase().contains("content-type") && value.toLowerCase().contains("asp")) {
							stream_type = 3000;//ASX
							break;
						}
						if(value.toLowerCase().contains("x-ms-")) {
							stream_type = 2000;//MMS2 TEXT
							break;
						}
						if(value.toLowerCase().contains("asx")) {
							stream_type = 3000;//ASX
							break;
						}
						if(key.toLowerCase().contains("icy-br")) {
							streamBr = value;
							break;
						}
					}
				} 
			}
		}catch(MalformedURLException e) {
			stream_type = 8000;
		} catch (IOException e) {
			stream_type = 8001;//"not reachable ";
		}
		// For 3000 and 2000 the first 12K of the body are read (a live stream never ends), with
		// control bytes below 32 dropped, which also removes line breaks. If the connection
		// failed, cn may be null and cn.getInputStream throws outside the catch.
		if(stream_type == 9000 || stream_type == 3000 || stream_type == 2000) {
			if(stream_type == 3000 || stream_type == 2000) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					BufferedInputStream buffer = new BufferedInputStream(cn.getInputStream(),12288);//12K
					int c, read = 0;
					while(read++ < 12288 && (c = buffer.read()) != -1) { 
						if(c >= 32) {
							bos.write(c);
						}
					}
					bos.close();
				} catch (IOException e) {
				}
				String response = bos.toString();
				if(response.contains("ASX")) {
					// Lowercase href is rewritten to HREF before the text is handed to AsxParser.
					String Stream = response.trim().replaceAll("href", "HREF");
					AsxParser parser = new AsxParser();
					StreamASX = parser.parsing(Stream);
					if(StreamASX != null) {
						stream_type = 3000;//ASX
					}
					else
						stream_type = 2000;//could b MMS2 BINARY
				}else if(response.contains("[Reference]")) {
					String Stream = response.trim().replace("[Reference]","").trim().replace("Ref1=", " ").trim().replace("Ref2=", " ").trim().replace("BaseURL=", " ");
					String[] temp = Stream.split(" ");
					if(temp != null) {
						StreamASX = new ArrayList<String>();
						for (int i = 0; i < temp.length; i++) {
							StreamASX.add(temp[i].trim());
						}
					}
					if(StreamASX != null) {
						stream_type = 3000;//ASX aka wax
					}
					else
						stream_type = 2000;//could b MMS2 BINARY
				}else {
					stream_type = 2000;//could b MMS2 BINARY
				}
			}
		}
		return stream_type;
	}

	@Override
	public void playerStarted() {
		IsNativePlaying = true;
		isBufferringNative = false;
		isPreparingNative = false;
		notifyState(100);//STATE_PLAYING;
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
			int audioBufferCapacityMs) {
		IsNativePlaying = true;
		// Example: 700 ms buffered of 1400 ms capacity gives 50.0.
		percent = ((float)audioBufferSizeMs/(float)audioBufferCapacityMs)*100;
		isBufferringNative = true;
		notifyState(110);
	}

	@Override
	public void playerStopped(int perf) {
		IsNativePlaying = false;
		isPreparingNative = false;
		isBufferringNative = false;
		notifyState(101);//STATE_STOPPED;
	}

	@Override
	public void playerException(Throwable t) {		
		IsNativePlaying = false;
		isPreparingNative = false;
		isBufferringNative = false;
		// 102 is sent unless one of the branches below chooses otherwise.
		int error = 102;//STATE_ERROR;
		if (aacPlayer != null) {
			long decoder = aacPlayer.getDecoder();
			// For decoder values 4 or 8, the player is stopped and 102 is sent at once, without
			// the 401 check.
			if(decoder == 4L || decoder == 8L) {
				aacPlayer.stop(false);
				aacPlayer = null;
				isRelauching = false;
				notifyState(error);
				return;
			}else {
				aacPlayer.stop(true);
				aacPlayer = null;
			}
		}

		// A 401 in the message of an exception that has a cause turns the broadcast into 200.
		if((t != null) && (t.getCause() != null) &&  (t.getMessage().contains("401"))) {
			error = 200;//AUTH_REQUIRED;
		}
		isBufferringNative = false;
		IsNativePlaying = false;
		isPreparingNative = false;
		notifyState(error);
	}

	@Override
	public void androidPlayerException(Throwable t) {
		IsNativePlaying = false;
		isPreparingNative = false;
		if (aacPlayer != null) {
			aacPlayer.stop(true);
			aacPlayer = null;
		}
		notifyState(102);
	}

	@Override
	public void playerMetadata(String key, String value) {
		if(key != null) {
			// Only non-empty StreamTitle and StreamUrl values are stored and broadcast as 210. The
			// feed post runs for any non-null key.
			if(key.equals("StreamTitle") && value != null && (!value.equals(""))) {
				mStreamTitle = value;
				notifyState(210);
			}
			if(key.equals("StreamUrl") && value != null && (!value.equals(""))) {
				mStreamUrl = value;
				notifyState(210);
			}
			mFeedMan.postStreamMeta(currentStationName, currentUrl, mStreamTitle, mStreamUrl);
		}
	}

	@Override
	public void playerAudioTrackCreated(AudioTrack audioTrack) {
		// Kept so that isPlayingAlt() can read the MultiPlayer's play state.
		mAudioTrack = audioTrack;
	}

}
