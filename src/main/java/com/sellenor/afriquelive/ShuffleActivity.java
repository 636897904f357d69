/*
 * Hosts a drag-and-sort list fragment for arranging the user's playlist. Extras name either a
 * station list code or a news feed code and category, and these are copied onto a new DSLVFragment
 * together with fixed settings: sorting and dragging on, removal off, no headers or footers. The
 * fragment is placed in sh_container under a tag, and the action-bar title is restyled when the
 * title is set.
 */
package com.sellenor.afriquelive;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.sellenor.afriquelive.fragments.DSLVFragment;
import com.sellenor.afriquelive.uiutils.ViewUtilities;

public class ShuffleActivity extends FragmentActivity {

	private Fragment fragment;
	private String mTag = "shuffleTag";

	private int mNumHeaders = 0;
	private int mNumFooters = 0;

	private int mDragStartMode = 1;

	private boolean mRemoveEnabled = false;
	private int mRemoveMode = 1;

	private boolean mSortEnabled = true;

	private boolean mDragEnabled = true;
	
	private String mCategory = null;
	private String mCode = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			// a station list sends "code", a news category's menu "feed_code" and "feed_category"
			mCode = extras.getString("code", extras.getString("feed_code"));
			mCategory = extras.getString("feed_category");
		}
		
		setContentView(R.layout.shuffle_main);
		
		fragment = getNewDslvFragment();
		
		// replace removes any fragment already in sh_container, such as one restored by the
		// framework, so only the newly configured fragment remains.
		getSupportFragmentManager().beginTransaction().replace(R.id.sh_container, fragment, mTag).commit();
		
		setTitle(getString(R.string.title_myplaylist));
		
		ViewUtilities.updateStatusBarColor(this);
		
	}

	/**
	 * The settings are written to the fragment's public fields before the transaction is
	 * committed, so they are in place before the fragment is attached.
	 */
	private Fragment getNewDslvFragment() {
		
		DSLVFragment f = DSLVFragment.newInstance(this, mNumHeaders, mNumFooters);
		f.removeMode = mRemoveMode;
		f.removeEnabled = mRemoveEnabled;
		f.dragStartMode = mDragStartMode;
		f.sortEnabled = mSortEnabled;
		f.dragEnabled = mDragEnabled;
		f.mCategory = mCategory;
		f.mCode = mCode;
		
		return f;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		
		super.setTitle(title);
		
		// Looks up the platform's action-bar title view by resource name. When this window has no
		// such view, the id finds nothing and only the plain title is set; otherwise the view gets
		// the color, a 17 sp size and the asset font.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title","id", "android");
		
		TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
		if (actionBarTitleView != null) {
			actionBarTitleView.setTextColor(Color.parseColor("#99ac18"));
			actionBarTitleView.setTextSize(17f);
			Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Regular.ttf");
		    if (actionBarTitleView != null)
		    	actionBarTitleView.setTypeface(tf);
			
		}
		
	}
}
