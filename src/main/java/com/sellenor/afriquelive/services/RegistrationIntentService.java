package com.sellenor.afriquelive.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Settings;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets the push registration id off the UI thread and stores it in Settings, where the country
 * screen and the server requests read it back (getRegID).
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = RegistrationIntentService.class.getName();

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// register blocks on the network, which is why this runs on the IntentService worker
			// thread.
			String regId = GoogleCloudMessaging.getInstance(this).register(getString(R.string.SENDER_ID));
			// A null or empty id leaves any stored one in place. Failures are only logged and
			// never retried here.
			if (regId != null && !regId.equals(""))
				Settings.getInstance(this).setRegID(regId);
		} catch (IOException e) {
			Log.d(TAG, "Registration failed: " + e.getMessage());
		}
	}
}
