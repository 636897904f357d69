package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google's App Invites: the invitation is a plain share intent (the message and the
 * deep link as text) that the user sends with an app of their choice. No invitation service
 * gives ids back, so getInvitationIds returns the ids the result carries, or none.
 */
public class AppInviteInvitation {

	private static final String EXTRA_INVITATION_IDS = "invitation_ids";

	public static String[] getInvitationIds(int resultCode, Intent result) {
		String[] ids = result != null ? result.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
		return ids != null ? ids : new String[0];
	}

	public static class IntentBuilder {

		private final CharSequence mTitle;
		private CharSequence mMessage;
		private Uri mDeepLink;

		public IntentBuilder(CharSequence title) {
			mTitle = title;
		}

		public IntentBuilder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public IntentBuilder setDeepLink(Uri deepLink) {
			mDeepLink = deepLink;
			return this;
		}

		/**
		 * The image is ignored here, while the real builder puts it in the invitation.
		 */
		public IntentBuilder setCustomImage(Uri image) {
			return this;
		}

		public IntentBuilder setCallToActionText(CharSequence text) {
			return this;
		}

		public Intent build() {
			StringBuilder text = new StringBuilder();
			if (mMessage != null)
				text.append(mMessage);
			if (mDeepLink != null)
				text.append(text.length() > 0 ? "\n" : "").append(mDeepLink);
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, mTitle != null ? mTitle.toString() : null);
			send.putExtra(Intent.EXTRA_TEXT, text.toString());
			return Intent.createChooser(send, mTitle);
		}
	}
}
