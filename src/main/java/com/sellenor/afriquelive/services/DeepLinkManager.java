package com.sellenor.afriquelive.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sellenor.afriquelive.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Looks whether the activity was opened from an app invitation, that is from the invitation deep
 * link BaseActivity sends with AppInviteInvitation, and can open that link in the app.
 */
public class DeepLinkManager {

	private static final String TAG = DeepLinkManager.class.getName();

	public interface DeepLinkListener {
		void onConnectionError(String errorMessage);
	}

	private Activity mActivity;
	private DeepLinkListener mListener;

	public DeepLinkManager(Activity activity, DeepLinkListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	/**
	 * Missing Play services go to the listener, and nothing else happens. Otherwise only intent
	 * data starting with the invitation deep link counts; with autoLaunchDeepLink, that link is
	 * opened in the app.
	 */
	public void checkForInvites(boolean autoLaunchDeepLink) {
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
		if (result != ConnectionResult.SUCCESS) {
			if (mListener != null)
				mListener.onConnectionError("Google Play services unavailable: " + result);
			return;
		}

		Intent intent = mActivity.getIntent();
		Uri deepLink = intent != null ? intent.getData() : null;
		// A prefix match, so links with extra path or query still count.
		if (deepLink == null || !deepLink.toString().startsWith(mActivity.getString(R.string.invitation_deep_link)))
			return;
		Log.d(TAG, "Opened from invitation: " + deepLink);

		if (autoLaunchDeepLink) {
			Intent view = new Intent(Intent.ACTION_VIEW, deepLink);
			// Restricting to this package keeps the link inside the app.
			view.setPackage(mActivity.getPackageName());
			// The link opens only where another activity of this app declares it.
			ComponentName target = view.resolveActivity(mActivity.getPackageManager());
			// Resolving back to the current activity would start it again with the same link.
			if (target != null && !target.equals(mActivity.getComponentName()))
				mActivity.startActivity(view);
		}
	}
}
