package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

/**
 * Stand-in for the material-dialogs library's MaterialDialog: the Builder makes a plain
 * android.app.AlertDialog with a title, a custom view (in a ScrollView when asked) and a
 * positive button that closes it.
 */
public class MaterialDialog extends AlertDialog {

	protected MaterialDialog(Context context) {
		super(context);
	}

	public static class Builder {

		private final Context mContext;
		private CharSequence mTitle;
		private View mCustomView;
		private boolean mWrapInScrollView;
		private CharSequence mPositiveText;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder title(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder customView(View view, boolean wrapInScrollView) {
			mCustomView = view;
			mWrapInScrollView = wrapInScrollView;
			return this;
		}

		public Builder positiveText(int textRes) {
			mPositiveText = mContext.getText(textRes);
			return this;
		}

		public MaterialDialog build() {
			MaterialDialog dialog = new MaterialDialog(mContext);
			if (mTitle != null)
				dialog.setTitle(mTitle);
			if (mCustomView != null) {
				if (mWrapInScrollView) {
					ScrollView scrollView = new ScrollView(mContext);
					scrollView.addView(mCustomView);
					dialog.setView(scrollView);
				} else {
					dialog.setView(mCustomView);
				}
			}
			if (mPositiveText != null)
				dialog.setButton(BUTTON_POSITIVE, mPositiveText, (OnClickListener) null);
			return dialog;
		}
	}
}
