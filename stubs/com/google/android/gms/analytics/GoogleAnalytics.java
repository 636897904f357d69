package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics: accepts the activity reports and hands out trackers that keep
 * their hits inside the app (see Tracker). Nothing is sent anywhere.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	/**
	 * The resource id (a tracker configuration or a tracking id string) only names the tracker.
	 */
	public Tracker newTracker(int configResId) {
		// The id is ignored here. The real method reads the tracker's settings from that resource.
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
