package com.sellenor.afriquelive;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.VertChannelsFragment;
import com.sellenor.afriquelive.uiutils.ViewUtilities;

/**
 * Lists the articles already read of a country (extra feed_code, or Config.LOCAL_CODE for the last
 * selected one), grouped by category. It hosts
 * VertChannelsFragment in its history mode, which the fragment takes when its category is the
 * history label; the callers' feed_category does not narrow the list, since the read articles
 * are looked up by country only.
 */
public class HistoryActivity extends FragmentActivity {

	/**
	 * A fixed tag, so the lookup below finds the fragment of a previous instance.
	 */
	private String mTag = "historyTag";

	private String mCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras mCode stays null and the fragment is given a null feed_code.
			mCode = extras.getString("feed_code");
		}
		// The callers name the country they run in as Config.LOCAL_CODE: the last selected one.
		if (Config.LOCAL_CODE.equals(mCode)) {
			mCode = Settings.getInstance(this).getLastSelectedCode();
		}

		setContentView(R.layout.activity_history);
		setTitle(getString(R.string.history));
		ViewUtilities.updateStatusBarColor(this);

		// A recreated activity finds its retained fragment again under the tag.
		if (getSupportFragmentManager().findFragmentByTag(mTag) == null) {
			Bundle args = new Bundle();
			args.putString("feed_code", mCode);
			// The history label is what puts the fragment in history mode; any other value would
			// not.
			args.putString("feed_category", getString(R.string.history));
			VertChannelsFragment fragment = new VertChannelsFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.history_container, fragment, mTag).commit();
		}
	}
}
