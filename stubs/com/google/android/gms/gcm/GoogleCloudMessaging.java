package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging: no push service is contacted; register makes a random
 * registration id on the device and returns it.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging sInstance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		// The sender ids are ignored, and every call gives a new random id.
		return UUID.randomUUID().toString();
	}
}
