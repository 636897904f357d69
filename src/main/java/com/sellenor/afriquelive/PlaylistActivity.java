/*
 * Shows the user's saved favorite stations in a list and plays a station when a row is tapped or
 * picked from the long-press icon menu. onCreate finds the views and takes the shared
 * PlaybackService singleton through initPlayer. It then installs the tap listener and loads the
 * playlist from Settings on a background task. When the load ends, FeedManager fills the list, or
 * the empty-list message is shown instead. playRadio copies the chosen row's fields into the
 * station fields, and listen turns them into a title, updates the other screens and the player,
 * and counts a hit. mRadios is shared by the loader and both selection paths, and list positions
 * index straight into it.
 */
package com.sellenor.afriquelive;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.ViewUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import yuku.iconcontextmenu.IconContextMenu;

public class PlaylistActivity extends Activity {

	private static final String LOG_TAG = PlaylistActivity.class.getName();

	public FeedManager fm;
	private Settings mSettings;
	/**
	 * Static and set from PlaybackService.getInstance(); while it is null, listen neither stops
	 * nor starts playback.
	 */
	static PlaybackService player;
	ProgressBar loadingRadio;
	/**
	 * Written by playRadio from the selected row and read by listen to build the title sent to the
	 * player and the other screens.
	 */
	public String currentStation = null, stationDescription = null, currentBitrate = null;
	private String currentStationUrl;
	TextView textViewTitle;
	private ListView mediaList;
	ImageView imBuffer = null;
	public PlaylistActivity instance = null;
	
	private View mainView = null;
	
	private boolean dataAvailable = false;
	public static HashMap<String, HashMap<String, Object>> mediaDB = new HashMap<String, HashMap<String, Object>>();
	
	/**
	 * Null until the background load finishes; tap and context-menu positions index directly into
	 * it, so its order must match the rows FeedManager shows.
	 */
	ArrayList<HashMap<String, String>> mRadios;
	/**
	 * Set in onCreateContextMenu and read later by the icon-menu listener and
	 * onContextItemSelected, which have no position of their own.
	 */
	HashMap<String,String> SelectedMedia = null;
	IconContextMenu cm = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.playlist_content);
		
		mainView = this.findViewById(R.id.top_head_view);
		instance = this;
		
		mSettings = Settings.getInstance(this);
		
		fm = new FeedManager(this);
		mediaList = (ListView) mainView.findViewById(R.id.home_list_view);
		mediaList.setEmptyView(mainView.findViewById(R.id.empty_list_view));
        
		loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoader);
		imBuffer = (ImageView) mainView.findViewById(R.id.iv_buffering);
		
		setTitle(R.string.title_favorites);
		
		initPlayer(mainView);
		
		InitListener();
		getFavorites();

		// The long-press menu plays the pressed station.
		cm = new IconContextMenu(this, R.menu.context_menu);
		cm.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
			@Override
			public void onIconContextItemSelected(MenuItem item, Object info) {
				if (item.getItemId() == R.id.play)
					playRadio(SelectedMedia);
			}
		});
		
		ViewUtilities.updateStatusBarColor(this);
            	
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * When a service instance already exists, copies its current title and URL so this screen
	 * starts with the station already playing.
	 */
	private void initPlayer(View main_view) {

		player = PlaybackService.getInstance();
		if (player!= null) {
			currentStation = player.getCurrentTitle();
			currentStationUrl = player.getPlayedUrl();
		}
	}
	
	
	/**
	 * The list is registered for context menus only here, so long-press reaches
	 * onCreateContextMenu only after there are rows to select.
	 */
	private void loadRadios(ArrayList<HashMap<String, String>> radios) {
		
		fm.loadRadiosPlaylist(mediaList, radios);
		registerForContextMenu(mediaList);
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * The playlist is read in doInBackground, off the UI thread; onPostExecute runs on the UI
	 * thread and touches the views there. The Integer result is unused and always null.
	 */
	private void getFavorites() {
		Log.d(LOG_TAG, "getFavorites");
		new AsyncTask<String, Integer, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				
				// The playlist must not be null, because both the log line below and onPostExecute
				// dereference it.
				mRadios = mSettings.getPlayList();
				Log.d(LOG_TAG, "doInBackground mRadios: "+mRadios.toString());
				
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {

				// With no favorites the context menu is never registered and only the empty
				// message is shown.
				if (mRadios.isEmpty()) {
					showEmptyList();
				} 
				else {
					Log.d(LOG_TAG, "onPostExecute loadRadios: ");		
		            loadRadios(mRadios);		
		            super.onPostExecute(result);
				}
			}
		}.execute();
	}
	
	/**
	 * A null row is ignored. The keys "name", "br", "description" and "url" are read; any missing
	 * key leaves a null in the matching field.
	 */
	private void playRadio(HashMap<String, String> aRadio) {
		if (aRadio != null) {
			textViewTitle = (TextView) mainView.findViewById(R.id.textViewTitle);
			
			currentStation = aRadio.get("name");
			currentBitrate = aRadio.get("br");
			stationDescription = aRadio.get("description");
			currentStationUrl = aRadio.get("url");
			
			listen(currentStationUrl);
		}
	}
	
	/**
	 * Hides the spinner and makes the text view the list's empty view, replacing the one set in
	 * onCreate, so the empty-favorites message appears.
	 */
	private void showEmptyList() {
		 ProgressBar pbar = (ProgressBar) mainView.findViewById(R.id.progressBar);
         pbar.setVisibility(View.GONE);
         TextView emptyTextView = (TextView) mainView.findViewById(R.id.empty_list_item);            
         emptyTextView.setText(getString(R.string.title_emptyfav));                       
         mediaList.setEmptyView(emptyTextView);
	}
	
	/**
	 * Rejects a null, empty or scheme-only URL. If the player is already playing this exact URL,
	 * it returns. Otherwise it stops the current stream, sends the new title and station name,
	 * starts the URL and counts a hit.
	 */
	protected void listen(String aUrl) {

		// No usable URL
		if (aUrl == null || aUrl.equals("") || aUrl.equals("http://") || aUrl.equals("http:/") || aUrl.equals("http:") || aUrl.equals("http") )
			return;
		
		// STOP IF ALREADY PLAYING
		if (player != null) {
			if (player.isPlaying()) {
				// Tapping the station that is already playing ends here, so the stream is not
				// restarted and no extra hit is counted.
				if (player.getPlayedUrl().contentEquals(aUrl)) {
					return;
				}	
				player.sendStopSignal();
			}
		}
		
		final String station_title;
		// Example: name "Radio A" with description "News" gives "Radio A - News"; a null or empty
		// description gives "Radio A".
		if ( stationDescription != null && stationDescription.length() > 0)
			station_title= currentStation + " - " + stationDescription;
		else
			station_title= currentStation ;
		
		if (player != null) {			
			// The country list opens this screen before any hub exists.
			if (FragmentsController.instance != null) FragmentsController.instance.setStationTitle(station_title);
			if (CountryActivity.instance != null) CountryActivity.instance.setPlaying(station_title);
			player.setCurrentTitle(station_title);
			player.setCurrentStationName(currentStation);
			player.sendPlaySignal(aUrl);
			
			// The hit is counted only after a play signal was actually sent, never for a rejected
			// URL or a missing player.
			mSettings.incrementHits(aUrl);
			
		}

	}
	
	/**
	 * A tap plays the row at the tapped position in mRadios.
	 */
	private void InitListener() {

		mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String> aMedia = mRadios.get(position);
				playRadio(aMedia);
            }
		});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		if (view.getId() == mediaList.getId()) {
				
			super.onCreateContextMenu(menu, view, menuInfo);
			// The cast holds because only the list view, an AdapterView, reaches this branch.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			SelectedMedia = mRadios.get(info.position);
			
			String selRadioId = SelectedMedia.get("_id");
			
			// The icon menu is shown in place of filling the system menu that was passed in.
			cm.show();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Shows the icon menu again, then plays SelectedMedia for home_item_more; any other id
		// goes to the default handling.
		cm.show();
		
		switch (item.getItemId()) {
			case (R.id.home_item_more): {
					playRadio(SelectedMedia);
					return true;
			}
			default:
				return super.onContextItemSelected(item);
	    }

	}
	
}
