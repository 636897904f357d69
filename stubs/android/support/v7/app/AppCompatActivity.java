// Stand-in for the Android support library's AppCompatActivity: the r7 FragmentActivity whose
// support action bar is a Toolbar, made the activity's action bar through the platform's
// Activity.setActionBar (so the theme must have no window action bar, as with the real one).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

	private ActionBar mSupportActionBar;

	public void setSupportActionBar(Toolbar toolbar) {
		// Needs API 21, unlike the real AppCompatActivity.
		setActionBar(toolbar);
		mSupportActionBar = null;
	}

	/** The action bar the toolbar stands for, or null when none was set. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		if (bar == null)
			return null;
		if (mSupportActionBar == null || mSupportActionBar.mBar != bar)
			mSupportActionBar = new ActionBar(bar);
		return mSupportActionBar;
	}
}
