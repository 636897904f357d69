// Stand-in for the Android support library's ActionBar: hands each setting to the platform's
// action bar that AppCompatActivity.setSupportActionBar set up from the Toolbar.
package android.support.v7.app;

public class ActionBar {

	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;

	final android.app.ActionBar mBar;
	private boolean mHomeAsUpSet;

	ActionBar(android.app.ActionBar bar) {
		mBar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		mHomeAsUpSet = true;
		mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** The home-as-up state used while none has been set explicitly. */
	public void setDefaultDisplayHomeAsUpEnabled(boolean enabled) {
		if (!mHomeAsUpSet)
			mBar.setDisplayHomeAsUpEnabled(enabled);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		mBar.setHomeButtonEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		mBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		mBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		mBar.setDisplayShowCustomEnabled(showCustom);
	}

	@SuppressWarnings("deprecation")
	public void setNavigationMode(int mode) {
		mBar.setNavigationMode(mode);
	}

	public void setHomeAsUpIndicator(int resId) {
		mBar.setHomeAsUpIndicator(resId);
	}
}
