/*
 * Shows a user profile: a header fragment in the container, either the user's own editable profile
 * or someone else's profile, chosen by the myProfile flag, and a pager with playlist and upload
 * tabs. The input comes from the saved state if there is one, otherwise from the intent extras.
 * When that bundle carries a UserComment, the same bundle becomes the arguments of every fragment.
 * getPageTitle builds tab icon spans into mTabsIcon, and setUpTabStrip dims or brightens them as
 * pages change. A delayed handler message loads the interstitial and banner ads, and the banner
 * then follows the activity lifecycle.
 */
package com.sellenor.afriquelive;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellenor.afriquelive.fragments.BaseFragment;
import com.sellenor.afriquelive.fragments.MyPlaylistFragment;
import com.sellenor.afriquelive.fragments.MyProfilFragment;
import com.sellenor.afriquelive.fragments.ProfilFragment;
import com.sellenor.afriquelive.fragments.UploadsFragment;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends BaseActivity {
	
	Toolbar toolbar;
	
	private ViewPager mViewPager;
	List<BaseFragment> mFragments;
	
	/**
	 * Maps a tab position to a one-character span that holds that tab's icon. It is filled only
	 * when the pager asks getPageTitle, so it can still be empty when setUpTabStrip(0) first runs.
	 */
	Map<Integer,SpannableStringBuilder>  mTabsIcon = new HashMap<Integer, SpannableStringBuilder>();

	AdView adView;
	
	UserComment mUComment = null;
	boolean mMyProfile = false;
	private InterstitialAd interstitialAd;
	AdRequest adRequest = null;
	
	RelativeLayout mLoadingBox;
	
	ImageView mHeaderBgIV;
	View mSepLineTop;
	MyProfilFragment mMyProfilFragment;
	
	/**
	 * Both callbacks hide the loading box first; null or empty data leads to nothing more.
	 */
	OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        @Override
        public void onGetProfile(Map<?, ?> data) {
        	hideLoadingBox();
        	if (data == null)
        		return;
        	
            if (!data.isEmpty()) {
            }
        }
        
        @Override
        public void onGetPublicProfile(Map<?, ?> data) {
        	hideLoadingBox();
        	if (data == null)
        		return;
        	
            if (!data.isEmpty()) {
            }
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_profile);
        
		init();
		
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		Bundle b = null;
		
        // b stays null unless the source bundle has "UserComment"; then that whole bundle is
        // passed as fragment arguments.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("UserComment")) {
        		
        		mUComment = (UserComment) savedInstanceState.getSerializable("UserComment");
        		
        		mCode = savedInstanceState.getString("code");
        		
        		b = savedInstanceState;
        		
        	}
        	if (savedInstanceState.containsKey("myProfile")) {
        		
        		mMyProfile = savedInstanceState.getBoolean("myProfile");
        		
        	}
        	
        } else {
			Bundle extras = getIntent().getExtras();
			
			if(extras !=null)
			{
				if (extras.containsKey("UserComment")) {
	        		
	        		mUComment = (UserComment) extras.getSerializable("UserComment");
	        		
	        		mCode = extras.getString("code");
	        	
	        		b = extras;
	        		
	        	}
				
	        	if (extras.containsKey("myProfile")) {
	        		
	        		mMyProfile = extras.getBoolean("myProfile");
	        		
	        	}
			}
		}
		
		loadFragments(b);
		
		// Load the ads a few seconds after start
		msgAdsHandler.sendEmptyMessageAtTime(1501, SystemClock.uptimeMillis() + 4000);		
    }
	
	@Override
	public void onResume() { 
	    // adView is null until loadAds runs, so these checks cover the first seconds after start.
	    if (adView != null) adView.resume();
		super.onResume();
	}
	
	@Override 
	protected void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null) adView.destroy();	
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the myProfile flag is saved here; onCreate reads it back under the same key.
		outState.putBoolean("myProfile", mMyProfile);
	}
	
	@Override
	protected void init() {

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		
		mLoadingBox = (RelativeLayout) findViewById(R.id.home_loading_box);

		mHeaderBgIV = (ImageView) findViewById(R.id.header_bg_imageview);
		
	}
	
	@Override
    public boolean isMyProfile() {
    	return mMyProfile;
    }
	
    public ImageView getHeaderBgImageView() {
    	return mHeaderBgIV;
    }
    
	/**
	 * The enable_ads resource flag either hides the banner or loads it with the request from
	 * getAdRequest.
	 */
	private void loadAds() {

		adView = (AdView) this.findViewById(R.id.adView);
		if (!this.getResources().getBoolean(R.bool.enable_ads)) {
			
			adView.setVisibility(View.GONE);
			
		} else {
			adRequest = getAdRequest();
			adView.loadAd(adRequest);
			
		}

	}
	
	/**
	 * With ads enabled, the interstitial is requested only when Settings reports it is due or when
	 * force is true. A forced request also calls resetShowNewsInterstitialAds. The ad shows itself
	 * from onAdLoaded, and an exception while building or loading the request is swallowed.
	 */
	public void loadAdsInt(boolean force){
	
		if (this.getResources().getBoolean(R.bool.enable_ads)) {
			
			if (!mSettings.shouldShowNewsInterstitialAds() && !force) {
			
				return;
				
			}
			
			if (force) {
				mSettings.resetShowNewsInterstitialAds();
			}
			
			String ID = this.getString(R.string.ad_news_interstitial_unit_id);
			
			interstitialAd = new InterstitialAd(this);
		  	
			// Set the adUnitId (defined in values/strings.xml)
			interstitialAd.setAdUnitId(ID);
				
			AdListener lad = new AdListener() { 			
      
      	      /* The ad was received and will be displayed. */
      	     @Override public void onAdLoaded(){
      	    	 
      	    	 // The ad is shown as soon as its load completes, not at a later navigation point.
      	    	 if(interstitialAd.isLoaded()) interstitialAd.show();
      	     }
      	     
      	     @Override
      	     public void onAdFailedToLoad(int errorCode) {
      	     }
      	     
			};
			
			interstitialAd.setAdListener(lad);

			//Create ad request
			
			try{
				
				AdRequest adRequest_int = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
				.addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
				.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
				.addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
				.build();
			
				//Begin loading your interstitial
				interstitialAd.loadAd(adRequest_int);
			
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * The reload is posted to the UI thread, but FragmentsController is notified directly on the
	 * calling thread.
	 */
	@Override
	public void onProfileUpdate(boolean found) {
		// Called on the profile update's background thread; the reload touches the views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMyProfilFragment != null)
					mMyProfilFragment.reload();
			}
		});
		
		if (FragmentsController.getInstance() != null) 
			FragmentsController.getInstance().onProfileUpdate(found);
		
	}
	
	@Override
	protected void  showLoadingBox() {
		
		if (mSepLineTop != null)
			mSepLineTop.setBackgroundColor(Color.parseColor("#ff99ac18"));
		
		if (mLoadingBox != null) 
			mLoadingBox.setVisibility(View.VISIBLE);
		
	}
	
	
	@Override
	protected void  hideLoadingBox() {
		
		if (mLoadingBox != null)
			mLoadingBox.setVisibility(View.GONE);
		
		if (mSepLineTop != null)
			mSepLineTop.setBackgroundColor(Color.parseColor("#161616"));
		
	}
	
	/**
	 * When the container already holds a restored fragment, nothing is added and the commit is
	 * empty; a restored own-profile header is still kept in mMyProfilFragment so onProfileUpdate
	 * can reload it.
	 */
	protected void loadFragments(Bundle b) {
		
		FragmentManager fm = getSupportFragmentManager();
		
		FragmentTransaction ft = fm.beginTransaction();
	
		// A restored state brings its header back, with its own arguments; none is added then.
		Fragment restored = fm.findFragmentById(R.id.container);
		if (restored != null) {
			if (restored instanceof MyProfilFragment)
				mMyProfilFragment = (MyProfilFragment) restored;
		} else if (mMyProfile) {
			mMyProfilFragment = MyProfilFragment.newInstance(R.string.title_profile, R.drawable.ic_home_white_24dp, b);
			ft.add(R.id.container, mMyProfilFragment);
		} else {
			ft.add(R.id.container, ProfilFragment.newInstance(R.string.title_user_profile, R.drawable.ic_home_white_24dp, b));
		}
		// Complete the changes added above
		ft.commit();
	
		// The playlist tab is added first and uploads second, and this order fixes the pager
		// positions and the mTabsIcon keys, 0 and 1.
		mFragments = new ArrayList<BaseFragment>();
		
		BaseFragment mPlaylists = MyPlaylistFragment.newInstance(R.string.title_playlists, R.drawable.ic_user_playlist, b);
		UploadsFragment mUploadsFragment = UploadsFragment.newInstance(R.string.title_uploads, R.drawable.ic_file_upload, b);
		
		mFragments.add(mPlaylists);
		mFragments.add(mUploadsFragment);
		
		ProfilAdapter adapter = new ProfilAdapter(getSupportFragmentManager(), mFragments);
			
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(adapter);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Each page change re-highlights the tab icons; page_title is computed but not
				// used.
				setUpTabStrip(position);
				
				String page_title = getString(mFragments.get(position).getTitle());
			}

		});
		
		// Highlights the first tab at start, but it affects only icons that getPageTitle has
		// already built.
		setUpTabStrip(0);
		
	}
	
	/**
	 * The last selected tab, read by getPageTitle so that icons built later get the right alpha.
	 */
	int mIntSelPos=0;
	/**
	 * Sets each stored icon to alpha 255 if it is the selected tab and 64 otherwise. Example: pos
	 * 1 makes tab 1 opaque and tab 0 about 25 percent. spans[0] exists because getPageTitle puts
	 * exactly one ImageSpan over character 0.
	 */
	public void setUpTabStrip(int pos)
	{
		Drawable drawable;
		for (Integer i : mTabsIcon.keySet()) {
			
			SpannableStringBuilder sb = mTabsIcon.get(i);
			
			ImageSpan[] spans = sb.getSpans(0, 1, ImageSpan.class);
			drawable = spans[0].getDrawable();
			 
			// i is unboxed here, so this compares numbers, not Integer references.
			if (i == pos) {
				mIntSelPos = i;
				drawable.setAlpha(255);
			} else {
				drawable.setAlpha(64);
			}
			
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The edit menu exists only on the user's own profile; returning true still shows an empty
		// menu for other profiles.
		if (mMyProfile) getMenuInflater().inflate(R.menu.menu_my_profile, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}
			case R.id.action_myprofile_edit:
			{
				editProfile();
				break;
			}
		}

		// Handled items also fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The message id goes into msg.what, which msgHandler reads when b has no "MSG_ID".
	 */
	@Override
	protected void handleMessage(int m_id, Bundle b) {
		
		Message msg = msgHandler.obtainMessage();
		msg.what = m_id;
		// If b contains "MSG_ID", that value overrides m_id when msgHandler reads the message.
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}
	
	@Override
	protected Handler getMsgHandler() {
		return msgHandler;
	}
	
	/**
	 * A Handler built without a Looper binds to the constructing thread, here the main thread, so
	 * loadAds can touch views. Only message 1501 is handled: it makes an unforced interstitial
	 * attempt, then loads the banner.
	 */
	Handler msgAdsHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
				
			switch (msg.what) {
				case 1501:
				{
					
					loadAdsInt(false);
					loadAds();
					break;
				}

			}

		}
	};
	
	Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			// "MSG_ID" in the data takes priority; msg.what is used only when that key is absent.
			int msg_id = msg.getData().getInt("MSG_ID", msg.what);
			Bundle b = null;
			switch (msg_id) {
				case 1000:
				{
					b = msg.getData().getBundle("PAYLOAD");
					break;
				}
			}
		}
	};
	
	/**
	 * Serves pager pages straight from the fragment list by position. getPageTitle also builds and
	 * stores each tab's icon span as a side effect.
	 */
	class ProfilAdapter extends FragmentPagerAdapter {
		
		private List<BaseFragment> mFragments;

		public ProfilAdapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			this.mFragments = fragments;
			
		}
	
		public Fragment getItem(int position) {
			
			BaseFragment f = mFragments.get(position);
			return f;
			
		}
	
		public CharSequence getPageTitle(int position) {
			
			String title = getString(mFragments.get(position).getTitle());
			
			// Tab icon span, kept for setUpTabStrip
			SpannableStringBuilder sb = new SpannableStringBuilder(" ");
			
			int res_icon =  mFragments.get(position).getTitleIcon();
			
			Drawable drawable = ResourcesCompat.getDrawable(getResources(), res_icon, null);
			// An ImageSpan needs drawable bounds to lay out; the intrinsic size draws the icon at
			// its natural size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			
			drawable.setAlpha(255);
		
			if (position != mIntSelPos) {
				drawable.setAlpha(64); // 25% alpha
			}
			
			ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
			sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			mTabsIcon.put(position, sb);
		
			return title;
		}

		public int getCount() {
			return mFragments.size();
		}
	
	}
			
}
