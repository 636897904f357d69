package com.sellenor.afriquelive.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.utils.Utils;

/**
 * The About box of the drawer: the title the caller sets, then the app name and its version.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		TextView text = new TextView(context);
		// 24 dp turned into pixels by the screen density; at density 2.0 the padding is 48 px on
		// every side.
		int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setGravity(Gravity.CENTER);
		text.setText(context.getString(R.string.app_name) + "\nVersion " + Utils.getReleaseVersion(context));
		setContentView(text);
		setCanceledOnTouchOutside(true);
	}
}
