package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Google Mobile Ads banner AdView: a plain labelled box (see BaseAdView).
 */
public class AdView extends BaseAdView {

	public AdView(Context context) {
		super(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
