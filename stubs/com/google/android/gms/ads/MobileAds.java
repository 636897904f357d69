package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads MobileAds entry point: there is no ad service to set up,
 * so initialize accepts the app id and does nothing.
 */
public class MobileAds {

	public static void initialize(Context context, String applicationId) {
	}
}
