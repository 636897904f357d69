package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. The services the app uses are the
 * stand-ins in this tree, so they are always available.
 */
public class GoogleApiAvailability {

	private static GoogleApiAvailability sInstance;

	private GoogleApiAvailability() {
	}

	public static synchronized GoogleApiAvailability getInstance() {
		if (sInstance == null)
			sInstance = new GoogleApiAvailability();
		return sInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int errorCode) {
		// This is always false, unlike the real check, which is true for codes the user can fix.
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
