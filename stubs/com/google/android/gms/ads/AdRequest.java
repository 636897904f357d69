package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdRequest: a request with nothing to target; the test
 * devices the code names are accepted and not used.
 */
public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		/**
		 * The id is ignored here, while the real builder makes that device get test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
