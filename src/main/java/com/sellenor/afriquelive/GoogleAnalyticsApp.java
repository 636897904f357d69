package com.sellenor.afriquelive;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: hands out the analytics trackers the screens report to, one per tracker name,
 * made on first use from the tracker configuration.
 */
public class GoogleAnalyticsApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The served support library (r7) gives its loaders' ModernAsyncTask a result handler on
		// the thread that first loads the class (later versions use the main looper). FeedManager
		// starts loaders from PlaybackService's worker thread, so the class is loaded here, on the
		// main thread.
		try {
			// Passing true runs the class's static initialisation now, on this thread. A build
			// without the class needs nothing, so the exception is ignored.
			Class.forName("android.support.v4.content.ModernAsyncTask", true, getClassLoader());
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Synchronized so two threads asking for the same name get one tracker. Every name is built
	 * from the same R.xml.tracker_config.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		Tracker t = mTrackers.get(trackerId);
		if (t == null) {
			t = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker_config);
			mTrackers.put(trackerId, t);
		}
		return t;
	}
}
