package com.google.android.gms.tagmanager;

import android.content.Context;

/**
 * Stand-in for Google Tag Manager: there are no containers to load, so getInstance only hands
 * out the one instance.
 */
public class TagManager {

	private static TagManager sInstance;

	private TagManager() {
	}

	public static synchronized TagManager getInstance(Context context) {
		if (sInstance == null)
			sInstance = new TagManager();
		return sInstance;
	}
}
