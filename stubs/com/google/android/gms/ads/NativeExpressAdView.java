package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Google Mobile Ads NativeExpressAdView used in list rows: a plain labelled box
 * (see BaseAdView).
 */
public class NativeExpressAdView extends BaseAdView {

	public NativeExpressAdView(Context context) {
		super(context, null);
	}

	public NativeExpressAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
