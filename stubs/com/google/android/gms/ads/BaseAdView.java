package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads banner views (the part AdView and NativeExpressAdView
 * share): a plain grey box labelled "Ad". loadAd reports onAdLoaded to the listener on the
 * main looper; no ad is fetched.
 */
class BaseAdView extends FrameLayout {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;
	private String mAdUnitId;
	private boolean mDestroyed = false;

	BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A unit id given in the layout (adUnitId attribute) is kept
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("adUnitId".equals(attrs.getAttributeName(i)))
					mAdUnitId = attrs.getAttributeValue(i);
			}
		}
		setBackgroundColor(Color.LTGRAY);
		TextView label = new TextView(context);
		label.setText("Ad");
		label.setTextColor(Color.DKGRAY);
		label.setGravity(Gravity.CENTER);
		label.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	/**
	 * This always reports onAdLoaded, even without an ad unit id or ad size. The real view
	 * requires both before loading.
	 */
	public void loadAd(AdRequest request) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed && mAdListener != null)
					mAdListener.onAdLoaded();
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
	}
}
