package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdListener: the ad events the app's ad views and
 * interstitials report. Every event does nothing unless overridden.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
