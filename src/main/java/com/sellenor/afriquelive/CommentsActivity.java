/*
 * Shows the comment thread for one topic of one country and, when opened from a share intent
 * carrying an image or video, lets the user pick a topic to post the shared media to. onCreate
 * resolves the country code and bundle, then getTopics either reuses the static topic list, pulls
 * topics through the feed manager, or goes straight to loadFragments, which adds a header fragment
 * and a one-page ViewPager holding a new CommentsFragment. The current topic ("room") is not kept
 * in a field: it is read from and written to Settings per country code, so getRoom, page titles,
 * loadTopic and the tag picker all share it. Cross-thread notices go through msgHandler, where
 * notifyRoom posts message 1000. A second handler requests an interstitial ad about four seconds
 * after creation.
 */
package com.sellenor.afriquelive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.BaseFragment;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.fragments.TopicFragment;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommentsActivity extends BaseActivity {
	
	private static final String TAG = CommentsActivity.class.getName();
	TopicAdapter mAdapter;
	/**
	 * Maps a tab position to a label holding an ImageSpan icon; setUpTabStrip dims every entry
	 * except the selected one.
	 */
	Map<Integer, SpannableStringBuilder> mTabsIcon = new HashMap<Integer, SpannableStringBuilder>();
	UserComment mUComment = null;
	/**
	 * Static, so it outlives the activity and is shared by every instance; it is filled in
	 * onPullTopics.
	 */
	static List<Map<String, ?>> mTopicList = null;
	/** The country code mTopicList was pulled for; the list is reused only for that country. */
	static String mTopicListCode = null;
	
	RelativeLayout mLoadingBox;
	
	View mSepLineTop;
	
	FloatingActionButton mAddMessageButton;
	
	boolean mMyProfile = false;
	
	String mAction = null;
	String mType = null;
    String mSendMimeType = null;
	Intent mSendIntent = null;
	
	Toolbar toolbar;
	
	Bundle mActivityBundle = null;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null when no such screen is
	 * alive.
	 */
	public static CommentsActivity instance = null;
	
	/**
	 * Handles only message 1501, which onCreate posts about four seconds after creation; it
	 * requests an interstitial without forcing it.
	 */
	Handler msgAdsHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1501:
				loadAdsInt( false );
				break;
			}
		}
	};
	
	class TopicAdapter extends FragmentPagerAdapter{
		private List<BaseFragment> mFragments;
		
		public TopicAdapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			mFragments = fragments;
		}
		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}
		
		/**
		 * Every page gets the same title, the last topic stored for the current country, whatever
		 * the position.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String title = Settings.getInstance(mContext).getLastTopic(mCode);
			return title;
		}
		
		@Override
		public int getCount() {
			return mFragments.size();
		}
	}
	List<BaseFragment> mFragments;
	ViewPager mViewPager;
	
	OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
		@Override
		public void onGetProfile(Map<?, ?> data) {
			hideLoadingBox();
			if( data!= null && !data.isEmpty() ) {
			
			}
		}
		
		@Override
		public void onGetPublicProfile(Map<?, ?> data) {
			hideLoadingBox();
			if( data!= null && !data.isEmpty() ) {
			}
		}
	};	//mRemoteOperationListener
	
	Handler msgHandler = new Handler(){
		public void handleMessage(Message msg) 
		{
			// Routing uses the MSG_ID key in the data bundle, else msg.what.
			int msg_id = msg.getData().getInt("MSG_ID", msg.what);
			switch( msg_id ) {
			case 1000:
				Bundle b = msg.getData().getBundle( "PAYLOAD" );
				if( b != null ) {
					String room = b.getString( "ROOM" );
					// Message 1000 comes from notifyRoom. The room is checked again here because
					// the stored topic may have changed between posting and handling, and only a
					// match reloads the thread.
					if( room != null && room.equals( CommentsActivity.this.getRoom() ) ) {
						reloadTopic( room );
					}
				}
				break;
			}
		}
	};	//msgHandler
	
	@Override
	protected Handler getMsgHandler() {
		return msgHandler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.page_afriquelive_comments);
        
        init();
        
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
        instance = this;
        
        // The default country is the last one selected; a "code" entry in the saved state or the
        // launch extras overrides it below.
        mCode = Settings.getInstance(this).getLastSelectedCode();
        
        // On recreation the saved state becomes the bundle and the intent is not read, so
        // mSendIntent, mAction and mType stay null and share handling is not repeated.
        if(savedInstanceState != null){
        	mActivityBundle = savedInstanceState;
        	if( mActivityBundle != null ) {
            	if( mActivityBundle.containsKey("code") ) {
            		mCode = mActivityBundle.getString( "code" );        		
            	}
            }
        }else{
        	mSendIntent = getIntent();
            
            if( mSendIntent != null ) {
                mAction = getIntent().getAction();
                mType = getIntent().getType();
            }
            
            Bundle extras = getIntent().getExtras();
            if( extras != null ) {
                mActivityBundle = extras;
                if( mActivityBundle != null ) {
                     if( mActivityBundle.containsKey("code") ) {
                         mCode = mActivityBundle.getString( "code" );            
                     }
                }
            }
        }
        
        String country_name = Settings.getInstance(this).getCountryName(mCode);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.title);
        // Wraps the country name in strong tags and inserts it into the localized format string;
        // Html.fromHtml turns the result into styled text.
        mTitle.setText( Html.fromHtml( String.format(getString(R.string.msg_start_commenting_country), "<strong>" + country_name + "</strong>" )) );
        
        // Makes sure the bundle handed to fragments carries the current topic and code, keeping
        // any values already present.
        if( mActivityBundle != null ) {
        	if( !mActivityBundle.containsKey( "topic" ) ) {
        	   mActivityBundle.putString( "topic", getRoom() );
        	}
            
            if( !mActivityBundle.containsKey( "code" ) ) {
               mActivityBundle.putString( "code", mCode );
            }
        }
        
        // Starts the upload service only when none is running.
        if( UploadService.getUploadService() == null ) {
			startUploadService();
		}
        
        getTopics( mActivityBundle );

        // sendEmptyMessageAtTime expects a time on the uptimeMillis clock, so this fires about
        // 4000 ms from now; at uptime 10000 it is delivered at 14000.
        msgAdsHandler.sendEmptyMessageAtTime( 1501 , SystemClock.uptimeMillis()+ 4000 );        
	}
	
	/**
	 * Marks the share as an image, then shows the topic picker if topics are known, else just
	 * loads the fragments. The picker's click listener passes mSendMimeType to the message dialog.
	 */
	void handleSendImage() {
        mSendMimeType = "image";
		
		if( mTopicList != null && !mTopicList.isEmpty() ) {
			showAllTopicsDialog( mTopicList );
		}else{
			loadFragments( mActivityBundle );
		}
    }	//handleSendImage

    void handleSendVideo() {
        mSendMimeType = "video";

        if( mTopicList != null && !mTopicList.isEmpty() ) {
            showAllTopicsDialog( mTopicList );
        }else{
            loadFragments( mActivityBundle );
        }
	}	//handleSendVideo
	
	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void setTitle(CharSequence title) {
	}
	
	/**
	 * Must run after setContentView because it looks up views. The post button opens a message
	 * dialog for the current topic of the current country.
	 */
	protected void init() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mLoadingBox = (RelativeLayout) findViewById( R.id.loading_box );
	    mAddMessageButton = (FloatingActionButton) findViewById(R.id.post_message);
        mAddMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String topic = Settings.getInstance(mContext).getLastTopic(mCode);
            	openMessageDialog(topic, null);
            }
        });
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        instance = null;
    }
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    private InterstitialAd interstitialAd;

    /**
     * Two gates: the showAdsInterstitial resource must be true, and then either the settings allow
     * a news interstitial or force is set; force also calls the settings reset. The ad is shown as
     * soon as it loads. Any exception while building or loading the request is swallowed, and no
     * ad appears.
     */
    public void loadAdsInt( boolean force ) {
    	boolean shouldShow = getResources().getBoolean(R.bool.showAdsInterstitial);
		if( shouldShow ) {
			shouldShow = mSettings.shouldShowNewsInterstitialAds();
			if( shouldShow || force ) {
				if( force ) {
					mSettings.resetShowNewsInterstitialAds();
				}
				String ID = getString(R.string.interstitialAd_id);
				interstitialAd = new InterstitialAd( this );
				interstitialAd.setAdUnitId( ID );
				
				interstitialAd.setAdListener(new AdListener() {
					
					@Override
					public void onAdLoaded() {
						Log.d(TAG, "onAdLoaded");
							// Check if interstitialAd has been loaded successfully
			            if (interstitialAd.isLoaded()) {
			                interstitialAd.show();
			            } else {
				                Log.d(TAG, "Interstitial ad was not ready to be shown.");
			            }
					}
					
					@Override
				 	public void onAdFailedToLoad(int errorCode) {
				 	    // Code to be executed when an ad request fails.
				 	}
				 	
				});
    		    
				try {
					AdRequest adRequest_int = new AdRequest.Builder()
						.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
						.addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
					    .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                        .addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
						.build();			
					interstitialAd.loadAd( adRequest_int );
				}catch(Exception ex){}
			}
		}
    }   //loadAdsInt

	public static CommentsActivity getInstance() {
		return instance;
	}
	
	public String getRoom() {
		return Settings.getInstance(mContext).getLastTopic( mCode );
	}
	
	public Handler getMessageHandler() {
		return msgHandler;
	}
	
	/**
	 * Callable from any thread because it only posts to msgHandler, which runs on the thread that
	 * created the activity. Rooms other than the current one are dropped before posting.
	 */
	public void notifyRoom(String room, Bundle b) {
		if( room != null && room.equals( getRoom() ) ) {
			Handler msgHandler = getMessageHandler();
			Message msg = msgHandler.obtainMessage();
			Bundle local_b = new Bundle();
			local_b.putInt( "MSG_ID", 1000 );
			local_b.putBundle("PAYLOAD", b );
			msg.setData( local_b );
			msgHandler.sendMessage(msg);
		}
	}	//notifyRoom
	
	/**
	 * Stores the topic first so getRoom and the page titles see it, then asks the comments
	 * fragment to switch with message 702. The adapter is refreshed only on the main thread.
	 * Nothing is sent while no comments fragment exists.
	 */
	public void loadTopic( String topic ) {
		Bundle b = new Bundle();
		b.putString( "code", mCode );
		b.putString( "topic", topic );
		
		Settings.getInstance(this).setLastTopic( mCode, topic );
		
		if( mCommentsFragment != null ) {
			mCommentsFragment.sendMessage( 702, b );
			if( Looper.myLooper() == Looper.getMainLooper() ) {
	        	mAdapter.notifyDataSetChanged();
	        }
		}
	}
	
	/**
	 * Same as loadTopic except that it sends 703 and leaves the stored topic unchanged.
	 */
	public void reloadTopic( String topic ) {
		Bundle b = new Bundle();
		b.putString( "code", mCode );
		b.putString( "topic", topic );
		
		if( mCommentsFragment != null ) {
			mCommentsFragment.sendMessage( 703, b );
			if( Looper.myLooper() == Looper.getMainLooper() ) {
	        	mAdapter.notifyDataSetChanged();
	        }
		}
	}
	
	/**
	 * Paired with hideLoadingBox, which every remote callback here calls when its reply arrives.
	 */
	protected void showLoadingBox() {
		if( mSepLineTop != null ) {
			mSepLineTop.setBackgroundColor( Color.parseColor( "#ff99ac18" ) );
		}
		if( mLoadingBox != null ) {
			mLoadingBox.setVisibility( View.VISIBLE );
		}
	}
	
	protected void hideLoadingBox() {
		if( mLoadingBox != null ) {
			mLoadingBox.setVisibility( View.GONE );
		}
		if( mSepLineTop != null ) {
			mSepLineTop.setBackgroundColor( Color.parseColor( "#161616" ) );
		}
	}
	
	private void getTopics( final Bundle b ) {
		
		// Fast path: a cached list for this same country plus a complete share intent, with both
		// action and type set.
		if( mTopicList != null && !mTopicList.isEmpty() && mCode != null && mCode.equals( mTopicListCode ) && mSendIntent != null && mAction != null && mType != null ) {
		     // For ACTION_SEND with a video or image type, the handler shows the topic picker
		     // because the list is non-empty, and the fragments are loaded as well. Other actions
		     // load nothing here.
		     if(Intent.ACTION_SEND.equals(mAction) && mType != null) {
		    	 if( mType.startsWith("video/") ) {
		    		 handleSendVideo();
		    	 }else if( mType.startsWith("image/")) {
		    		 handleSendImage();
		    	 }
		    	 loadFragments( b );
		     }
		}else{
			String lastTopic = getRoom();
			
			// && binds tighter than ||, so topics are pulled when a share intent is complete or
			// when no topic is stored yet. For example, a plain launch with a stored topic "Sport"
			// skips the pull and loads the fragments directly.
			if( mSendIntent != null && mAction != null && mType != null || ( lastTopic == null || lastTopic.equals("") ) ) {
				OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl(){
					@Override
					public void onPullTopics(Map<?, ?> data) {
						hideLoadingBox();
						if( data != null && !data.isEmpty() ) {
							if( data.containsKey( "TOPICS" ) ) {
								// Records the list together with the code it was pulled for, so
								// the fast-path cache applies only to this country.
								mTopicList = (List<Map<String, ?>>) data.get( "TOPICS" );
								mTopicListCode = mCode;
										
								if( mSendIntent != null && mAction != null && mType != null ) {
									// Share case: fragments load with the incoming bundle, then
									// the media handler shows the picker if the pulled list is
									// non-empty.
									loadFragments( b );
									if(Intent.ACTION_SEND.equals(mAction) && mType != null) {
										if( mType.startsWith("video/") ) {
											handleSendVideo();
										}else if( mType.startsWith("image/")) {
											handleSendImage();
										}
									}
								}else{
									// Otherwise the first topic with a non-empty name becomes the
									// stored topic and is loaded; if no topic has a name, no
									// fragments load.
									for( Map<String, ?> topic: mTopicList ) {
										String topic_name = (String) topic.get( "name" );
										if( topic_name != null && !topic_name.equals("") ) {
											Settings.getInstance(mContext).setLastTopic( mCode, topic_name );
											b.putString( "topic", topic_name );
											loadFragments( b );
											break;
										}
									}
								}	//mSendIntent != null  && mAction != null && mType != null 
							}
						}	//if data
					}
				};
				
				showLoadingBox();
				String email = Settings.getInstance(this).getUserEmail();
				mFeedMan.pullTopics(mCode, email , mRemoteOperationListener);
			}else{
				loadFragments( b );
			}
		}
	}

	/**
	 * Each call builds a fresh CommentsFragment and adapter, so the pager always holds exactly one
	 * page.
	 */
	protected void loadFragments( Bundle b ) {

	    FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        try{       
            // Commit after state is saved throws IllegalStateException; it is swallowed, so the
            // header may be absent while the pager is still set up. A header restored with the
            // state is kept.
            if( fm.findFragmentById( R.id.comments_header ) == null ) {
                ft.add( R.id.comments_header , TopicFragment.newInstance( R.string.start_commenting , R.drawable.notification_msg , b ) );
            }
            ft.commit();
	    }catch( IllegalStateException ex ){}
		
		mFragments = new ArrayList<BaseFragment>();
		
		mCommentsFragment = CommentsFragment.newInstance( R.string.start_commenting , R.drawable.notification_msg , b );
		mFragments.add( mCommentsFragment );
		
        mAdapter = new TopicAdapter( getSupportFragmentManager() , mFragments );
        mViewPager = (ViewPager) findViewById( R.id.viewpager );
        mViewPager.setAdapter( mAdapter );
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
			@Override
            public void onPageSelected(int position) {
				setUpTabStrip( position );
				
				String fragTitle = getString ( mFragments.get(position).getTitle() );
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
		
		// Applies the icon alpha for page 0, the page shown first.
		setUpTabStrip( 0 );
	}	//loadFragments


    int mIntSelPos = 0;
	
	/**
	 * Gives the selected tab icon full alpha 255 and every other icon 64, and records the
	 * selection in mIntSelPos. Each label must carry an ImageSpan over its first character, or
	 * spans[0] fails.
	 */
	public void setUpTabStrip( int pos ) {
		ImageSpan[] spans;
		Drawable drawable;
		SpannableStringBuilder sb;
		
		for( Integer i : mTabsIcon.keySet() ) {
			sb = mTabsIcon.get( i );
			spans = sb.getSpans(0, 1, ImageSpan.class);
			drawable = spans[0].getDrawable();
			if( i == pos ) {
                mIntSelPos = i;
				drawable.setAlpha( 255 );
			}else{
				drawable.setAlpha( 64 );
			}
		}
	}	//setUpTabStrip
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is inflated only for one's own profile; true is returned either way.
    	if( mMyProfile ) {
    		getMenuInflater().inflate(R.menu.menu_my_profile, menu);
    	}
		return true;
    }

	/**
	 * Handles edit-profile and the home (up) button, then still passes the item to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
        int itemId = item.getItemId();
        switch (item.getItemId()) {
        case R.id.action_myprofile_edit:
        	editProfile();
        	break;
        case android.R.id.home:
        	onBackPressed();
        	break;
		}
        return super.onOptionsItemSelected(item);
    }

    private Dialog mTopicsDialog;
	
	/**
	 * Builds a tag cloud of topic names inside a cancelable dialog. Its content is at least 80% of
	 * the visible window width, so a 1080 px frame gives 864 px.
	 */
	private void showAllTopicsDialog( List<Map<String, ?>> topics ) {
		mTopicsDialog = new Dialog( this );
		View rootView;
		Rect dialogDisplayRectangle = new Rect();
		
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		rootView = inflater.inflate(R.layout.dialog_select_topic, null );
		
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle);
		rootView.setMinimumWidth((int)(dialogDisplayRectangle.width() * 0.80f));
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme);
		builder.setView(rootView);

		// One tag per topic in list order; a topic without a "name" gives a null entry.
		final String[] tags = new String[topics.size()];
		TagGroup tagGroup = (TagGroup) rootView.findViewById( R.id.tags );
		
		int i = 0;
		
		for( Map<String, ?> topic: topics ) {
			String topic_name = (String) topic.get( "name" );
			tags[i++] = topic_name;
		}

		tagGroup.setTags( tags );
		tagGroup.setOnTagClickListener(mTagClickListener);
		
		mTopicsDialog = builder.create();
		mTopicsDialog.setCancelable(true);
		mTopicsDialog.show();
	}
	
	/**
	 * Reads mSendIntent, so it relies on the picker having been opened from the share flow. It
	 * stores the chosen topic, resolves the shared stream URI to a file path, and opens the
	 * message dialog with the share's media kind. It then records the topic in the bundle, reloads
	 * the thread and closes the picker.
	 */
	private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
		@Override
		public void onTagClick(String tag) {
			Settings.getInstance(mContext).setLastTopic( mCode, tag );
		
	        Uri imageUri = (Uri) mSendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			String path = Utils.getRealPathFromURI(mContext, imageUri );
			
			showMessageDialog( tag, path , mSendMimeType );
			
			if( mActivityBundle != null ) {
	  		   mActivityBundle.putString( "topic", tag );
	  	    }
			
			reloadTopic( tag );
			
			if( mTopicsDialog != null ) {
				mTopicsDialog.dismiss();
			}
		}
	};	//mTagClickListener
	
	/**
	 * Forwards a base-class message to msgHandler with what set to m_id; if b holds a MSG_ID
	 * entry, that value wins during routing.
	 */
	@Override
	protected void handleMessage(int m_id , Bundle b) {
		Message msg = msgHandler.obtainMessage();
		msg.what = m_id;
		msg.setData( b );
		msgHandler.sendMessage(msg);
	}
	
}
