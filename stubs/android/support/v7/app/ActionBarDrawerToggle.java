// Stand-in for the Android support library's ActionBarDrawerToggle: a DrawerLayout listener that keeps
// the activity's action bar home button in step with the drawer (indicator and its open/close
// description) and opens or closes the drawer when that button is chosen.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity mActivity;
	private final DrawerLayout mDrawerLayout;
	private final int mOpenDrawerContentDescRes;
	private final int mCloseDrawerContentDescRes;
	private boolean mDrawerIndicatorEnabled = true;
	private int mHomeAsUpIndicator;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		mActivity = activity;
		mDrawerLayout = drawerLayout;
		mOpenDrawerContentDescRes = openDrawerContentDescRes;
		mCloseDrawerContentDescRes = closeDrawerContentDescRes;
	}

	/** Brings the home button in step with the drawer: its indicator and what a tap will do. */
	public void syncState() {
		android.app.ActionBar bar = mActivity.getActionBar();
		if (bar == null)
			return;
		// No drawer icon is set while the indicator is on, unlike the real toggle.
		if (!mDrawerIndicatorEnabled && mHomeAsUpIndicator != 0)
			bar.setHomeAsUpIndicator(mHomeAsUpIndicator);
		bar.setHomeActionContentDescription(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)
				? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}

	/** Toggles the drawer when the home button is chosen while the drawer indicator is on. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home && mDrawerIndicatorEnabled) {
			if (mDrawerLayout.isDrawerOpen(Gravity.START))
				mDrawerLayout.closeDrawer(Gravity.START);
			else
				mDrawerLayout.openDrawer(Gravity.START);
			return true;
		}
		return false;
	}

	public void setDrawerIndicatorEnabled(boolean enable) {
		mDrawerIndicatorEnabled = enable;
		syncState();
	}

	public void setHomeAsUpIndicator(int resId) {
		mHomeAsUpIndicator = resId;
		syncState();
	}

	/**
	 * The real toggle animates its indicator here; this one does nothing.
	 */
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		syncState();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		syncState();
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
}
