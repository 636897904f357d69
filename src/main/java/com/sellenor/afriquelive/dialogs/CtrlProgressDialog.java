package com.sellenor.afriquelive.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.sellenor.afriquelive.R;

/**
 * The spinning "please wait" dialog of the country screen. The user cannot cancel it; the screen
 * that shows it dismisses it.
 */
public class CtrlProgressDialog extends ProgressDialog {

	public CtrlProgressDialog(Context context) {
		super(context);
		setIndeterminate(true);
		// Back and outside taps do nothing, so the dialog stays up until the screen that showed it
		// dismisses it.
		setCancelable(false);
		setMessage(context.getString(R.string.msg_wait));
	}
}
