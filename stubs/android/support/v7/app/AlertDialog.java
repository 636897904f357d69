// Stand-in for the Android support library's AlertDialog: the platform's android.app.AlertDialog
// and its Builder under the support library's name.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	/**
	 * create() gives the platform dialog, not this class as the real Builder does.
	 */
	public static class Builder extends android.app.AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
