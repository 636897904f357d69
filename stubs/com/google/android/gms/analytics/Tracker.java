package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker: a hit is written to the log with the current
 * screen name and goes nowhere else.
 */
public class Tracker {

	private static final String TAG = "Tracker";

	private String mScreenName;

	Tracker() {
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void setPage(String page) {
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void send(Map<String, String> params) {
		Log.d(TAG, "hit " + mScreenName + " " + params);
	}
}
