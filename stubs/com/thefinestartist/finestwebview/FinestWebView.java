package com.thefinestartist.finestwebview;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the FinestWebView library: the Builder collects the title, colours and font the
 * code sets, and show(url) opens the page in FinestWebViewActivity.
 */
public class FinestWebView {

	static final String EXTRA_URL = "finestwebview.url";
	static final String EXTRA_TITLE = "finestwebview.title";
	static final String EXTRA_TOOLBAR_COLOR = "finestwebview.toolbarColor";
	static final String EXTRA_STATUS_BAR_COLOR = "finestwebview.statusBarColor";
	static final String EXTRA_TITLE_COLOR = "finestwebview.titleColor";
	static final String EXTRA_ICON_COLOR = "finestwebview.iconColor";
	static final String EXTRA_UPDATE_TITLE = "finestwebview.updateTitleFromHtml";
	static final String EXTRA_SHOW_URL = "finestwebview.showUrl";
	static final String EXTRA_TITLE_FONT = "finestwebview.titleFont";

	public static class Builder {

		private final Context mContext;
		private final Intent mIntent;

		public Builder(Context context) {
			mContext = context;
			mIntent = new Intent(context, FinestWebViewActivity.class);
		}

		public Builder titleDefault(String title) {
			mIntent.putExtra(EXTRA_TITLE, title);
			return this;
		}

		public Builder toolbarColorRes(int colorRes) {
			mIntent.putExtra(EXTRA_TOOLBAR_COLOR, mContext.getResources().getColor(colorRes));
			return this;
		}

		public Builder statusBarColorRes(int colorRes) {
			mIntent.putExtra(EXTRA_STATUS_BAR_COLOR, mContext.getResources().getColor(colorRes));
			return this;
		}

		public Builder titleColorRes(int colorRes) {
			mIntent.putExtra(EXTRA_TITLE_COLOR, mContext.getResources().getColor(colorRes));
			return this;
		}

		public Builder iconDefaultColorRes(int colorRes) {
			mIntent.putExtra(EXTRA_ICON_COLOR, mContext.getResources().getColor(colorRes));
			return this;
		}

		/**
		 * The close icon is the only icon and it is never disabled.
		 */
		public Builder iconDisabledColorRes(int colorRes) {
			return this;
		}

		public Builder updateTitleFromHtml(boolean update) {
			mIntent.putExtra(EXTRA_UPDATE_TITLE, update);
			return this;
		}

		public Builder showUrl(boolean show) {
			mIntent.putExtra(EXTRA_SHOW_URL, show);
			return this;
		}

		/**
		 * There is no menu of icons to disable.
		 */
		public Builder disableIconMenu(boolean disable) {
			return this;
		}

		/**
		 * A font file in the app's assets, under fonts/.
		 */
		public Builder titleFont(String font) {
			mIntent.putExtra(EXTRA_TITLE_FONT, font);
			return this;
		}

		public void show(String url) {
			mIntent.putExtra(EXTRA_URL, url);
			if (!(mContext instanceof android.app.Activity))
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mIntent);
		}
	}
}
