/*
 * Shows one country's radio stations, or the saved favourites, in a paged list, and lets the user
 * play, favourite, shuffle or submit stations and set a weekly wake-up alarm. Each station is a
 * HashMap with keys such as "name", "url", "br" and "image". Rows come from MyStationDao and from
 * a per-country cache held by FeedUpdateService, and mRadios holds the list the adapter shows, so
 * a list position indexes straight into it. Lifecycle calls, menu items and EventBus events post
 * integer ids to msgHandler, whose switch picks the load, reload, update, shuffle or chat action.
 * The country code, the current station and the pending alarm station live in static fields, which
 * outlive any one fragment object.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.GoogleAnalyticsApp;
import com.sellenor.afriquelive.MyChannelsDao;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import yuku.iconcontextmenu.IconContextMenu;

public class RadioFragment extends Fragment {

	/**
	 * Static so that stationSubmiter can keep it between onPreExecute and onPostExecute; it holds
	 * the last progress dialog shown by any instance.
	 */
	public static ProgressDialog progressDialog = null;
	/**
	 * Copied from FragmentsController.mPlayer in initPlayer; it is read only there, to seed the
	 * current station title and URL.
	 */
	private static PlaybackService player;

	/**
	 * Static, so each new RadioFragment overwrites the country that every other reader of this
	 * field sees; it is set from the arguments or the saved state in onCreate.
	 */
	public static String currentCountryCode =null;
	public static String currentStation=null;
	public static String stationDescription=null;

	public String currentStationLogo=null;
    private static String currentStationUrl=null;

	public static String currentBitrate=null;
	/**
	 * Station chosen for an alarm. It is filled from the launch arguments in onCreate, or from the
	 * dialog in showAlarmDialog, and is read when the alarm is saved or cancelled.
	 */
	private static String alarmStationName, alarmStationUrl, alarmStationBr;
    ProgressBar loadingRadio;

    /**
     * Page size for the station list; radioListOffset starts one page in and is replaced by the
     * real list size once the DAO list is loaded.
     */
    int itemsPerPage = 90;
    /**
     * Row offset passed to stationDao.getByCountry when the scroll listener fetches the next page.
     * Each fetch adds the number of rows returned, for example 90 + 90 = 180.
     */
    int radioListOffset = itemsPerPage;

	private View mainView = null;
	private ListView mediaList;


	private BaseAdapter mAdpter;

	Dialog alarmDialog;
	private Dialog submitRadioDialog;

	/**
	 * True only between onCreate and the first onCreateView, when the launch carried a non-empty
	 * alarm station that must start at once.
	 */
	private boolean isAlarmed = false;
	private boolean isFavorite=false;
	/**
	 * Set when the launch came from a chat message; loadRadios plays mChatMedia once and then
	 * clears it.
	 */
	private boolean isChatMessage=false;

	Context mContext;

	FeedViewUtils viewUtils;
	
	public FeedManager fm;
	private FeedManager feedMan;

	/**
	 * Static handle to the most recently created fragment; onCreate overwrites it.
	 */
	public static RadioFragment instance=null;

	private static final String LOG_TAG =  RadioFragment.class.getName();

    /**
     * Row under the long-press, set in onCreateContextMenu and read by cxtMenuListener when an
     * item is chosen.
     */
    HashMap<String, String> SelectedMedia=null;
	IconContextMenu cm=null;
	IconContextMenu cm_rem=null;

    /**
     * First visible row, saved in onPause and restored in onResume so the list keeps its place
     * across a pause.
     */
    int mListIndex=0;
    int mListTop=0;
	MyStationDao  stationDao;
	MyChannelsDao channelDao;
	/**
	 * Replaced wholesale by DAO and cache lists in several places, so the synchronized wrapper
	 * only covers the initial empty list.
	 */
	List<HashMap<String, String>> mRadios = Collections.synchronizedList(new LinkedList<HashMap<String, String>>());

	private Settings mSettings;

	/**
	 * Holds the string "true" when the launch came from a chat message; it is compared as a
	 * string, not parsed.
	 */
	private String mOnChatMessage ;

	private  HashMap<String, String>  mChatMedia;


	/**
	 * Reads the launch data from the saved state when there is one, otherwise from the arguments.
	 * The arguments must be present (newInstance sets them), since extras is used without a null
	 * check.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Retained, so on a configuration change the same object is kept and this method is not
		// run again; the fields read here persist.
		setRetainInstance(true);
		setHasOptionsMenu(true);


		instance = this;

        // Cleared first so that a previous fragment's alarm station, held in these statics, cannot
        // start playback for this launch.
        alarmStationUrl = null;
        alarmStationName = null;
        // onSaveInstanceState stores only "code", so on a restore the other keys are normally
        // absent and their branches are skipped.
        if (icicle != null) {
		    if (icicle.getString("code")!=null){
		    	currentCountryCode = icicle.getString("code");
		    }

            if (icicle.getString("station_name")!=null){
				alarmStationName = icicle.getString("station_name");
            }


            if (icicle.getString("station_url")!=null){
				alarmStationUrl= icicle.getString("station_url");
            }

			if (icicle.getString("station_br")!=null){
				alarmStationBr= icicle.getString("station_br");
			}

			if (icicle.containsKey("is_favorite")){
				isFavorite=icicle.getBoolean("is_favorite");
			}


			if (icicle.containsKey("chat_message")){
				mOnChatMessage=icicle.getString("chat_message");
			}

			if (icicle.containsKey("chat_media")){
				 mChatMedia= (HashMap<String, String>) icicle.getParcelable("chat_media");
			}


		}

		else{
			Bundle extras = getArguments();
			if (extras.getString("code")!=null){
				currentCountryCode = extras.getString("code");
			}

			if(extras.getString("station_name")!=null){
				alarmStationName = extras.getString("station_name");
			}

			if(extras.getString("station_url")!=null){
				alarmStationUrl = extras.getString("station_url");
			}

			if(extras.getString("station_br")!=null){
				alarmStationBr = extras.getString("station_br");
			}

			if (extras.containsKey("is_favorite")){
				isFavorite=extras.getBoolean("is_favorite");
			}


			if (extras.containsKey("chat_message")){
				mOnChatMessage=extras.getString("chat_message");
			}

			if (extras.containsKey("chat_media")){
				 mChatMedia = (HashMap<String, String>)extras.getSerializable("chat_media");
			}

		}

        //Opened from a chat message
		if (mOnChatMessage!=null && mOnChatMessage.equals("true")){
			currentStationUrl=alarmStationUrl;
			currentStation=alarmStationName;
			currentBitrate=alarmStationBr;
			isChatMessage=true;
		}


		//Opened from an alarm, the alarm station will be played
		if (!isChatMessage && (alarmStationUrl!=null  && alarmStationName!=null)){
			// Both name and URL must be non-empty. For example, an alarm launch with name "X" and
			// URL "" leaves isAlarmed false and plays nothing.
			if (!alarmStationUrl.equals("") && !alarmStationName.equals(""))
           {
			isAlarmed = true;
			currentStationUrl=alarmStationUrl;
			currentStation=alarmStationName;
			currentBitrate=alarmStationBr;

           }  
        }

       	Log.d(LOG_TAG, "onCreate("+currentCountryCode+") : "+ this);

		mSettings = Settings.getInstance(getActivity());
		// This FeedManager builds the list adapter in loadRadios and shows chat notifications;
		// onCreateView creates a second one, feedMan, for submissions.
		fm = new FeedManager(getActivity());

	}



	
	/**
	 * Packs the five values under the keys onCreate reads. A null station name or URL is stored as
	 * null and is skipped there, so a plain country list passes nulls for the station fields.
	 */
	public static RadioFragment newInstance(String code, String station_name,String station_url,String station_br, boolean isFavorite) {
	    RadioFragment f = new RadioFragment();

	    Bundle args = new Bundle();
	    args.putString("code", code);
	    args.putString("station_name", station_name);
	    args.putString("station_url",station_url);
	    args.putString("station_br",station_br);
  	    args.putBoolean("is_favorite",isFavorite);

	    f.setArguments(args);
	   
	    return f;
	  }  

	
	@Override
	  public void onSaveInstanceState(Bundle outState) {
	    outState.putString("code", currentCountryCode);

	    super.onSaveInstanceState(outState);
	  }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		 // Builds the list view and its helpers, prepares the player state and alarm dialog,
		 // starts any alarm station, and sends a tracker screen view. The list itself is filled
		 // later, by the message onResume sends.
		 mainView = inflater.inflate(R.layout.media_col_fragment, container, false);

		mediaList = (ListView) mainView.findViewById(R.id.medialist);
        mediaList.setEmptyView(mainView.findViewById(R.id.emptyList));
        // The scroll listener pages in more stations when the last row comes into view; see
        // mRadionOnScrollListener.
        mediaList.setOnScrollListener(mRadionOnScrollListener);

        mainView.findViewById(R.id.search_loader);

        loadingRadio = (ProgressBar) mainView.findViewById(R.id.loading);

		mContext = getActivity();
		feedMan = new FeedManager(mContext);
	    viewUtils = new FeedViewUtils(mContext);

        stationDao = new MyStationDao(mContext);
		channelDao = new MyChannelsDao(mContext);

        Log.w(LOG_TAG, "Create...");


		// initPlayer must run before anything that uses alarmDialog, since that is where the
		// dialog is built.
		initPlayer(mainView);

		// Row taps play the tapped station; the listener reads mRadios by position.
		InitListener();

        mExecutor = Executors.newCachedThreadPool();

	    //Playing started from alarm
		if (isAlarmed) {
			// Rebuilds a minimal station map from the launch arguments, with no "image" or
			// "description", so playRadio leaves the logo and description null.
			HashMap<String, String> aRadio = new HashMap<String, String>();
			aRadio.put("name", alarmStationName);
			aRadio.put("url", alarmStationUrl);
			aRadio.put("br", alarmStationBr);
            playRadio(aRadio);
            // Cleared so a later view rebuild of this retained fragment does not start the alarm
            // station again.
            isAlarmed = false;
		}

		// Re-arms the chat flag on every view build, while loadRadios clears it after one play, so
		// each new view plays the chat station once.
		if (mOnChatMessage!=null && mOnChatMessage.equals("true") ){
			isChatMessage=true;
		}

        // msgHandler has no case for 307, so this message does nothing; the station list is
        // loaded by the 306 that onResume sends.
        sendPrivateInit(307,null);

		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) mContext.getApplicationContext()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Radio/" + currentCountryCode);
		// The country code is used both as the screen-name suffix and as the page value.
		t.setPage(currentCountryCode);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

	    return mainView;
	}

	 
	/**
	 * Chooses the data source: favourites come straight from the DAO, while a country list goes
	 * through the cache and update path in doNewUpate with no forced refresh.
	 */
	private void loadStationList(){
		if (isFavorite){
			loadAsFavorite();
		}
		else{

			doNewUpate(false);
		}
	}

	/**
	 * Called when there is nothing to show; it hides the web-search spinner and picks the empty
	 * text by mode. The getActivity check skips the work once the fragment is detached.
	 */
	private void showEmptyList(){

		if (getActivity() !=null){
			ProgressBar bar = (ProgressBar) mainView.findViewById(R.id.websearch_loader);
			bar.setVisibility(View.GONE);

			TextView emptyTextView = (TextView) mainView.findViewById(R.id.empty_text);

			if (emptyTextView!=null){
				if (isFavorite){
					// Favourites mode and country mode have different empty-list wording.
					emptyTextView.setText(getActivity().getString(R.string.no_favorites));
				}
				else{
					emptyTextView.setText(getActivity().getString(R.string.emty_list));
				}
			}

			// Re-attaches the empty view so the ListView shows it while the adapter has no rows;
			// any failure is ignored.
			try {
				mediaList.setEmptyView(mainView.findViewById(R.id.emptyList));
			} catch (Exception e) {
			}
		}

	}
		
	
	/**
	 * Copies the current title and URL from the shared player, if one exists, and builds the alarm
	 * dialog that showAlarmDialog fills in and shows later.
	 */
	private void initPlayer(View main_view){
		player = FragmentsController.mPlayer;

        if (player !=null){
		  currentStation=player.getCurrentTitle();
		  currentStationUrl=player.getPlayedUrl();
        }

		// Built once per view; showAlarmDialog reuses this same dialog and rewires its buttons
		// each time.
		alarmDialog = new Dialog(getActivity(),R.style.AlarmTheme);

		
    	try {
        	alarmDialog.setContentView(R.layout.alarm_dialog);
		} catch (InflateException e) {
			// If the layout cannot be inflated the dialog keeps no content view, and its title and
			// cancel setup are skipped.
			return;

		}
		
	
		alarmDialog.setTitle(getString(R.string.app_name));
		alarmDialog.setCancelable(true);
		
	}


	/**
	 * Hands the list to FeedManager, which binds it to mediaList and returns the adapter, then
	 * rebuilds the two long-press menus. On a chat launch it also plays the shared station.
	 */
	private void loadRadios(List<HashMap<String, String>> aRadios){


           // fm is normally set in onCreate; it is rebuilt here if missing so that paths such as
           // reloadStations from a handler message still work.
           if (fm ==null){

                 fm = new FeedManager(getActivity());

           }

        mAdpter = fm.loadRadios(mediaList,aRadios,null);

	    if (mAdpter !=null){

            // The adapter is refreshed and the context menu registered only on the main thread,
            // because view calls from another thread would fail. A call from a worker thread still
            // binds the data but skips both steps.
            if (Looper.myLooper()==Looper.getMainLooper()){
                                          mAdpter.notifyDataSetChanged();
                                          registerForContextMenu(mediaList);
			                   }
		     }

        if (getActivity()!=null){
	     // Recreated on every load, so the listeners always point at the current fragment's
	     // cxtMenuListener. cm is used for ordinary rows, cm_rem for favourites.
	     cm = new IconContextMenu(getActivity(), R.menu.context_menu);
		 cm_rem = new IconContextMenu(getActivity(), R.menu.context_menu_remove);
         cm.setOnIconContextItemSelectedListener(cxtMenuListener);
		 cm_rem.setOnIconContextItemSelectedListener(cxtMenuListener);
        }


		// A chat launch starts the shared station on the first list load only, not on the reloads
		// of each resume.
		if (isChatMessage){
			if (mChatMedia!=null && !mChatMedia.isEmpty()){
				playRadio(mChatMedia);
			}
			isChatMessage=false;

		}

    }

    /**
     * Saves only the first visible position; onResume restores it with a top offset of zero, so a
     * partly scrolled row snaps to the top.
     */
    public void onPause(){
        mListIndex = mediaList.getFirstVisiblePosition();
		super.onPause();

	}


	@Override
	public void onResume(){
		super.onResume();
		// Asks msgHandler to (re)load the station list at the front of its queue. The
		// setSelectionFromTop that follows runs before that message is handled.
		sendPrivateInit(306,null);
		mediaList.setSelectionFromTop(mListIndex, 0);
	}

	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	
	@Override
	public void onLowMemory(){
		super.onLowMemory();

	}


    /**
     * Favourites always come fresh from the DAO, bypassing the station cache; an empty or null
     * result shows the empty view instead of binding an empty adapter.
     */
    private void loadAsFavorite() {

		mRadios = stationDao.getFavorites();
	    if (mRadios!=null && !mRadios.isEmpty()){
            loadRadios(mRadios);
		}
	else{
        showEmptyList();
	    }
	}

    /**
     * Appends a page of rows to the list held for the current country in the cache. If the cache
     * already has the country, mRadios is switched to that cached list first. Otherwise the
     * current mRadios is stored as the cached list, so both names refer to the same list after
     * this call.
     */
    private  synchronized void addRadios(List<HashMap<String, String>> aRadios){
		if (aRadios!=null && !aRadios.isEmpty()){
			  if (FeedUpdateService.getInstance().StationCache.containsKey(currentCountryCode)){

              mRadios = FeedUpdateService.getInstance().StationCache.get(currentCountryCode);

			}
		else{

              FeedUpdateService.getInstance().StationCache.put(currentCountryCode,mRadios);
		   }

            // Appending to the shared list object updates the cache and the adapter's data
            // together; refreshRadioList then redraws.
            mRadios.addAll(aRadios);
		    fm.refreshRadioList();
		  }
		
	}

    //Load the country station list, or queue a refresh when forced or when it is empty
    @SuppressLint("NewApi")
	private void doNewUpate(boolean forced){
        Log.d(LOG_TAG,"doNewUpate: Update station list");

		// Without a country code nothing happens at all.
		if (currentCountryCode!=null){

            FeedUpdateService.getInstance().StationCache.clear();

		if (FeedUpdateService.getInstance().StationCache.containsKey(currentCountryCode)){

			mRadios = FeedUpdateService.getInstance().StationCache.get(currentCountryCode);

		}
		if (mRadios ==null || mRadios.isEmpty()){

					// Falls back to the stations stored on the device for this country.
					mRadios = stationDao.getByCountry(currentCountryCode);
                    if (mRadios==null){
                        // An empty list stands in for a null DAO result, so the emptiness test
                        // below can run and send the request for an update.
                        mRadios =  new LinkedList<HashMap<String, String>>();

                    }
                    else{
                        // The next page starts after the rows already loaded; for example 120
                        // stored rows make the next fetch start at row 120.
                        radioListOffset =mRadios.size();
                        if (FeedUpdateService.getInstance()!=null){
                            FeedUpdateService.getInstance().StationCache.put(currentCountryCode,mRadios);
                        }

                    }
		         }
             if (forced || mRadios.isEmpty()){
                 mSettings = Settings.getInstance(getActivity());
                 // Resetting the timestamp makes the country look out of date, so the queued
                 // update is not skipped as recent.
                 mSettings.resetCountryMediaTimestamp(currentCountryCode);

                if (FeedUpdateService.getInstance()!=null){
                    FeedUpdateService.getInstance().queueStationCode(currentCountryCode);
                }
              }
              else{
             loadRadios(mRadios);
              }

		    }

		
	}

  
	/**
	 * Records the station as current (name, bitrate, description, logo, URL) and opens
	 * PlayerActivity with the whole map as the "media" extra. A null map does nothing.
	 */
	private void playRadio(HashMap<String, String> aRadio){

        if (aRadio != null) {

		currentStation = aRadio.get("name");
		currentBitrate = aRadio.get("br");
		stationDescription=aRadio.get("description");

           String logo = aRadio.get("image");
        if  (logo!=null){
            if (!logo.contains("http://") && !logo.contains("https://")){
           logo=  "http://media.example/img/radio_icon/"+logo;
         }
        }
        currentStationLogo = logo;

        currentStationUrl = aRadio.get("url");

        Intent i = new Intent(getActivity(), PlayerActivity.class);

        i.putExtra("media", aRadio);

            startActivity(i);
        }


    }

	
	
	/**
	 * Counts sort requests; only the first one sorts, and every later request just flips the
	 * order.
	 */
	private int SortOrder=0;
	/**
	 * First call: sorts by name, ignoring case, then reverses, giving Z to A. Each later call only
	 * reverses, so the second call gives A to Z, the third Z to A, and so on. The list is re-bound
	 * each time.
	 */
	public void sortMediaList(){
		if (mRadios!=null){


			if (SortOrder==0){
			    Collections.sort(mRadios, new Comparator<HashMap<String, String>>() {

			    public int compare(HashMap<String, String> lhs,
			    HashMap<String, String> rhs) {

			    String nameleft = lhs.get("name");
			    String nameRight = rhs.get("name");
			    // Every row must have a non-null "name", since the left name is dereferenced.
			    return nameleft.compareToIgnoreCase(nameRight);
              }
		    });

		}
	       //Reverse sortOrder
		   Collections.reverse(mRadios);

		   loadRadios(mRadios);
		   SortOrder++;
		}
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared so earlier entries are not kept; favourites mode ends with an empty
		// menu because the timeline items apply only to country lists.
		menu.clear();
		if (!isFavorite){
		inflater.inflate(R.menu.timeline, menu);
        }
	
	}
	
	
	 /**
	  * Handles both the toolbar menu and the channel popup, since subMenuItemListener forwards
	  * popup clicks here. Returning true marks the item handled.
	  */
	 @Override  
        public boolean onOptionsItemSelected(final MenuItem item) {  
          super.onOptionsItemSelected(item);

           switch (item.getItemId()) {
           case R.id.share:
               //share app
               viewUtils.shareApp(getActivity());

              return true;

           case R.id.editAlarm:
            //alarm
              editAlarm();
              return true;
          
           case R.id.couchSubmit:
        	   //submit radio
        	   submit_radio();
        	   return true;
        	   
           case R.id.couchSort:
        	   //sort
        	   sortMediaList();
        	   
        	   return true;
        	   
           case R.id.couchChannel:
        	    //Show the channel submenu
        	    submenu(getActivity().findViewById( R.id.couchChannel));

           	  return false;
           	
           	case R.id.refreshTimeline:
                   // Forces a refresh, which resets the country timestamp and queues a download
                   // even when stations are already cached.
                   doNewUpate(true);
                   return true;
           	    
           	case R.id.couchShuffle:
            //Play a random station
           	    sendPrivateInit(604, null);
           	    return true;

		   case R.id.invite:
               try {
                   ((BaseActivity)getActivity()).sendInvitationActivity();
               } catch (Exception e) {
               }
			   return false;
            case R.id.terms:
                try {
                    ((BaseActivity)getActivity()).openTerms();
                } catch (Exception e) {
                }
                return false;

			case R.id.privacy:
                try {
                    ((BaseActivity)getActivity()).openPrivacy();
                } catch (Exception e) {
                }
                return false;
           }   
         
               return false;
         } 
	
    /**
     * Records the long-pressed row and shows the menu with a remove option for favourites mode or
     * for rows whose "favorite" value is "true", else the menu with an add option. The position
     * indexes mRadios, so the list must match the adapter's order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {

    	if (view.getId() == mediaList.getId()) {
    	        super.onCreateContextMenu(menu, view, menuInfo);
    	        AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) menuInfo;

                SelectedMedia = mRadios.get(info2.position);

                if (isFavorite){
	            cm_rem.show();   
	            return;
	            }
                String fav=SelectedMedia.get("favorite");
               
                if (fav!=null && fav.equals("true")){
            	    cm_rem.show();
            	    return;
            	}

	            cm.show();
	   }
    }

    
    /**
     * Opens the alarm dialog in edit mode for the alarm saved in settings. If any of country, URL
     * or name is null, nothing happens. If the name is empty, only a notice is shown.
     */
    private void editAlarm() {
     
	if (mSettings!=null){
		if (mSettings.getAlarmStationCountry()!=null && mSettings.getAlarmStationUrl()!=null
			&& mSettings.getAlarmStationName()!=null ){
		    if (!mSettings.getAlarmStationName().equals("") ){
			HashMap<String, String> alarmMedia = new HashMap<String, String>();
			alarmMedia.put("name", mSettings.getAlarmStationName());
			alarmMedia.put("url", mSettings.getAlarmStationUrl());
			alarmMedia.put("country", mSettings.getAlarmStationCountry());
			showAlarmDialog(alarmMedia,true);

		 	}
		    else{
			Utils.showInfo(getActivity(), "No Alarm available");
						
			   }

		}
		
	  }
	}
	
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
		
	    // Every popup item is routed through onOptionsItemSelected, and the popup always reports
	    // it as handled.
	    public boolean onMenuItemClick(MenuItem target) {
            onOptionsItemSelected(target);

	      return true;
	    }
	  };
	  

	/**
	 * Acts on SelectedMedia, the row recorded by the last long-press. Favourite changes are
	 * written by name and then reloaded from the DAO so the flag shows at once.
	 */
	IconContextMenu.IconContextItemSelectedListener cxtMenuListener= new IconContextMenu.IconContextItemSelectedListener(){

		public void onIconContextItemSelected(MenuItem item, Object info) {
		    switch (item.getItemId()) {
	        case R.id.rem_to_favorite:
                String name = SelectedMedia.get("name");
                if (name !=null){
                    // false clears the favourite mark for every stored station with this name; the
                    // return value is only logged.
                    long ret = stationDao.markAsFavorite(name,false);
                    Log.d(LOG_TAG, "REM_TO_FAVORITE: ret:" + ret);

                    reloadRadio();
                }
                break;

	        case R.id.add_to_favorite:
                name = SelectedMedia.get("name");
                if (name !=null){
                    long ret =stationDao.markAsFavorite(name,true);
                    Log.d(LOG_TAG, "ADD_TO_FAVORITE: ret:" + ret);

                    reloadRadio();
                }

	            break;

	        case R.id.play:

                playRadio(SelectedMedia);


	            break;

	        case R.id.alarmThis:

	        	showAlarmDialog(SelectedMedia,false);
	        	break;

	        }
		    
		}		
};

  
  /**
   * Fills the shared alarm dialog from settings and the chosen station, wires Save and Cancel, and
   * shows it. In edit mode the station comes from settings; otherwise it comes from aStation, and
   * a station with no name or URL returns before the dialog is shown.
   */
  private void showAlarmDialog(HashMap<String, String> aStation,boolean edit){

      // Cleared so that Save never uses a station left from an earlier dialog or launch; they are
      // set again below.
      alarmStationUrl=null;
      alarmStationName=null;
      alarmStationBr=null;
	
	// Weekday bit mask: Monday 0x40, Tuesday 0x20, Wednesday 0x10, Thursday 0x08, Friday 0x04,
	// Saturday 0x02, Sunday 0x01. For example 0x44 (68) means Monday and Friday.
	int alarmDays = mSettings.getAlarmDays();
	 
    int alarmHour = mSettings.getAlarmHour();
	    
    int alarmMin = mSettings.getAlarmMin();
		    
    TextView alarmTitle = (TextView) alarmDialog.findViewById(R.id.alarmTitle);

    if (alarmTitle !=null){
    	if (edit){
    		alarmTitle.setText(R.string.btn_edit_alarm);
    	}
    	else
         alarmTitle.setText(R.string.btn_set_alarm);
    } 
		    
    CheckBox cbEnable = (CheckBox) alarmDialog.findViewById(R.id.enableAlarm);
    // Boxes are only ever checked here, never unchecked.
    if (mSettings.isAlarmEnabled()){
    	cbEnable.setChecked(true);   	
	}
    
    CheckBox cbWifiOnly = (CheckBox) alarmDialog.findViewById(R.id.wifiOnly);
    if (mSettings.isAlarmWifiOnly()){
    	cbWifiOnly.setChecked(true);
        
	}


		    
    CheckBox cbMo = (CheckBox) alarmDialog.findViewById(R.id.mo); 
    if ((alarmDays & 0x40) == 0x40){  
         cbMo.setChecked(true); 
			
	}
		    
    CheckBox cbTu= (CheckBox) alarmDialog.findViewById(R.id.tu); 
    if ((alarmDays & 0x20) == 0x20){  
        cbTu.setChecked(true); 
			
	}
    
    
    CheckBox cbWe= (CheckBox) alarmDialog.findViewById(R.id.we); 
    if ((alarmDays & 0x10) == 0x10){ 
        cbWe.setChecked(true); 
			
	}
    
    CheckBox cbTh= (CheckBox) alarmDialog.findViewById(R.id.th); 
    if ((alarmDays & 0x08) == 0x08){
        cbTh.setChecked(true); 
			
	}
    
    CheckBox cbFr= (CheckBox) alarmDialog.findViewById(R.id.fr); 
    if ((alarmDays & 0x04) == 0x04){  
        cbFr.setChecked(true); 
			
	}
    
    CheckBox cbSa= (CheckBox) alarmDialog.findViewById(R.id.sa); 
    if ((alarmDays & 0x02) == 0x02){  
        cbSa.setChecked(true); 
			
	}
    
    CheckBox cbSu= (CheckBox) alarmDialog.findViewById(R.id.su); 
    if ((alarmDays & 0x01) == 0x01){  
        cbSu.setChecked(true); 
			
	}

    TimePicker tp = ( TimePicker ) alarmDialog.findViewById( R.id.timePicker );
    // 24-hour view, so the hour read back on Save is 0 to 23 with no AM/PM step.
    tp.setIs24HourView(true);
    tp.setCurrentHour(alarmHour);
    tp.setCurrentMinute(alarmMin);

    
    TextView  stationNameTitle = (TextView)alarmDialog.findViewById(R.id.alarmStationName);
    if (stationNameTitle !=null){
    	if (aStation !=null){
    	String  stationName = aStation.get("name");
    	stationNameTitle.setText(stationName);
        }
        else{
	       stationNameTitle.setText(mSettings.getAlarmStationName());
        }
    	// In edit mode the settings override whatever aStation held, so the dialog always shows
    	// and keeps the saved alarm station.
    	if (edit){
    	stationNameTitle.setText(mSettings.getAlarmStationName());
    	alarmStationUrl = mSettings.getAlarmStationUrl();
	    alarmStationName = mSettings.getAlarmStationName();
	    alarmStationBr = mSettings.getAlarmStationBr();
	    }
        else{

		String  stationName = aStation.get("name");
		String  stationUrl = aStation.get("url");
			if (stationName==null || stationUrl==null){
				return;
			}
			stationNameTitle.setText(stationName);
			alarmStationUrl =  stationUrl;
		    alarmStationName = stationName;
	     }
    }

    Button buttonCancel = (Button)  alarmDialog.findViewById(R.id.btnCancel);
    Button buttonSave = (Button)  alarmDialog.findViewById(R.id.btnSave);
    
    buttonCancel.setOnClickListener(new View.OnClickListener(){
    	public void onClick(View arg0) {
    	    alarmDialog.dismiss();	
    	} 	
    });  
    // On Save, an enabled alarm with a non-empty name and URL cancels all earlier weekday alarms,
    // writes the station, time and flags to settings, and schedules one repeating alarm per
    // checked day. Unchecked days get their bit cleared.
    buttonSave.setOnClickListener(new View.OnClickListener(){
    	public void onClick(View arg0) {
    		
    		   alarmDialog.dismiss();
    	    	
    	       // Starts from the saved mask so that, when the alarm is disabled or the station is
    	       // missing, the mask is written back unchanged.
    	       int alarmDays = mSettings.getAlarmDays();
    		    
    	       CheckBox cbEnable = (CheckBox) alarmDialog.findViewById(R.id.enableAlarm);
               
    	       boolean alarmEnable = cbEnable.isChecked();
    	       
    	       
    	       CheckBox cbWifiOnly = (CheckBox) alarmDialog.findViewById(R.id.wifiOnly);
    	       
    	       boolean wifiOnly = cbWifiOnly.isChecked();
    	       
    	       // The dialog is dismissed but not destroyed, so its views can still be read here.
    	       CheckBox cbMo               = (CheckBox) alarmDialog.findViewById(R.id.mo); 
    	       CheckBox cbTu               = (CheckBox) alarmDialog.findViewById(R.id.tu); 
    	       CheckBox cbWe               = (CheckBox) alarmDialog.findViewById(R.id.we); 
    	       CheckBox cbTh               = (CheckBox) alarmDialog.findViewById(R.id.th); 
    	       CheckBox cbFr               = (CheckBox) alarmDialog.findViewById(R.id.fr); 
    	       CheckBox cbSa               = (CheckBox) alarmDialog.findViewById(R.id.sa); 
    	       CheckBox cbSu               = (CheckBox) alarmDialog.findViewById(R.id.su); 
    	       
    	       TimePicker tp = ( TimePicker ) alarmDialog.findViewById( R.id.timePicker );
               
    	       int hour = tp.getCurrentHour();
    	       int min = tp.getCurrentMinute();
    	       
         // Missing station data means no alarms are set and no alarm settings change, apart from
         // the mask written at the end.
         if (alarmStationName!=null && alarmStationUrl!=null && alarmEnable){
         if (!alarmStationName.equals("") && !alarmStationUrl.equals("")){
    	       
                //Remove any previous pending
                deleteAllPendingAlarm();
    	       //Save prefs
            mSettings.saveAlarmStationName(alarmStationName);
			mSettings.saveAlarmStationUrl(alarmStationUrl);
    	    mSettings.saveAlarmStationBr(alarmStationBr);
    	    mSettings.saveAlarmStationCountry(currentCountryCode);
            mSettings.saveAlarmStationLogoUrl(currentStationLogo);
            mSettings.saveAlarmWifiOnly(wifiOnly);
    	    mSettings.saveAlarmHour(hour);
    	    mSettings.saveAlarmMin(min);
    	    mSettings.saveAlarmEnabled(true);


    	    // For example, at Wednesday 09:00 an alarm for Monday 07:30 is first set to this
    	    // week's Monday 07:30. That time is already past, so it moves to the following Monday.
    	    if (cbMo.isChecked()){

    	    	 Calendar calendar = Calendar.getInstance();
    	    	    calendar.set(Calendar.HOUR_OF_DAY, hour);
    	    	    calendar.set(Calendar.MINUTE, min);
    	    	    calendar.set(Calendar.SECOND, 0);
    	    	    calendar.set(Calendar.MILLISECOND, 0);
    	    	    
    	    	    // Each day gets a fire time on that weekday in the current week, at the chosen
    	    	    // hour and minute with seconds cleared; a time already past moves to the next week.
    	    	    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    	    	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
    	    	  
                    Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                    
                    intent.putExtra("stationName", alarmStationName);
                    intent.putExtra("stationUrl", alarmStationUrl);
                    intent.putExtra("stationCountry", currentCountryCode);                    
                    intent.putExtra("stationBr", alarmStationBr);
                    intent.putExtra("stationLogo", currentStationLogo);
                    intent.putExtra("alarmDay", Calendar.MONDAY);
                    // The request code is the weekday constant, so each weekday has its own
                    // PendingIntent and saving a day again replaces only that day's alarm.
                    PendingIntent peIntent = PendingIntent.getBroadcast(getActivity(), Calendar.MONDAY, intent, 0);

                    AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);

					// The alarm repeats every week after the first fire.
					am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY * 7, peIntent);

                    // The bit is set only after the alarm is registered, so the saved mask matches
                    // the days that were scheduled.
                    alarmDays |=0x40;
    	    } 
    	    else{
    	       	alarmDays &=~ 0x40;
    	    }
    	    
    	    if (cbTu.isChecked()){

  	    	 Calendar calendar = Calendar.getInstance();
	    	    calendar.set(Calendar.HOUR_OF_DAY,  hour);
	    	    calendar.set(Calendar.MINUTE, min);
	    	    calendar.set(Calendar.SECOND, 0);
	    	    calendar.set(Calendar.MILLISECOND, 0);
	    	    
	    	    calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
	    	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
	    	  
                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.putExtra("stationName", alarmStationName);
                intent.putExtra("stationUrl", alarmStationUrl);
                intent.putExtra("stationCountry", currentCountryCode);
                intent.putExtra("stationBr", alarmStationBr);
                intent.putExtra("stationLogo", currentStationLogo);
                intent.putExtra("alarmDay", Calendar.TUESDAY);
                // Request code Tuesday keeps this alarm apart from the other six days;
                // deleteAllPendingAlarm rebuilds the same code to cancel it.
                PendingIntent peIntent = PendingIntent.getBroadcast(getActivity(), Calendar.TUESDAY, intent, 0);

           	 AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            
           	 am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY * 7, peIntent);
            
         	alarmDays |=0x20;
           	 
    	 } 
    	    else{
    	       	alarmDays &=~ 0x20;
    	    
    	    }
    	    
    	    if (cbWe.isChecked()){

  	    	 Calendar calendar = Calendar.getInstance();
	    	    calendar.set(Calendar.HOUR_OF_DAY, hour);
	    	    calendar.set(Calendar.MINUTE, min);
	    	    calendar.set(Calendar.SECOND, 0);
	    	    calendar.set(Calendar.MILLISECOND, 0);
	    	    calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
	    	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
	    	  
                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.putExtra("stationName", alarmStationName);
                intent.putExtra("stationUrl", alarmStationUrl);
                intent.putExtra("stationCountry", currentCountryCode);
                intent.putExtra("stationBr", alarmStationBr);
                intent.putExtra("stationLogo", currentStationLogo);
                intent.putExtra("alarmDay", Calendar.WEDNESDAY);
                // Request code Wednesday gives this day its own PendingIntent, matched again when
                // the alarms are cancelled.
                PendingIntent peIntent = PendingIntent.getBroadcast(getActivity(), Calendar.WEDNESDAY, intent, 0);

              AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            
             am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY * 7, peIntent);
            
           	
           	alarmDays |=0x10;
    	  } 
    	  else{
    	       alarmDays &=~ 0x10;
    	    
    	  }
    	    
    	    if (cbTh.isChecked()){

  	    	 Calendar calendar = Calendar.getInstance();
	    	    calendar.set(Calendar.HOUR_OF_DAY, hour);
	    	    calendar.set(Calendar.MINUTE, min);
	    	    calendar.set(Calendar.SECOND, 0);
	    	    calendar.set(Calendar.MILLISECOND, 0);
	    	    
	    	    calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
	    	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
	    	  
                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.putExtra("stationName", alarmStationName);
                intent.putExtra("stationUrl", alarmStationUrl);
                intent.putExtra("stationCountry", currentCountryCode);

 			intent.putExtra("stationBr", alarmStationBr);
 			intent.putExtra("stationLogo", currentStationLogo);

                intent.putExtra("alarmDay", Calendar.THURSDAY);
                // Request code Thursday gives this day its own PendingIntent, matched again when
                // the alarms are cancelled.
                PendingIntent peIntent = PendingIntent.getBroadcast(getActivity(), Calendar.THURSDAY, intent, 0);

             AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            
             am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY * 7, peIntent);
            
           	alarmDays |=0x08;
    	    } 
    	    else{
    	       	alarmDays &=~ 0x08;
    	    
    	    }
    	    
    	    if (cbFr.isChecked()){
  	    	 Calendar calendar = Calendar.getInstance();
	    	    calendar.set(Calendar.HOUR_OF_DAY, hour);
	    	    calendar.set(Calendar.MINUTE, min);
	    	    calendar.set(Calendar.SECOND, 0);
	    	    calendar.set(Calendar.MILLISECOND, 0);
	    	    
	    	    calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
	    	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
	    	  
                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("stationName", alarmStationName);
                intent.putExtra("stationUrl", alarmStationUrl);
                intent.putExtra("stationCountry", currentCountryCode);
                intent.putExtra("stationBr", alarmStationBr);
                intent.putExtra("stationLogo", currentStationLogo);
                intent.putExtra("alarmDay", Calendar.FRIDAY);
                // Request code Friday gives this day its own PendingIntent, matched again when the
                // alarms are cancelled.
                PendingIntent peIntent = PendingIntent.getBroadcast(getActivity(), Calendar.FRIDAY, intent, 0);

             AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            
             am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY * 7, peIntent);

             
           	alarmDays |=0x04;
    	  } 
    	    else{
    	       	alarmDays &=~ 0x04;
    	    
    	    }
    	    
    	    if (cbSa.isChecked()){
  	    	 Calendar calendar = Calendar.getInstance();
	    	    calendar.set(Calendar.HOUR_OF_DAY, hour);
	    	    calendar.set(Calendar.MINUTE, min);
	    	    calendar.set(Calendar.SECOND, 0);
	    	    calendar.set(Calendar.MILLISECOND, 0);
	    	    
	    	    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
	    	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
	    	  
                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                // The Saturday intent reads the station back from settings; the values were saved
                // just above, so they match the other days' extras.
                intent.putExtra("stationName", mSettings.getAlarmStationName());
			intent.putExtra("stationUrl", mSettings.getAlarmStationUrl());
			intent.putExtra("stationCountry", currentCountryCode);
			intent.putExtra("stationBr", mSettings.getAlarmStationBr());
			intent.putExtra("stationLogo", currentStationLogo);
                intent.putExtra("alarmDay", Calendar.SATURDAY);
                PendingIntent peIntent = PendingIntent.getBroadcast(getActivity(), Calendar.SATURDAY, intent, 0);

             AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            
             am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY * 7, peIntent);

           	alarmDays |=0x02;
    	    } 
    	    else{
    	       	alarmDays &=~ 0x02;
    	    
    	    }
    	    
    	    if (cbSu.isChecked()){
  	    	 Calendar calendar = Calendar.getInstance();
	    	    calendar.set(Calendar.HOUR_OF_DAY, hour);
	    	    calendar.set(Calendar.MINUTE, min);
	    	    calendar.set(Calendar.SECOND, 0);
	    	    calendar.set(Calendar.MILLISECOND, 0);
	    	    
	    	    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
	    	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.WEEK_OF_YEAR, 1);
	    	  
                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.putExtra("stationName", alarmStationName);
                intent.putExtra("stationUrl", alarmStationUrl);
                intent.putExtra("stationCountry", currentCountryCode);
                intent.putExtra("stationBr", alarmStationBr);
                intent.putExtra("stationLogo", currentStationLogo);
                intent.putExtra("alarmDay", Calendar.SUNDAY);
                // Request code Sunday gives this day its own PendingIntent, matched again when the
                // alarms are cancelled.
                PendingIntent peIntent = PendingIntent.getBroadcast(getActivity(), Calendar.SUNDAY, intent, 0);

             AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            
             am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY * 7, peIntent);
            
           	alarmDays |=0x01;
    	  } 
    	    else{
    	       	alarmDays &=~ 0x01;
    	    
    	  }
    	    
    	        Utils.showInfo(getActivity(), "Alarm saved");	
              }
             }
    	    // Written on every Save, including the cases where no alarm was scheduled.
    	    mSettings.saveAlarmDays(alarmDays);

            // Disabling cancels every weekday alarm and blanks the stored station fields.
            if (!alarmEnable){
                deleteAllPendingAlarm();
	            //Remove prefs
		        mSettings.saveAlarmEnabled(false);
				mSettings.saveAlarmStationName("");
				mSettings.saveAlarmStationUrl("");
		        mSettings.saveAlarmStationBr("");
		        mSettings.saveAlarmStationCountry("");
                mSettings.saveAlarmStationLogoUrl("");
		        mSettings.saveAlarmDays(252);
	     }
    	    
    	} 	
    }); 
     
  alarmDialog.show();
  
  mediaList.invalidate();
 
}


/**
 * Cancels the seven weekday alarms by rebuilding a PendingIntent with the same receiver class and
 * the same weekday request code. PendingIntent matching ignores extras, so the station values put
 * here do not affect which alarm is cancelled.
 */
private void deleteAllPendingAlarm() {
    Intent intent = new Intent(getActivity(), AlarmReceiver.class);
    intent.putExtra("stationName", alarmStationName);
	 intent.putExtra("stationUrl", alarmStationUrl);
	 intent.putExtra("stationCountry", currentCountryCode);
	 intent.putExtra("stationLogo", currentStationLogo);
	intent.putExtra("stationBr", alarmStationBr);

	 AlarmManager aManager = null;
	 PendingIntent pIntent = null;
	 
     // Each day has its own try block, so a failure on one day is logged and the remaining days
     // are still cancelled.
     try {
		aManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("alarmDay", Calendar.MONDAY);
		pIntent = PendingIntent.getBroadcast(getActivity(), Calendar.MONDAY, intent, 0);

		aManager.cancel(pIntent);
        		
	} catch (Exception e) {
		Log.e(LOG_TAG, "AlarmManager for " + Calendar.MONDAY + " was not canceled. " + e.toString());
	}
     
     try {
		aManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("alarmDay", Calendar.TUESDAY);
		pIntent = PendingIntent.getBroadcast(getActivity(), Calendar.TUESDAY, intent, 0);

		aManager.cancel(pIntent);
        		
	} catch (Exception e) {
		Log.e(LOG_TAG, "AlarmManager for " + Calendar.TUESDAY + " was not canceled. " + e.toString());
	}
     
     try {
		aManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("alarmDay", Calendar.WEDNESDAY);
		pIntent = PendingIntent.getBroadcast(getActivity(), Calendar.WEDNESDAY, intent, 0);

		aManager.cancel(pIntent);
        		
	} catch (Exception e) {
		Log.e(LOG_TAG, "AlarmManager for " + Calendar.WEDNESDAY + " was not canceled. " + e.toString());
	}
     
     try {
		aManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("alarmDay", Calendar.THURSDAY);
		pIntent = PendingIntent.getBroadcast(getActivity(), Calendar.THURSDAY, intent, 0);

		aManager.cancel(pIntent);
        		
	} catch (Exception e) {
		Log.e(LOG_TAG, "AlarmManager for " + Calendar.THURSDAY + " was not canceled. " + e.toString());
	}
     
     
     try {
		aManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("alarmDay", Calendar.FRIDAY);
		pIntent = PendingIntent.getBroadcast(getActivity(), Calendar.FRIDAY, intent, 0);

		aManager.cancel(pIntent);
        		
	} catch (Exception e) {
		Log.e(LOG_TAG, "AlarmManager for " + Calendar.FRIDAY + " was not canceled. " + e.toString());
	}
     
     
     try {
		aManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("alarmDay", Calendar.SATURDAY);
		pIntent = PendingIntent.getBroadcast(getActivity(), Calendar.SATURDAY, intent, 0);

		aManager.cancel(pIntent);
        		
	} catch (Exception e) {
		Log.e(LOG_TAG, "AlarmManager for " + Calendar.SATURDAY + " was not canceled. " + e.toString());
	}

     
     try {
		aManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("alarmDay", Calendar.SUNDAY);
		pIntent = PendingIntent.getBroadcast(getActivity(), Calendar.SUNDAY, intent, 0);

		aManager.cancel(pIntent);
        		
	} catch (Exception e) {
		Log.e(LOG_TAG, "AlarmManager for " + Calendar.SUNDAY + " was not canceled. " + e.toString());
	}   
    
}


private void InitListener() {

    mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
    	
    // The tapped position indexes mRadios directly, so the list and adapter must stay in the same
    // order.
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
             try {
				HashMap<String, String> aMedia = mRadios
				.get(position);

                playRadio(aMedia);
			 } catch (Exception e) {
				//user tapped on an empty part of the list
			 }
    	}
     });   
    
}

/**
 * Sends a user-submitted station in the background and reports success only when the response text
 * is exactly "0". A null or any other response counts as failed.
 */
private class stationSubmiter extends AsyncTask<String, Integer, Integer> {
	
	String resp;
     
	@Override
     protected Integer doInBackground(String... urls) {
		
		// The five strings are passed in the order submitStation gives them: name, country,
		// description, genre, URL.
		resp = feedMan.submitRadio(urls[0], urls[1], urls[2], urls[3], urls[4]);
		
		return 0;
	}

	@Override
	protected void onPreExecute() {

		// Runs on the main thread before the request; the dialog is stored in the static
		// progressDialog so onPostExecute can hide it.
		progressDialog = ProgressDialog.show(getActivity(),"", "Sending request. Please wait...", true);

	}

	@Override
	protected void onPostExecute(Integer result) {
		progressDialog.hide();
	
		if (resp!=null){
			if (resp.equals("0")){
			Utils.showInfo(getActivity(), "Request sucessful!");	
			}
			else{
			Utils.showInfo(getActivity(), "Request failed!");	
			}

		}
		else {
			Utils.showInfo(getActivity(), "Request failed!");	
		}
		
	
	}

	}
/**
 * Runs a new task per call; an AsyncTask instance can only be executed once.
 */
protected void submitStation(String name,String country,String desc,String genre,String url){
    
	new stationSubmiter().execute(name,country,desc,genre,url);
} 
 
/**
 * Builds a fresh submit dialog on each call. The station name and description must be non-empty
 * and the URL must not be empty or just a bare "http" prefix; the genre is optional. The current
 * country is sent with the station.
 */
private void submit_radio(){


        	submitRadioDialog = new Dialog(getActivity());
	       
	        // no title
	        submitRadioDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	        submitRadioDialog.setContentView(R.layout.submit_dialog);
	        submitRadioDialog.setTitle(getString(R.string.btn_submit_radio));

	        submitRadioDialog.setCancelable(true);
	        
	        TextView AtitleName = (TextView)submitRadioDialog.findViewById(R.id.submitRadioTitle);
	        AtitleName.setText(getString(R.string.btn_submit_radio));
	        
	        
	        
	        Button submitButton = (Button)submitRadioDialog.findViewById(R.id.submitStation);
	        
	       submitButton.setOnClickListener(new View.OnClickListener(){
	   	    	public void onClick(View arg0) {
	   	    	boolean error=false;
	   	    	String estring="Input is incorrect";
                ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
                // The span colours the whole error message red in each field's error popup.
                ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
                  
	   	  		String station_name=null;
	   	  		EditText nameStationName = (EditText)submitRadioDialog.findViewById(R.id.radio_name);
	   	  		station_name = nameStationName.getText().toString();
	   	  		if (station_name.equals("")){
	   	  			nameStationName.setError(ssbuilder);
	   	  			error=true;
	   	  		}
	   	  		
	   	  		String station_desc=null;
	   	  		EditText nameStationDesc = (EditText)submitRadioDialog.findViewById(R.id.radio_desc);
	   	  		station_desc = nameStationDesc.getText().toString();
	   	  		if (station_desc.equals("")){
	   	  		nameStationDesc.setError(ssbuilder);
	  			error=true;
	   	  		}
	   	  		
	   	  		String station_genre=null;
	   	  		EditText nameStationGenre = (EditText)submitRadioDialog.findViewById(R.id.radio_genre);
	   	  		station_genre = nameStationGenre.getText().toString();
	   	  	   
	   	  	   
	   	  	String station_url=null;
	   	  		EditText nameStationUrl = (EditText)submitRadioDialog.findViewById(R.id.radio_url);
	   	  		station_url = nameStationUrl.getText().toString();
	   	  		
	   	  		if (station_url.equals("") || station_url.equals("http://") || station_url.equals("http:/")
	   	  		|| station_url.equals("http:") || station_url.equals("http:") || station_url.equals("http")){

	   	  			nameStationUrl.setError(ssbuilder);
		  			error=true;
	   	  		}

              // All three checks run before this point, so every bad field shows its error at once
              // instead of only the first one.
              if (!error){
	   	  		submitRadioDialog.dismiss();
	   	  		submitStation(station_name,currentCountryCode,station_desc,station_genre,station_url);
	   	  		Utils.showInfo(getActivity(), "Station submited. Thanks...");
              }
	   	    	}
	   	 });
	        
	        Button cancelButton = (Button)submitRadioDialog.findViewById(R.id.cancelSubmit);
	        cancelButton.setOnClickListener(new View.OnClickListener(){
		    	public void onClick(View arg0) {
		    		submitRadioDialog.dismiss();		
		    	}
		 });  

	        submitRadioDialog.show();
	       

      
  
}

/**
 * Re-reads the list from the DAO, bypassing the cache, so favourite marks and new rows show at
 * once. The country list is re-bound even when the DAO returns null or an empty list.
 */
private void reloadRadio(){

	if (isFavorite){
		loadAsFavorite();
	}
	else{
		mRadios =stationDao.getByCountry(currentCountryCode);
	    loadRadios(mRadios);
	}

	
}

/**
 * Opens ShuffleActivity with only the current country code; picking the station is left to that
 * activity.
 */
public void shuffleStation(){
    Bundle args = new Bundle();
    args.putString("code", currentCountryCode);


    Intent intent = new Intent();
    intent.setClass(getActivity(),
    ShuffleActivity.class);
    intent.putExtras(args);
    startActivity(intent);
}

/**
 * Reloads the country list from the DAO, caches it and moves the paging offset past it. An empty
 * or null result is not cached, but it is still passed to loadRadios.
 */
public void reloadStations(){
	// Created lazily because this can run from a handler message before onCreateView has built the
	// DAO.
	if (stationDao==null){
		stationDao = new MyStationDao(mContext);
	}
	 mRadios =stationDao.getByCountry(currentCountryCode);
	 if (mRadios!=null && !mRadios.isEmpty()){
		 FeedUpdateService.getInstance().StationCache.put(currentCountryCode,mRadios);
		 radioListOffset =mRadios.size();
	 }


	loadRadios(mRadios);
}

@SuppressLint("NewApi")
private void silentUpdate(){

    FeedUpdateService.getInstance().queueStationCode(currentCountryCode);
}




/**
 * Dispatches on the "MSG_ID" int in the data bundle (else msg.what) and takes the optional "PAYLOAD" bundle. If
 * reading fails, msg_id stays -1 and no case runs.
 */
Handler msgHandler = new Handler() {
	 
	  // Each case runs on the handler's looper: 700 reloads from the DAO, 302 queues a quiet
	  // update, 603 reloads the country list, 306 loads the list, 1000 shows a chat notice, 604
	  // opens shuffle and 308 shows the empty view. Any other id, such as 307, is ignored.
	  public void handleMessage(Message msg) {
		
	     int msg_id=-1;

         Bundle payload=null;
	
		try
		  {
		    payload=msg.getData().getBundle("PAYLOAD"); 
		    msg_id=msg.getData().getInt("MSG_ID", msg.what);
		  }
		catch(Exception ex)
		{
			Log.d(LOG_TAG, "error: " +  ex + "data" + msg.getData().toString() );
		}
		
		switch (msg_id) {
	  	
	  	case 700:
	  		reloadRadio();
		    break;
	  

        case 302:
            silentUpdate();
	        break;

        // A payload "CODE" equal to the current country, or a null code, or no payload at all
        // reloads the list; any other code is ignored.
        case 603:
            //reload unless the update was for another country
            if (payload!=null){
                String CODE = payload.getString("CODE");
                if (CODE==null || CODE.equals(currentCountryCode)){
                reloadStations();
                }
            }

            else{
                reloadStations();
            }
	        break;

        case 306:
            loadStationList();
	        break;

	  case 1000:
	  	  handleCGM(payload);
	  	break;


      case 604:
          shuffleStation();
          break;

        case 308:
            showEmptyList();
            break;
	  	}
	    
	 }
};

/**
 * Lets other classes post ids to this fragment's handler directly.
 */
public Handler getMessageHandler(){
	return msgHandler;
}

/**
 * Shows a chat notification for the "ROOM" name in the payload; a missing payload, room or fm does
 * nothing.
 */
public void  handleCGM(Bundle payload){
	if (payload!=null){
    Log.d(LOG_TAG, "this: " + this);
    String name= payload.getString("ROOM");

    if (name!=null && fm!=null){	  
   fm.showChatNotification(name);
	    
	    } 	
	}

}

/**
 * Sends at the front of the queue, so this id is handled before messages already waiting, such as
 * those queued by handleMessage.
 */
public void sendPrivateInit(int msg_id, Bundle payload){
	 Bundle b = new Bundle();
	 b.putInt("MSG_ID", msg_id);
	 if (payload!=null){
	 b.putBundle("PAYLOAD", payload);  
	 }

	 Message msg = msgHandler.obtainMessage();
	 msg.setData(b);

	 msgHandler.sendMessageAtFrontOfQueue(msg);
}


    /**
     * Registered only while started, so EventBus events reach processEvent only between onStart
     * and onStop. EventBus throws when an object is registered twice, and that exception is
     * ignored here.
     */
    public void onStart(){
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e){
        }

        super.onStart();
    }

  public void onStop()
  {
      try {
          // Unregistering an object that is not registered throws in EventBus; that is ignored
          // here too.
          EventBus.getDefault().unregister(this);
      } catch (Exception e){
      }

      super.onStop();
   }

    /**
     * Delivered on the main thread and re-posted to msgHandler, so events are handled in queue
     * order with the other ids.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event){
            if (event!=null){
             handleMessage(event.getId(),event.getPayload());
        }

    }

  /**
   * The id is put in msg.what and the bundle b under "PAYLOAD", where msgHandler reads it.
   */
  protected void handleMessage(int m_id, Bundle b){
		
		// Posted to the tail of the queue. Because no "MSG_ID" key is set, msgHandler falls back
		// to msg.what; a null b stores a null "PAYLOAD".
		Message msg = msgHandler.obtainMessage();
		msg.what=m_id;
		Bundle data = new Bundle();
		data.putBundle("PAYLOAD", b);
		msg.setData(data);	
        msgHandler.sendMessage(msg);
		
	}


    AbsListView.OnScrollListener mRadionOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            // Paging needs a non-empty list and a DAO. For example, 10 visible rows starting at
            // row 80 of 90 gives lastInScreen 90, which equals the total, so the next page is
            // fetched.
            if((mRadios !=null && stationDao!=null && (mRadios.size() > 0) &&
                    (lastInScreen == totalItemCount))){

                List<HashMap<String, String>> moreRadios;

                moreRadios =stationDao.getByCountry(currentCountryCode,radioListOffset);
                if (moreRadios!=null) {
                    addRadios(moreRadios);
                    // An empty page adds nothing and leaves the offset unchanged, so at the end of
                    // the data the offset stops growing.
                    radioListOffset +=moreRadios.size();
                }
            }
        }
    };

    /**
     * Thread pool created in onCreateView; it receives no tasks anywhere in this class.
     */
    ExecutorService mExecutor;

    /**
     * Shows the channel popup anchored on v; choices go back through subMenuItemListener to
     * onOptionsItemSelected.
     */
    private void submenu(View v){

        viewUtils.showSectionMenu(v, R.menu.submenu_description, subMenuItemListener);


    }


}
