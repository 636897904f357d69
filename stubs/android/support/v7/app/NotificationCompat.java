// Stand-in for the Android support library's v7 NotificationCompat: its Builder and BigPictureStyle
// build a notification through the platform's Notification.Builder.
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder mBuilder;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setContentInfo(CharSequence info) {
			mBuilder.setContentInfo(info);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setProgress(int max, int progress, boolean indeterminate) {
			mBuilder.setProgress(max, progress, indeterminate);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			mBuilder.setOngoing(ongoing);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setGroup(String groupKey) {
			mBuilder.setGroup(groupKey);
			return this;
		}

		/**
		 * Calls the platform method, which exists only from Android 8.0 on, whereas the support
		 * library keeps the id and leaves it unused on older versions.
		 */
		public Builder setChannelId(String channelId) {
			mBuilder.setChannelId(channelId);
			return this;
		}

		/**
		 * A null style throws here, unlike the support library, which accepts null.
		 */
		public Builder setStyle(Style style) {
			mBuilder.setStyle(style.mStyle);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setVibrate(long[] pattern) {
			mBuilder.setVibrate(pattern);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setLights(int argb, int onMs, int offMs) {
			mBuilder.setLights(argb, onMs, offMs);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}

	public abstract static class Style {

		final Notification.Style mStyle;

		Style(Notification.Style style) {
			mStyle = style;
		}
	}

	public static class BigPictureStyle extends Style {

		public BigPictureStyle() {
			super(new Notification.BigPictureStyle());
		}

		public BigPictureStyle bigPicture(Bitmap picture) {
			((Notification.BigPictureStyle) mStyle).bigPicture(picture);
			return this;
		}

		public BigPictureStyle setBigContentTitle(CharSequence title) {
			((Notification.BigPictureStyle) mStyle).setBigContentTitle(title);
			return this;
		}

		public BigPictureStyle setSummaryText(CharSequence text) {
			((Notification.BigPictureStyle) mStyle).setSummaryText(text);
			return this;
		}
	}
}
