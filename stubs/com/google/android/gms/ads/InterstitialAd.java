package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads InterstitialAd: loadAd reports onAdLoaded on the main
 * looper, and show() opens a plain "Ad" box whose Close button reports onAdClosed. No ad is
 * fetched.
 */
public class InterstitialAd {

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;
	private String mAdUnitId;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * This always loads, even with no ad unit id set. The real ad throws in that case.
	 */
	public void loadAd(AdRequest request) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				if (mAdListener != null)
					mAdListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/**
	 * An ad is shown once; a new loadAd is needed before the next show.
	 */
	public void show() {
		if (!mLoaded)
			return;
		mLoaded = false;
		AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setTitle("Ad")
				.setMessage("Ad")
				.setPositiveButton("Close", null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (mAdListener != null)
					mAdListener.onAdClosed();
			}
		});
		dialog.show();
	}
}
