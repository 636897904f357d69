/*
 * Background Android service that reads news channels, refreshes a country's radio and TV station
 * lists, reports read articles and topics to a server, and fills in missing article images. Most
 * of the work runs on long-lived worker threads, each blocking on the monitor of its own
 * LinkedList queue; the public queue methods add an item, call notifyAll, and start the worker the
 * first time. Feed bundles go to per-category queues that alternate between "_even" and "_odd"
 * keys, each served by its own FeedReaderThread. A start command calls initService and then
 * doUpdate, which launches one SingleFeedReaderAsync per channel that is due; channelCount lets
 * the last task to finish pick one status-bar notification. The shared state is the static station
 * and TV caches, mSettings (set only by initService), and mSkipNotification, which gates every
 * notification step.
 */
package com.sellenor.afriquelive.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyChannelsDao;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.models.Channels;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class FeedUpdateService extends Service {

	private static final String TAG = FeedUpdateService.class.getName();

	/**
	 * Set in onCreate, so getInstance returns null until the service has been created.
	 */
	static FeedUpdateService mInstance = null;

	Settings mSettings = null;
	String mCode = null;
	String mCountryName = null;
	boolean notificationSend = false;

	MyChannelsDao channelDao;
	MyStationDao stationDao;
	/**
	 * Station and TV lists keyed by country code. getInstance creates them lazily, initService
	 * replaces them with empty maps, and onDestroy clears them and sets them to null.
	 */
	public static HashMap<String, List<HashMap<String, String>>> StationCache = null;
	public static HashMap<String, List<HashMap<String, String>>> TVCache = null;

	List<HashMap<String, String>> mRadios = new LinkedList<HashMap<String, String>>();
	List<HashMap<String, String>> mTVs = new LinkedList<HashMap<String, String>>();

	/**
	 * Passed as the page size to stationDao.updateFromServer for both radios and TVs.
	 */
	int itemsPerPage = 90;

	/**
	 * Entries that SingleFeedReaderAsync tasks collect as notification candidates; additions lock
	 * on the list itself. initService replaces it on every start command.
	 */
	ArrayList<HashMap<String, String>> notifSelection = null;
	/**
	 * Number of SingleFeedReaderAsync tasks still outstanding. launchFeedLecture increments it,
	 * and each task's onPostExecute decrements it; the task that brings it to 0 chooses the
	 * notification.
	 */
	AtomicInteger channelCount;
	Context myContext;

	/**
	 * Keyed as category + "_even" or category + "_odd"; getReaderQueue creates each entry on first
	 * use.
	 */
	private Map<String,FeedQueue> mFeedQueueMap = new HashMap<String,FeedQueue>();
	/**
	 * One reader thread per queue key, created lazily by getReaderFeed and interrupted in
	 * onDestroy.
	 */
	private Map<String,FeedReaderThread> mFeedReaderTheadMap = new HashMap<String,FeedReaderThread>();

	/**
	 * When true, new channel reads and pending notifications are skipped. skipNotification sets
	 * it, and doUpdate clears it.
	 */
	AtomicBoolean mSkipNotification = new AtomicBoolean(false);
	
	FeedQueue feedsQueue = new FeedQueue();
	CodesQueue stationQueue = new CodesQueue();
	ReadFeedQueue mReadFeedsQueue = new ReadFeedQueue();
	TopicQueue mTopicQueue = new TopicQueue();
	FeedReaderThread feedReaderThread;
	ImageSeekerThread mImageSeekerThread;
	TopicNotifyThread mTopicNotifyThread;
	AtomicInteger mReadFeedCount = new AtomicInteger(0);
	AtomicInteger mQueueIndex = new AtomicInteger(1);
	
	StationsThread stationsReaderThread;
	ReadFeedNotifyThread mReadFeedNotifyThread;
	FeedReader mFeedReader = null;
	FeedManager mFeedManager;
	private final IBinder mBinder = new MyBinder();
	private Handler mHandler = new Handler();
	/**
	 * Holds the last counter value handed out for each category. mCatIndex is the shared counter
	 * that getReaderQueue loads from this map and advances.
	 */
	private Map<String, Integer> mFeedQueueIndex = new HashMap<String, Integer>();
	AtomicInteger mCatIndex = new AtomicInteger(-1); 

	/**
	 * Creates the caches if onDestroy has nulled them, so callers can use them before the next
	 * start command runs initService.
	 */
	public static FeedUpdateService getInstance() {
		if (StationCache == null) {
			StationCache = new HashMap<String, List<HashMap<String, String>>>();
		}
		if (TVCache == null) {
			TVCache = new HashMap<String, List<HashMap<String, String>>>();
		}
		return mInstance;
	}

	/**
	 * Must run before the workers use mSettings, mFeedReader, mFeedManager or the DAOs. It reads
	 * the last selected country code and name from Settings, and each call resets the caches and
	 * channelCount.
	 */
	public void initService(Context ctxt) {
		myContext = ctxt;
		mSettings = Settings.getInstance(myContext);
		mFeedReader = new FeedReader(myContext);
		mFeedManager = new FeedManager(myContext);
		channelDao = new MyChannelsDao(myContext);
		stationDao = new MyStationDao(myContext);
		channelCount = new AtomicInteger(0);
		mCode = mSettings.getLastSelectedCode();
		mCountryName = mSettings.getLastSelectedCountryName();
		notifSelection = new ArrayList<HashMap<String, String>>();
		StationCache = new HashMap<String, List<HashMap<String, String>>>();
		TVCache = new HashMap<String, List<HashMap<String, String>>>();

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The workers are only constructed here; each one starts on its first queued item (or on
		// startImageSeeker).
		mInstance = this;
		feedReaderThread = new FeedReaderThread(feedsQueue,"1");
		stationsReaderThread = new StationsThread(stationQueue);
		mReadFeedNotifyThread = new ReadFeedNotifyThread(mReadFeedsQueue);
		mTopicNotifyThread = new TopicNotifyThread(mTopicQueue);
		mImageSeekerThread = new ImageSeekerThread();
		
		// Registration is needed for the @Subscribe method below; onDestroy unregisters it.
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void processEvent(Messages event) {
	}

	@Override
	public void onDestroy() {
		try {
			if (StationCache != null) {
				StationCache.clear();
			}
		} catch (Exception e) {
		}
		StationCache = null;

		if (TVCache != null) {
			TVCache.clear();
		}
		TVCache = null;

		EventBus.getDefault().unregister(this);
		stationsReaderThread.interrupt();
		mReadFeedNotifyThread.interrupt();
		mTopicNotifyThread.interrupt();
		// mFinished must be set before the interrupt: goSleep swallows the InterruptedException,
		// and the loop then exits on the mFinished check.
		mImageSeekerThread.mFinished = true;
		mImageSeekerThread.interrupt();
		for (FeedReaderThread reader : mFeedReaderTheadMap.values()) {
			reader.interrupt();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command runs initService again, which replaces the DAOs, resets channelCount
		// to 0 and creates fresh caches; then the news channels are read (the hub's start and the
		// update rate's alarm both come here).
		initService(this);
		doUpdate(mCode);
		return START_STICKY;
	}
	/**
	 * Stores the id in the given bundle and posts it in a Messages event on the default EventBus.
	 * Subscribers that use ThreadMode.MAIN receive it on the main thread.
	 */
	public void postEvent(int msg_id, Bundle b) {
		b.putInt("MSG_ID", msg_id);
		b.putBundle("PAYLOAD", b);
		EventBus.getDefault().post(new Messages(msg_id, b));
	}

	public void postEvent(int msg_id) {
		Bundle b = new Bundle();
		b.putInt("MSG_ID", msg_id);
		b.putBundle("PAYLOAD", b);
		EventBus.getDefault().post(new Messages(msg_id, b));
	}

	public 	class MyBinder extends Binder { }

	/**
	 * Loads a 240x240 bitmap for one chosen article in the background, then shows the status-bar
	 * notification on the main thread.
	 */
	private class UpdateNotifierAsync extends
			AsyncTask<String, Integer, Integer> {

		Bitmap feedBitmap;
		HashMap<String, String> mEntry;
		ImageLoader mImageLoader;

		public UpdateNotifierAsync(HashMap<String, String> entry) {
			mEntry = entry;
			mImageLoader = new ImageLoader(myContext);
			mImageLoader.setScaleImages(false);

		}

		@Override
		protected Integer doInBackground(String... params) {
			
			if (mEntry != null) {
				String link = mEntry.get("link");
				String image = mEntry.get("image");
				String title = mEntry.get("title");
				String seek_str = mEntry.get("seek");

				// The cache key is the SHA-1 of the image URL when there is one, otherwise the
				// SHA-1 of the article link.
				String url_hash = Utils.getSHA1(link);
				if (image != null && !image.equals("")) {
					url_hash = Utils.getSHA1(image);
				}
				// If "seek" is missing or not a number, parseInt throws and seek stays 0.
				int seek = 0;
				try {
					seek = Integer.parseInt(seek_str);
				} catch (Exception e) {
				}

				int IMG_SIZE = 240;
				feedBitmap = mImageLoader.getBitmapFromArticle(link, image,
						url_hash, title, seek, IMG_SIZE, IMG_SIZE);
				// The bitmap is cached under both the link hash and the title hash, so a lookup by
				// either key finds it.
				if (feedBitmap != null) {
					mImageLoader.addCacheBitmap(feedBitmap,
							Utils.getSHA1(link));
					mImageLoader.addCacheBitmap(feedBitmap,
							Utils.getSHA1(title));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mEntry != null) {
				// skipNotification may have been called while the bitmap was loading; in that case
				// nothing is shown.
				if (mSkipNotification.get()) {
					return;
				}
				
				final String name = mEntry.get("name");
				final String category = mEntry.get("category");
				final String code = mEntry.get("code");
				final String country_name = mEntry.get("country_name");
				final String position = mEntry.get("position");
				int pos = -1;
				
				// pos stays -1 when "position" is not numeric, and in that case the id is not
				// parsed either. Example: position "3" and id "42" stamp Feed 42 with the current
				// time in milliseconds before the notification is sent.
				try {
					pos = Integer.parseInt(position);
					int id = Integer.parseInt(mEntry.get("id"));
					if(id != -1) {
						FeedDao dao = new FeedDao(myContext);
						Feed f = dao.get((long) id);
						if(f!=null) {
							java.util.Date odate = new java.util.Date(); 
							String timestamp = ""+odate.getTime();
							f.setTimestamp(timestamp);
							dao.update(f);
						}
					}
				} catch (NumberFormatException e) {
				}
				Utils.sendStatusBarNotification(myContext, code, country_name,
						category, name, pos, mEntry, feedBitmap);
				// The article list is reloaded only when the UI controller exists.
				if(FragmentsController.getInstance() != null) {
					reloadArticles(category);
				}
			}
		}
	}

	/**
	 * Scans stored articles that have no image, while on Wi-Fi, and saves each image URL found in
	 * the article page, or "NONE" when none is found.
	 */
	class ImageSeekerThread extends Thread {
		private Object mPauseLock;
		private boolean mPaused;
		private boolean mFinished;

		public ImageSeekerThread() {
			super();
			mPauseLock = new Object();
			mPaused = false;
			mFinished = false;
		}

		/**
		 * Called between articles, so suspendImageSeeker can stop the scan mid-list until onResume
		 * calls notifyAll.
		 */
		private void doWait() {
			synchronized (mPauseLock) {
				while (mPaused) {
					try {
						mPauseLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		/**
		 * 1800000 ms is 30 minutes. An interrupt ends the sleep early and is only printed.
		 */
		private void goSleep() {
			try {
				this.sleep(1800000);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			MyFeedDao dao = new MyFeedDao(mInstance);
			ImageLoader imageLoader = new ImageLoader(mInstance);
			while (!mFinished) {
				// While paused, the loop only sleeps and checks again every 30 minutes; mPaused is
				// cleared by onResume from startImageSeeker.
				if(mPaused == true){
					goSleep();
					continue;
				}
				// Without Wi-Fi the thread pauses itself, so it stays idle until startImageSeeker
				// resumes it.
				if (!Utils.isNetworkTypeWifi(mInstance)) {
					onPause();
					goSleep();
					continue;
				}
				List<Feed> articles = dao.getArticlesWithNoImage();
				// With nothing left to process the thread also pauses itself, waiting for the next
				// completed feed round to resume it.
				if (articles.isEmpty()) {
					onPause();
					goSleep();
					continue;
				}
				for (Feed f : articles) {
					if (mPaused == true) {
						goSleep();
						break;
					}
					if (!Utils.isNetworkTypeWifi(mInstance)) {
						onPause();
						goSleep();
						break;
					}
					String imageUrl = null;
					imageUrl = imageLoader.getImageUrlFromHtml(f.getLink(), null, f.getTitle(), f.getSeek());
					if (imageUrl == null || imageUrl.equals("")) {
						imageUrl = "NONE";
					}
					if (imageUrl != null && !imageUrl.equals("")) {
						f.setImage(imageUrl);
						try {
							dao.update(f);
						} catch (Exception e) {
						}
					}
					doWait();
				}
			}
		}

		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}
		
		public boolean isPaused() {
			return mPaused;
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}
	}
	
	/**
	 * Sends each queued topic bundle through mFeedManager.notifyTopic. A bundle stays at the head
	 * of the list until a call returns a non-null response.
	 */
	class TopicNotifyThread extends Thread {
		TopicQueue mTopicQueue;
		private Object mPauseLock;
		private boolean mPaused;

		public TopicNotifyThread(TopicQueue queue) {
			super();
			mTopicQueue = queue;
			mPauseLock = new Object();
			mPaused = false;
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			try {
				Bundle b;
				JSONObject resp;
				while (true) {
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}

					// The size is checked and the wait made under the lock, so an add cannot slip
					// in between.
					synchronized (mTopicQueue.TopicList) {
						if (mTopicQueue.TopicList.size() == 0) {
							mTopicQueue.TopicList.wait();
						}
					}

					// Peek rather than remove, so a failed send leaves the bundle in place to be
					// retried on the next pass.
					if (mTopicQueue.TopicList.size() != 0) {
						synchronized (mTopicQueue.TopicList) {
							b = mTopicQueue.TopicList.peek();
						}
						if (b == null) {
							continue;
						}
						
						String code = b.getString("code");
						String topic = b.getString("topic");
						resp = mFeedManager.notifyTopic(code, topic);
						if (resp != null) {
							synchronized (mTopicQueue.TopicList) {
								mTopicQueue.TopicList.remove(b);
							}
						}
					}
					// The 5-minute sleep happens only once the list has drained. Bundles added
					// during it are not sent until it ends, because notifyAll does not wake a
					// sleep.
					if (mTopicQueue.TopicList.isEmpty()) {
						Thread.sleep(/** 5 minutes */
						1000 * 60 * 5);
					}
					// interrupted() clears the flag. An interrupt that arrives during wait or
					// sleep throws instead and ends run through the outer catch.
					if (this.interrupted()) {
						return;
					}
				}
			} catch (InterruptedException e) {
			}
		}

	}
	/**
	 * Same loop as TopicNotifyThread, but it reports read articles through notifyReading, using
	 * eight string fields taken from each bundle.
	 */
	class ReadFeedNotifyThread extends Thread {
		ReadFeedQueue mFeedQueue;
		private Object mPauseLock;
		private boolean mPaused;

		public ReadFeedNotifyThread(ReadFeedQueue queue) {
			super();

			mFeedQueue = queue;
			mPauseLock = new Object();
			mPaused = false;

		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			try {
				Bundle b;
				JSONObject resp;
				while (true) {
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}

					// The empty check and the wait share the list's lock, and queueReadFeed adds
					// and calls notifyAll under that same lock.
					synchronized (mFeedQueue.ReadFeedsToNotify) {
						if (mFeedQueue.ReadFeedsToNotify.size() == 0) {
							mFeedQueue.ReadFeedsToNotify.wait();
						}
					}

					if (mFeedQueue.ReadFeedsToNotify.size() != 0) {
						synchronized (mFeedQueue.ReadFeedsToNotify) {
							b = mFeedQueue.ReadFeedsToNotify.peek();
						}
						if (b == null) {
							continue;
						}
						String code = b.getString("code");
						String title = b.getString("title");
						String url = b.getString("link");
						String cat = b.getString("category");
						String desc = b.getString("description");
						String media = b.getString("media");
						String pubdate = b.getString("pubdate");
						String maintitle = b.getString("maintitle");
						resp = mFeedManager.notifyReading(code, cat, title, url,
								desc, media, pubdate, maintitle);

						if (resp != null) {
							synchronized (mFeedQueue.ReadFeedsToNotify) {
								mFeedQueue.ReadFeedsToNotify.remove(b);
							}
						}
					}
					if (mFeedQueue.ReadFeedsToNotify.isEmpty()) {
						Thread.sleep(/** 5 minutes */
						1000 * 60 * 5);
					}
					if (Thread.interrupted()) {
						return;
					}
				}
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * Affects work already in flight: SingleFeedReaderAsync and UpdateNotifierAsync check the flag
	 * before reading and before notifying.
	 */
	public void skipNotification() {
		mSkipNotification.set(true);
	}
	/**
	 * Runs only when news notifications are enabled in Settings. It clears the skip flag so the
	 * new round can notify.
	 */
	public void doUpdate(String code) {
		if(Settings.getInstance(this).isNewsNotificationActive()) {
			mSkipNotification.set(false);
			launchFeedLecture(code);
		}
	}
	
	/**
	 * Returns the number of news channels configured for the code, not the number read. Example:
	 * with 5 channels of which 2 are due according to Utils.shouldUpdateChannel, it starts 2
	 * tasks, adds 2 to channelCount and returns 5. It returns 0 when skipped, when the code is
	 * empty, or when Settings is unset.
	 */
	@SuppressLint("NewApi")
	public int launchFeedLecture( final String code ){
		
		if( mSkipNotification.get() ){
			return 0;
		}
		
		int count = 0;
		if(code==null || code.equals("") ||  mSettings == null ){
			return 0;
		}
		ArrayList<HashMap<String, Object>> mFeedList = mSettings.getFeedChannels(code, "news");
		if(mFeedList == null){
			return 0;
		}
		count = mFeedList.size();
		
		if( mFeedList.isEmpty() ){
			return count;
		}
		String url;
		String name;
		String cat;
		String hash;
		Date lastUpdate;
		int seek;
		
		for( HashMap<String, Object> entry : mFeedList ){
			url = (String) entry.get("url");
			name = (String) entry.get("name");
			cat = (String) entry.get("category");
			cat = cat.toLowerCase();
			hash = (String) entry.get("hash");
			lastUpdate = (Date) entry.get("lastUpdate");
			seek = (Integer) entry.get("seek");
			boolean update = Utils.shouldUpdateChannel(lastUpdate);
			if(update){
				try{
					SingleFeedReaderAsync feedReader = new SingleFeedReaderAsync(code,cat,url,name,hash,seek);
					// Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on,
					// executeOnExecutor with THREAD_POOL_EXECUTOR is needed so channels are read
					// concurrently rather than one after another.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						feedReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else{
						feedReader.execute();
					}
				}
				catch(Exception exp){}
       channelCount.incrementAndGet();
			}
		}
		return count;
	}

	/**
	 * Only posts when the main handler exists. Event 503 carries the category so receivers can
	 * reload just that list.
	 */
	void reloadArticles(String cat) {
		Handler currentHandler = Settings.getMainHandler();
		if (currentHandler != null) {
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 503);
			b.putString("category", cat);
			currentHandler.obtainMessage();
			postEvent(503, b);
		}
	}

	/**
	 * The radio fragment's handler is used when that fragment exists; otherwise the main handler
	 * is used. The message id is 309.
	 */
	void reloadTVStationList() {
		Handler currentHandler = Settings.getMainHandler();
		if (RadioFragment.instance != null) {
			currentHandler = RadioFragment.instance.getMessageHandler();
		}
		if (currentHandler != null) {
			Message msg = currentHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 309);
			msg.setData(b);
			currentHandler.sendMessage(msg);
		}
	}
	/**
	 * Both signals are sent: event 306 over FragmentsController's EventBus post, and message 311
	 * to its handler.
	 */
	void reloadStationList() {
		Settings.getMainHandler();
		
		if (FragmentsController.getInstance() != null) {
			FragmentsController.getInstance().postEvent(306);
		}

		if (FragmentsController.getInstance() != null) {
			Handler currentHandler = FragmentsController.getInstance()
					.getMsgHandler();
			if (currentHandler != null) {
				Message msg = currentHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", 311);
				msg.setData(b);
				currentHandler.sendMessage(msg);
			}
		}
	}

	void showEmptyStationList() {
		Handler currentHandler = Settings.getMainHandler();
		if (RadioFragment.instance != null) {
			currentHandler = RadioFragment.instance.getMessageHandler();
		}
		if (currentHandler != null) {
			Message msg = currentHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 308);
			msg.setData(b);
			currentHandler.sendMessage(msg);
		}
	}

	/**
	 * Sent to the front of the queue so it is handled before messages already pending. A null
	 * category omits the key.
	 */
	private void hideFeedLoadingProgressBar(String cat) {
		Handler currentHandler = Settings.getMainHandler();
		if (currentHandler != null) {
			Message msg = currentHandler.obtainMessage(515);
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 515);
			if (cat != null)
				b.putString("category", cat);
			msg.setData(b);
			currentHandler.sendMessageAtFrontOfQueue(msg);
		}
	}

	/**
	 * Message 518 is sent only when a category is given.
	 */
	private void showFeedLoadingProgressBar(String cat) {
		Handler currentHandler = Settings.getMainHandler();

		if (currentHandler != null && cat != null) {
			Message msg = currentHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 518);
			if (cat != null)
				b.putString("category", cat);
			msg.setData(b);
			currentHandler.sendMessage(msg);
		}
	}

	/**
	 * Country codes waiting for StationsThread; all access locks on the list.
	 */
	class CodesQueue {
		private LinkedList<String> codesToLoad = new LinkedList<String>();
	};
	

	/**
	 * Pending feed bundles for one category queue. mMax counts adds since the last reset, and
	 * mNotified counts successful reads since the last resetNotified, which lets hasBeenNotified
	 * tell whether this round already reloaded the category.
	 */
	class FeedQueue {

		private LinkedList<Bundle> feedsToLoad = new LinkedList<Bundle>();
		private AtomicInteger mNotified = new AtomicInteger(0);
		private AtomicInteger mMax = new AtomicInteger(0);
		private String key;
		private int index;

		public void add(Bundle b) {
			synchronized (feedsToLoad) {
				feedsToLoad.add(b);
				mMax.incrementAndGet();
			}
		}

		public void setNotified() {
			mNotified.incrementAndGet();
		}

		public void resetNotified() {
			mNotified.set(0);
		}

		public boolean hasNotified() {
			return mNotified.get() != 0;
		}

		public void reset() {
			mMax.set(0);
		}

		public void notifyQueue() {
			synchronized (feedsToLoad) {
				feedsToLoad.notifyAll();
			}
		}
		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * Matches the same instance or an equal "feed_url". Example: with a pending bundle for URL
		 * X, a new bundle for X returns true and queueFeed drops it. A NullPointerException, such
		 * as a pending bundle without "feed_url", makes it return false.
		 */
		boolean contains(Bundle b) {
			if (b == null) {
				return false;
			}
			for (int j = 0; j < feedsToLoad.size(); j++) {
				try {
					if (feedsToLoad.get(j) == b) {
						return true;
					}
					if (feedsToLoad.get(j).getString("feed_url")
							.equals(b.getString("feed_url"))) {
						return true;
					}
				} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
					return false;
				}
			}
			return false;
		}
		
		public boolean isEmpty() {
			return feedsToLoad.isEmpty();
		}

	};

	class ReadFeedQueue {
		private LinkedList<Bundle> ReadFeedsToNotify = new LinkedList<Bundle>();

		/**
		 * Removes every element that is the same instance as b. j is not advanced after a removal
		 * because the next element shifts into slot j.
		 */
		public void Clean(Bundle b) {
			if (b == null) {
				return;
			}
			int j = 0;
			synchronized (ReadFeedsToNotify) {
				while (j < ReadFeedsToNotify.size()) {
					try {
						if (ReadFeedsToNotify.get(j) == b) {
							ReadFeedsToNotify.remove(j);
							continue;
						}
						j++;
					} catch (IndexOutOfBoundsException e) {}
				}
			}
		}

	};
	class TopicQueue {
		private LinkedList<Bundle> TopicList = new LinkedList<Bundle>();

		/**
		 * Same identity-based removal as ReadFeedQueue.Clean, applied to topic bundles.
		 */
		public void Clean(Bundle b) {
			if (b == null) {
				return;
			}
			int j = 0;
			synchronized (TopicList) {
				while (j < TopicList.size()) {
					try {
						if (TopicList.get(j) == b) {
							TopicList.remove(j);
							continue;
						}
						j++;
					} catch (IndexOutOfBoundsException e) {}
				}
			}
		}

	};

	/**
	 * Takes country codes from CodesQueue and refreshes that country's feed channels, TV stations
	 * and radio stations from the server. Codes that no longer match the last selected country are
	 * dropped.
	 */
	class StationsThread extends Thread {
		CodesQueue mCodeQueue;
		private Object mPauseLock;
		private boolean mPaused;

		HashMap<String, Object> media = null;
		ArrayList<HashMap<String, String>> remStations = null;
		ArrayList<HashMap<String, String>> remChannel = null;
		ArrayList<HashMap<String, String>> remTvs = null;

		List<HashMap<String, String>> radios = null;
		List<HashMap<String, String>> tvs = null;

		public StationsThread(CodesQueue squeue) {
			super();
			mCodeQueue = squeue;
			mPauseLock = new Object();
			mPaused = false;

		}

		@Override
		public void run() {
			try {
				String code;
				while (true) {
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {}
						}
					}

					synchronized (mCodeQueue.codesToLoad) {
						if (mCodeQueue.codesToLoad.size() == 0) {
							mCodeQueue.codesToLoad.wait();
						}
					}
					// Reaching the else branch means the thread woke with nothing queued, so the
					// list is shown as empty.
					if (mCodeQueue.codesToLoad.size() != 0) {
						synchronized (mCodeQueue.codesToLoad) {
							code = mCodeQueue.codesToLoad.remove();
						}
						if(mSettings==null || code == null || !code.equals(mSettings.getLastSelectedCode())){
							continue;
						}
						updateStations(code);
					} else {
						showEmptyStationList();
					}
					if (this.interrupted()) {
						return;
					}
				}
			} catch (InterruptedException e) {}
		}

		/**
		 * Rebuilds a feed bundle from the stored channel and hands it to queueFeed. Ids that are 0
		 * or below, or that are unknown to channelDao, are ignored.
		 */
		private void readFead(long id) {
			if ( id <= 0 ) {
				return;
			}
			Channels c = channelDao.get(id);
			if (c == null) {
				return;
			}

			String name = c.getName();
			String url  = c.getUrl();
			String cat  = c.getCategory();
			String code = c.getCountry();
			String hash = c.getHash();
			int seek = c.getSeek();	
					
			Bundle b = new Bundle();
			int msg_id = 203;
			b.putInt("MSG_ID", msg_id);
			b.putString("feed_name",name);
			b.putString("feed_url",url);
			b.putString("feed_category",cat);
			b.putString("feed_code",code);
			b.putString("hash",hash);
			b.putInt("seek",seek);
			queueFeed(b);
		}
		
		/**
		 * A null media result shows an empty list and skips the last-update stamp. The global
		 * channels fetched with arguments 0 and 60 are merged into the country's channels before
		 * channelDao stores them, and each id it returns is looked up as a channel and queued for
		 * reading.
		 */
		private void updateStations( String code ){
			
			if (mFeedManager == null) {
				return;
			}
			
			media = mFeedManager.getCountryMedia(code);
			HashMap<String, Object> feedsList = mFeedManager.getFeedChannelsByCode(code, 0, 60);
			if (media == null) {
				showEmptyStationList();
				return;
			}
			mSettings.setLastUpdate();

			remStations = (ArrayList<HashMap<String,String>>) media.get("radios");
			remChannel = (ArrayList<HashMap<String,String>>) media.get("feeds");
			remTvs = (ArrayList<HashMap<String,String>>) media.get("tvs");

			ArrayList<HashMap<String,String>> globalFeeds = null;
			if (feedsList != null ){
				globalFeeds = (ArrayList<HashMap<String,String>>) feedsList.get("channels");
			}			
			
			if( remChannel != null ){
				
				if( globalFeeds!=null && !globalFeeds.isEmpty()) {
					remChannel.addAll(globalFeeds);
				}
				
				List<Long> catsUpdated = channelDao.updateFromServer(code, remChannel);
				if (catsUpdated != null && catsUpdated.size() > 0) {
					for (Long c : catsUpdated) {
						readFead(c);
					}
				}
			}

			// mTVs may be the same list object that an earlier run stored in TVCache, so clearing
			// it also empties that cached entry; it is then replaced by the cached list for this
			// code, or null.
			if( mTVs != null ) {
				mTVs.clear();
				mTVs = TVCache.get(code);
			}
			// tvs is a field, so when the server sends no TVs, the list from the previous call is
			// used below.
			if (remTvs != null) {
				stationDao.cleanDeadTVStations(code, remTvs);
				tvs = stationDao.updateFromServer(code, remTvs,itemsPerPage);
			}
			if (tvs != null) {
				if(mTVs!=null) {
					mTVs.clear();
					mTVs.addAll(tvs);
				}
				else {
					mTVs = tvs;
				}
				TVCache.put(code, mTVs);
				reloadTVStationList();
			}

			// Stations
			if( mRadios != null) {
				mRadios.clear();
			}
			mRadios = StationCache.get(code);
			stationDao.cleanDeadRadioStations(code, remStations);
			radios = stationDao.updateFromServer(code, remStations,itemsPerPage);
			// The result is replaced by the full stored list for the country, so the UI shows
			// every saved station, not just the page returned by the server.
			radios = stationDao.getByCountry(code);
			if(radios!=null){
				if(mRadios!=null){
					mRadios.clear();
					mRadios.addAll(radios);
				}
				else{
					mRadios = radios;
				}
				StationCache.put(code, mRadios);
				reloadStationList();
			}
			else{	
				showEmptyStationList();
			}
		}

	};
	
	
	/**
	 * Serves one category queue. Bundles for a country other than the last selected one are
	 * dropped. The first successful read of a round reloads the category, and once both of the
	 * category's queues are empty the round counters are reset, the list is reloaded and the image
	 * seeker starts.
	 */
	class FeedReaderThread extends Thread {
		FeedQueue mFeedQueue;
		private Object mPauseLock;
		private boolean mPaused;
		String mIndex = "";	
		public FeedReaderThread(FeedQueue queue, String index ) {
			super();

			mFeedQueue = queue;
			mPauseLock = new Object();
			mPaused = false;
			mIndex = index;

		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			try {
				Bundle b;
				while (true) {
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {}
						}
					}

					synchronized (mFeedQueue.feedsToLoad) {
						if (mFeedQueue.feedsToLoad.size() == 0) {
							mFeedQueue.feedsToLoad.wait();
						}
					}
					if (mFeedQueue.feedsToLoad.size() != 0) {
						synchronized (mFeedQueue.feedsToLoad) {
							b = mFeedQueue.feedsToLoad.remove();
						}

						String name = b.getString("feed_name");
						String url = b.getString("feed_url");
						String cat = b.getString("feed_category");
						String hash = b.getString("hash");
						String code = b.getString("feed_code");
						int seek = b.getInt("seek");
						final MutableInt status = new MutableInt(0);
						CountryFeed channel = new CountryFeed(code, cat);
						channel.setUrl(url);
						channel.setName(name);
						String last_sel_code = mSettings.getLastSelectedCode();
						if(!code.equals(last_sel_code)) {
							continue;
						}
						
						ArrayList<HashMap<String, String>> articles = doInBackground(code,cat,url,name,hash,seek,status,b);
						if(!code.equals(last_sel_code)) {
							continue;
						}						
						if (articles != null && !articles.isEmpty()) {
							// Example: when "sport_even" delivers first, the category reloads; a
							// later success on "sport_odd" sees hasNotified and skips the reload
							// until resetAllQeueues.
							if( !hasBeenNotified(cat) ){
								reloadArticles(cat);
								hideFeedLoadingProgressBar(cat);
							}
							mFeedQueue.setNotified();

							Date update = new java.util.Date();
							mSettings.setChannelLastUpdate(channel, update);
						}
						// Resets this queue's add counter once it has drained.
						if (mFeedQueue.isEmpty()) {
							mFeedQueue.reset();
						}
						if (isAllQueueEmpty(cat)) {
							hideFeedLoadingProgressBar(cat);
							resetAllQeueues();
							reloadArticles(cat);
							startImageSeeker();
						}
					} else {
						hideFeedLoadingProgressBar(null);
					}
					if (this.interrupted()) {
						return;
					}
				}
			} catch (InterruptedException e) {}
		}

		/**
		 * The timeout comes from "feed_timeout" and is 0 when the bundle lacks it. On failure, an
		 * https URL is retried once over http; otherwise a timeout requeues a copy with a 40000
		 * timeout.
		 */
		@SuppressLint("NewApi")
		private ArrayList<HashMap<String, String>> doInBackground(String code,String cat, String url,
				String name, String hash, int seek, final MutableInt status,
				Bundle b) {
						
			ArrayList<HashMap<String, String>> articles = null;
			boolean new_feed_added = false;
			
			if (url == null || url.equals("")) {
				return articles;
			}
			int timeout = 0;
			if( b != null ) {
				timeout = b.getInt("feed_timeout");
			}
			articles = mFeedReader.read(url, name, null, hash, status,timeout);
			if( articles == null ){
				if( url.contains("https://") ) {
					articles = mFeedReader.read(url.replace("https:",
							"http:"), name, null, hash, status,timeout);
				}
				else if(status.value == FeedReader.STATUS_TIMEOUT){
					// retry later with a longer timeout
					Bundle nb = new Bundle(b);
					nb.putInt("feed_timeout", 40000);
					queueFeed(nb);
				}
			}
			// When nothing is stored yet for this code, category and name, the whole group is
			// pushed and the badge grows by the number of articles read. Otherwise only entries
			// that are not already stored are pushed and counted.
			if (articles != null && !articles.isEmpty()) {
				FeedArrayList<HashMap<String, String>> db_articles = mSettings.getAllFeedGroup(code,cat,name);	
				
				if (db_articles == null  || db_articles.isEmpty()) {
					long ret = mSettings.pushFeedGroup(code, cat, name,
							articles, seek);
					if(ret > 0) {
						new_feed_added = true;
						if (FragmentsController.getInstance() != null) {
							FragmentsController.getInstance().addAndUpdateUnviewBadge(articles.size());
						} else {
							mSettings.updateUnviewCount(articles.size());
						}
					}
				} else {
					int count = 0;
					for (HashMap<String, String> entry : articles) {
						if (!db_articles.contains(entry)) {
							db_articles.add(entry);
							long id = mSettings.pushSingleFeed(code,cat,name,entry, seek);
							if (id != 0) {
							}
							new_feed_added = true;
							if(new_feed_added) {
								count++;
							}
						}
					}
					if (FragmentsController.getInstance() != null) {
						 FragmentsController.getInstance().addAndUpdateUnviewBadge(count);
					}
					else {
						 mSettings.updateUnviewCount(count);
					}
				}
			}
			// Clearing the list when nothing new was stored makes run() skip the reload and the
			// last-update stamp. Example: 20 articles read, all already stored, gives an empty
			// list.
			if (articles != null && !new_feed_added) {
					articles.clear();
			}
			return articles;
		}

	}
	/**
	 * Runs under the map's lock and clears both counters of every category queue, which starts a
	 * new round for hasBeenNotified.
	 */
	private void resetAllQeueues() {
		try{
			synchronized(mFeedQueueMap) {
				for (String queue : mFeedQueueMap.keySet()) {
					mFeedQueueMap.get(queue).resetNotified();
					mFeedQueueMap.get(queue).reset();
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * True when neither of the category's queues exists or both are empty.
	 */
	private boolean isAllQueueEmpty(String cat) {
		String key = cat+"_even";
		FeedQueue q = mFeedQueueMap.get(key);
		if(q!=null) { 
			if(!q.isEmpty()) {
				return false;
			}
		}
		
		key = cat+"_odd";
		FeedQueue q1 = mFeedQueueMap.get(key);
		if(q1!=null) { 
			if(!q1.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private boolean hasBeenNotified(String cat) {
		String key = cat+"_even";
		FeedQueue q = mFeedQueueMap.get(key);
		if(q!=null) { 
			if(q.hasNotified()) {
				return true;
			}
		}
		
		key = cat+"_odd";
		FeedQueue q1 = mFeedQueueMap.get(key);
		if(q1!=null) { 
			if(q1.hasNotified()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Reads a single due channel for launchFeedLecture, stores new articles, and records the first
	 * new article of a whitelisted category as a notification candidate. The last task to finish
	 * chooses one of the candidates.
	 */
	private class SingleFeedReaderAsync extends
			AsyncTask<String, Integer, Integer> {
		String mUrl = null;
		String mName = null;
		String mCode = null;
		String mHash = null;
		String mCategory = null;
		int mSeek = 0;
		int mPosition = 0;
		HashMap<String, String> notification_entry = null;
		boolean feed_added = false;
		FeedReader mFeedReader;
		ArrayList<HashMap<String, String>> articles = null;
		MutableInt status;
		CountryFeed mChannel;

		public SingleFeedReaderAsync(String code, String cat, String url,
				String name, String hash, int seek) {
			this.mCode = code;
			this.mCategory = cat;
			this.mUrl = url;
			this.mName = name;
			this.mHash = hash;
			this.status = new MutableInt(0);
			this.mFeedReader = new FeedReader(myContext);
			this.mChannel = new CountryFeed(mCode, mCategory);
			this.mChannel.setUrl(mUrl);
			this.mChannel.setName(mName);
			this.mSeek = seek;

		}

		@Override
		protected Integer doInBackground(String... urls) {
			if (mUrl == null) {
				return 0;
			}
			
			if ( mSkipNotification.get() ) {
				return 0;
			}
			
			articles = mFeedReader.read(mUrl, mName, null, mHash, status);
			if (articles == null || articles.isEmpty()) {
				return 0;
			}
			FeedArrayList<HashMap<String, String>> db_articles = null;
			try {
				db_articles = mSettings.getAllFeedGroup(mCode, mCategory, mName);
			} catch ( Exception e) {
			} 
		 
			if (db_articles == null || db_articles.isEmpty()) {
				int count = mSettings.pushFeedGroup(mCode, mCategory, mName, articles, mSeek);
				feed_added = true;
				if (FragmentsController.getInstance() != null) {
					FragmentsController.getInstance().addAndUpdateUnviewBadge(count);
				}
				else {
					mSettings.updateUnviewCount(count);
				}
				
			} else {
				mPosition = 0;
				int count = 0;
				// Stored-list check runs over the reversed list, so the candidate is the first new
				// entry from the end of what was read, and "position" is its index in the reversed
				// order. Example: [A, B, C] is walked as C, B, A.
				Collections.reverse(articles);
				for (HashMap<String, String> entry : articles) {
					if (!db_articles.contains(entry)) {
						feed_added = db_articles.add(entry);
						long id = mSettings.pushSingleFeed(mCode, mCategory,
								mName, entry, mSeek); // -----> return
														// article unique id
						feed_added = (id > 0);
						feed_added = true;
						count++;
						if (notification_entry == null
								&& feed_added
								&& Config.NOTIF_FEED_WHITELIST
										.contains(mCategory)) {
							notification_entry = entry;
							mPosition = articles.indexOf(entry);
							// These keys are the ones UpdateNotifierAsync reads later. The id is
							// the one pushSingleFeed returned.
							entry.put("position", "" + mPosition);
							entry.put("category", mCategory);
							entry.put("code", mCode);
							entry.put("country_name", mCountryName);
							entry.put("name", mName);
							entry.put("seek", "" + mSeek);
							entry.put("id",""+id);
							synchronized (notifSelection) {
								notifSelection.add(entry);
							}
						}
					}
				}

				if( FragmentsController.getInstance()!=null ){
					FragmentsController.getInstance().addAndUpdateUnviewBadge(count);
				}
				else {
					mSettings.updateUnviewCount(count);
				}
			}
			// Stamping the channel's last update here is what Utils.shouldUpdateChannel sees on
			// the next round.
			if (feed_added == true) {
				mSettings.saveInitialRun(mCategory, false);
				Date update = new java.util.Date();
				mSettings.setChannelLastUpdate(mChannel, update);
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			int count = channelCount.decrementAndGet();
			// With a non-null list, the comparison is true only when the list is non-empty.
			if( !mSkipNotification.get() && count == 0 && (notifSelection !=null ) == (!notifSelection.isEmpty())){
				int ncSize = notifSelection.size();
				Random rand = new Random();
				int pickedNumber = 0;
				// nextInt(ncSize - 1) gives 0 to ncSize - 2. Example: with 3 candidates, index 0
				// or 1 is picked.
				if (ncSize > 1) {
					pickedNumber = rand.nextInt(ncSize - 1);
				}
				notification_entry = notifSelection.get(pickedNumber);
				// The notification depends on Settings, but message 507 is sent whenever a
				// candidate exists.
				if(mSettings.shouldShowUpdateNotification()) {
					UpdateNotifierAsync una = new UpdateNotifierAsync(notification_entry);
					una.execute();
				}
				Handler currentHandler = Settings.getMainHandler();
				if (currentHandler != null) {
					Message msg = currentHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", 507);
					msg.setData(b);
					currentHandler.sendMessage(msg);
				}
			}
		}
	};


	public void queueReadFeed(Bundle b) {

		// Clean removes the same Bundle instance by identity, so requeuing a bundle moves it to
		// the tail instead of duplicating it. Clean takes the list lock itself.
		mReadFeedsQueue.Clean(b);
		synchronized (mReadFeedsQueue.ReadFeedsToNotify) {
			mReadFeedsQueue.ReadFeedsToNotify.add(b);
			try{
				mReadFeedsQueue.ReadFeedsToNotify.notifyAll();
			}
			catch(Exception e){}
		}

		// A Thread can be started only once, so after the worker ends it is not restarted.
		if (mReadFeedNotifyThread.getState() == Thread.State.NEW
				&& !mReadFeedNotifyThread.isAlive()) {
			mReadFeedNotifyThread.start();
		}
	}

	/**
	 * Same pattern as queueReadFeed, applied to topic bundles and TopicNotifyThread.
	 */
	public void queueTopic(Bundle b) {

		mTopicQueue.Clean(b);
		synchronized (mTopicQueue.TopicList) {
			mTopicQueue.TopicList.add(b);
			try{
				mTopicQueue.TopicList.notifyAll();
			}
			catch(Exception e){}
		}

		if (mTopicNotifyThread.getState() == Thread.State.NEW
				&& !mTopicNotifyThread.isAlive()) {
			mTopicNotifyThread.start();
		}
	}
	/**
	 * Starts the seeker the first time; later calls only resume it if it is paused. Exceptions are
	 * swallowed.
	 */
	public void startImageSeeker() {
		try{
			if (mImageSeekerThread.getState() == Thread.State.NEW) {
				if (!mImageSeekerThread.isAlive()) {
					mImageSeekerThread.start();
				}
			}
			else if(mImageSeekerThread.isPaused()){
				mImageSeekerThread.onResume();
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Only sets the pause flag; the thread stops at its next doWait or loop check.
	 */
	public void suspendImageSeeker() {
		if(mImageSeekerThread.isAlive()){
			mImageSeekerThread.onPause();
		}
		
	}
	/**
	 * A code that is already pending is ignored. notifyAll wakes StationsThread if it is waiting
	 * on the empty list.
	 */
	public void queueStationCode(String code) {
		synchronized (stationQueue.codesToLoad) {
			if (stationQueue.codesToLoad.contains(code)) {
				return;
			}
			stationQueue.codesToLoad.add(code);
			stationQueue.codesToLoad.notifyAll();
		}
		if (stationsReaderThread.getState() == Thread.State.NEW
				&& !stationsReaderThread.isAlive()) {
			stationsReaderThread.start();
		}
	}
	
	/**
	 * Threads are cached by queue key and never removed from the map.
	 */
	private FeedReaderThread getReaderFeed(String cat,FeedQueue queue) {
		FeedReaderThread reader = mFeedReaderTheadMap.get(queue.getKey());
		if(reader==null) {
			reader = new FeedReaderThread(queue,queue.getKey());
			mFeedReaderTheadMap.put(queue.getKey(), reader);
		}
		return reader;
	}
	// Alternates each category between an "_even" and an "_odd" queue
	private FeedQueue getReaderQueue(String cat) {
		// mCatIndex is shared: it is loaded from this category's last value, advanced, and stored
		// back, and its parity picks the queue. Example: the first "sport" call moves -1 to 0 and
		// gives "sport_even", the next gives "sport_odd"; a new category continues from the shared
		// counter.
		if(mFeedQueueIndex.containsKey(cat)){
			mCatIndex.set(mFeedQueueIndex.get(cat));
		}
		mCatIndex.incrementAndGet();
		mFeedQueueIndex.put(cat, mCatIndex.get());
		String key = "";
		if(mCatIndex.get()%2 == 0) {
			key = cat+"_even";
		}
		else {
			key = cat+"_odd";
		}
		
		FeedQueue queue = mFeedQueueMap.get(key);
		if(queue==null) {
			queue = new FeedQueue();
			mFeedQueueMap.put(key, queue);
			queue.setKey(key);
			queue.setIndex(mCatIndex.get());
		}
		return queue;
	}
	
	/**
	 * Duplicates are checked only against the queue chosen for this call. notifyQueue locks
	 * feedsToLoad, the monitor the reader waits on, and a concurrent start that throws
	 * IllegalThreadStateException is ignored.
	 */
	public void queueFeed(Bundle b) {
		if(b!=null){
			String cat = b.getString("feed_category");
			FeedQueue queue = getReaderQueue(cat);
			if (queue != null && !queue.contains(b)) {
				FeedReaderThread readerThread = getReaderFeed(cat,queue);
				if (readerThread != null) {
					synchronized (queue) {
						queue.add(b);
						queue.notifyQueue(); 
					}
					try{
						if (readerThread.getState() == Thread.State.NEW
								&& !readerThread.isAlive()) {
							readerThread.start();
						}
					}
					catch(IllegalThreadStateException exp){}
					showFeedLoadingProgressBar(cat);
				}
			}
		}
	}
};
