package com.sellenor.afriquelive.interfaces;

/**
 * Callbacks of the user profile requests: the token answer and the profile update answer.
 */
public interface OnProfileUpdateListener {

	void onGetToken(boolean found);

	void onProfileUpdate(boolean found);
}
