/*
 * Shows a scrolling list of stations for one category and code, filled first from local storage
 * and then from a server in background tasks. loadFragment picks a requester from the category
 * code, reads the first page locally and hands the list to the adapter. It then starts fetches
 * whose results stationDao writes to the store, while the scroll listener appends further local
 * pages. A 30-second handler timer, armed only while the fragment is started, refreshes metadata
 * while its menu is visible and then redraws the rows. Menu actions and bus events become messages
 * on msgHandler, which dispatches reloads, fetches, shuffle and redraws by numeric id.
 */
package com.sellenor.afriquelive.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.PODCASTS;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.requesters.DiscoRequester;
import com.sellenor.afriquelive.requesters.FavoriteRequester;
import com.sellenor.afriquelive.requesters.HitsRequester;
import com.sellenor.afriquelive.requesters.PodCastRequester;
import com.sellenor.afriquelive.requesters.RadioRequester;
import com.sellenor.afriquelive.requesters.RecentRequester;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationFragment extends BaseFragment {
	private static final String TAG = StationFragment.class.getName();
	
	/**
	 * Created once, by the first loadOnAdapter call, and reused afterwards; it stays null until a
	 * list is first shown.
	 */
	StationAdapter mStationAdapter;
	/**
	 * Read and replaced both on the UI thread and inside the background tasks' doInBackground,
	 * which either swap in a new list or append to it.
	 */
	List<Station> mStationsList;
	FeedViewUtils viewUtils;
	private FeedManager mFeedManager;
	/**
	 * Starts as mCode and is the code passed to requesters, the store and metadata; loadFragment
	 * overwrites it for several categories, for example AL2 turns it into "A2".
	 */
	protected String mUsedCode;
	/**
	 * Left null for AA1, AL7 and any unmatched category, since those read from the store or load
	 * nothing.
	 */
	StationRequester mStationRequester;
	/**
	 * Written by setMenuVisibility and read by the timer runnable to decide whether a metadata
	 * fetch is made on that tick.
	 */
	AtomicBoolean isFragmentVisible = new AtomicBoolean(false);
	/**
	 * Between onStart and onStop; the metadata timer is armed only then.
	 */
	boolean mStarted = false;
	MyStationDao stationDao;
	EndlessRecyclerViewScrollListener scrollListener;
	/**
	 * Local read offset; onCreateView and reload set it back to 0, and the scroll listener sets it
	 * to the adapter's row count.
	 */
	int mOffset = 0;
	/**
	 * Runs mMetaTimeoutRunnable on the thread that created the fragment.
	 */
	Handler mMetaTimeoutHandler = new Handler();
	int itemsPerPage = 90;
	int radioListOffset = 90;
	/**
	 * Row layout handed to the adapter; loadFragment switches it to the favourites row before the
	 * adapter is built.
	 */
	int mAdapterRes = R.layout.row_radio_lay;
	/**
	 * Row count asked for by the first remote fetch; a list of exactly this size after that fetch
	 * triggers the full paged update.
	 */
	int MAX_LIM = 20;
	/**
	 * Static, so it is shared by all instances; stationSubmiter sets it before sending and hides
	 * it when done.
	 */
	public static ProgressDialog progressDialog;
	private Dialog submitRadioDialog;

	/**
	 * Stores the text under "param1" and the extras bundle under "param2"; onCreate looks for
	 * "code" at the top level of these arguments.
	 */
	public static BaseFragment newInstance(String text, Bundle extras) {

		Bundle b = new Bundle();
		StationFragment f = new StationFragment();
		b.putString("param1", text);
		b.putBundle("param2", extras);

		f.setArguments(b);

		return f;
	}

	@Override
	public int getTitle() {
		return R.string.title_home;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("code") != null) {
				mCode = savedInstanceState.getString("code");
			}
		} else {
			Bundle extras = getArguments();
			if (extras.getString("code") != null) {
				mCode = extras.getString("code");
			}
		}
		// mUsedCode starts as a copy so the category remapping in loadFragment leaves mCode
		// unchanged.
		mUsedCode = mCode;
		viewUtils = new FeedViewUtils(mContext);
		mFeedManager = new FeedManager(getActivity());
		stationDao = new MyStationDao(getActivity());


	}


	@Override
	protected int getFragmentLayout() {
		return R.layout.loaderlayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRootLayout(getFragmentLayout());
		setHasOptionsMenu(true);
		this.mOffset = 0;
		return super.onCreateView(inflater,container,savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();
		if(mListLayout != null) {
			mListLayout.addItemDecoration(new MarginDecoration(mActivity));		
			mListLayout.setHasFixedSize(true);
		}
		if(mLayoutManager == null) {
			mLayoutManager = new LinearLayoutManager(mActivity);
			mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			mListLayout.setLayoutManager(mLayoutManager);
		}
		scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				// Each load-more step reads on from the rows shown. For example, 90 items shown
				// makes the next local read start at offset 90.
				int curSize = mStationAdapter.getItemCount();
				mOffset = curSize;
				if(mStationRequester!=null) {
					List<Station> nextStations = mStationRequester.getLocal(mOffset);
					if(nextStations != null) {
						if(!nextStations.isEmpty()) {
							// The adapter holds mStationsList itself, so this appends to it.
							mStationAdapter.updateList(nextStations);
							// The range insert covers the rows just added, then a full change
							// notification redraws every row.
							mStationAdapter.notifyItemRangeInserted(curSize, mStationsList.size() - curSize);
							mStationAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		};
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if (visible) {
			isFragmentVisible.set(true);
			startMetadataTimer();
		} else {
			isFragmentVisible.set(false);
		}		
	}
	@Override
	public void onStart() {
		super.onStart();
		mStarted = true;
		restartMetadataTimer();
	}	
	@Override
	public void onStop() {
		mStarted = false;
		stopMetadataTimer();
		super.onStop();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(mStationAdapter!=null) {
			mStationAdapter.notifyDataSetChanged();
		}
	}	

	/**
	 * Removes any pending tick before posting one 30 seconds out, so the countdown starts again
	 * from now.
	 */
	private void restartMetadataTimer() {
		stopMetadataTimer();
		if(mStarted) {
			mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30000);
		}
	}
	/**
	 * Posts without removing pending ticks; callers rely on mStarted to stay quiet outside start
	 * and stop.
	 */
	private void startMetadataTimer() {
		if(mStarted) {
			mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30000);
		}
	}
	private void stopMetadataTimer() {
		mMetaTimeoutHandler.removeCallbacks(mMetaTimeoutRunnable);
	}

	@Override
	protected void loadFragment(Bundle b) {
		if(mStationsList==null || mStationsList.isEmpty()) {
			if(mCatCode != null) {
				if(mCatCode.equals("AL1")) {
					mStationRequester = new RadioRequester(mContext, mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} 
				if(mCatCode.equals("AL6")) {
					mStationRequester = new PodCastRequester(mContext, mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} else if(mCatCode.equals("AL2")) {
					mUsedCode = "A2";
					mStationRequester = new HitsRequester(mContext, mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} else if(mCatCode.equals("AL3")) {
					mUsedCode = "A1";
					mStationRequester = new HitsRequester(mContext, mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} else if(mCatCode.equals("AL4")) {
					mUsedCode = "A3";
					mStationRequester = new HitsRequester(mContext, mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} else if(mCatCode.equals("AL8")) {
					mUsedCode = "R1";
					mStationRequester = new DiscoRequester(mContext, "fe99808eb2ab157612ff496dbcd22d64f3689864", mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} else if(mCatCode.equals("AL9")) {
					mUsedCode = "H1";
					mStationRequester = new DiscoRequester(mContext, "b8187e1b890ec905bbb07d8fbe94bc44fe3db534", mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} else if(mCatCode.equals("AL10")) {
					mUsedCode = "J1";
					mStationRequester = new DiscoRequester(mContext, "e1060cbe17aa1182f06cdbd12c5227ed5bd70b4b", mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} else if(mCatCode.equals("AL7")) {
					// Nothing is loaded for this category.
				} else if(mCatCode.equals("AA1")) {
					mStationsList = stationDao.getMostListen(mUsedCode, mOffset);
				} else if(mCatCode.equals("AA2")) {
					mStationRequester = new RecentRequester(mContext, mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				} else if(mCatCode.equals("FAV")) {
					mAdapterRes = R.layout.row_favorite_lay;
					mStationRequester = new FavoriteRequester(mContext, mUsedCode);
					mStationsList = mStationRequester.getLocal(mOffset);
				}
			} else {
				// With no category, the requester already held is reused to read the page again.
				mStationsList = mStationRequester.getLocal(mOffset);
			}
		}

		// Favourites are always reread from the store and shown with no server fetch. A non-empty
		// list is shown at once and followed by the full update, with radios also fetching their
		// first remote page. An empty list shows the loading box and waits for the first fetch.
		if(mStationRequester instanceof FavoriteRequester) {
			mStationsList = mStationRequester.getLocal(mOffset);
			loadOnAdapter();
		} else if(mStationsList!=null && !mStationsList.isEmpty()) {
			loadOnAdapter();
			startCodeFullUpdate();
			if(mStationRequester instanceof RadioRequester) {
				getStationsFromServer(mUsedCode, false);
			} 
		} else {
			showLoadingBox();
			getStationsFromServer(mUsedCode, false);
		}
	}

	/**
	 * Each tick re-arms itself only while the metadata looper setting is on; once it is off, the
	 * chain stops until onStart or a metadata reply arms it again.
	 */
	private Runnable mMetaTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if(Settings.getInstance(getActivity()).isMetaDataLooperEnabled()) {
				if(isFragmentVisible.get()) {
					updateMeta();
				}
				startMetadataTimer();
			}
		}
	};
	/**
	 * The reply arrives through mMetaDataListener, which restarts the timer.
	 */
	private void updateMeta() {
		if(mFeedManager!=null) {
			mFeedManager.getMetaData(mUsedCode, mMetaDataListener);
		}		
	}

	/**
	 * Restarting on each reply makes the next tick come 30 seconds after the data arrived rather
	 * than after the last post.
	 */
	FeedManager.MetaDataListener mMetaDataListener = new FeedManager.MetaDataListener() {
		@Override
		public void onMetaDataReceived(String urlCode, Map<String, String> metaData) {
			restartMetadataTimer();
			if(mStationAdapter!=null) {
				mStationAdapter.notifyDataSetChanged();
			}
		}
	};
	@Override
	public void reload() {
		if(getActivity()!=null) {
			this.mOffset = 0;
			List<Station> list = null;
			if(mStationRequester!=null) {
				list = mStationRequester.getLocal(mOffset);
				if(mStationRequester instanceof FavoriteRequester) {
					mStationsList = mStationRequester.getLocal(mOffset);
					loadOnAdapter();
					return;
				}
			}
			
			if(list!=null && !list.isEmpty()) {
				if(mStationsList != null && mOffset!=0) {
					mStationsList.addAll(list);
				} else {
					mStationsList = list;
				}
				
			} 
			if(mStationsList != null && !mStationsList.isEmpty()) {
				loadOnAdapter();
			} else {
				showMsgBox(R.string.ErrNoStationsString);
			}
		}
	}

	/**
	 * Row layout given to the adapter when it is first built.
	 */
	protected int getAdapterRes(){
		return mAdapterRes;
	}

	private void loadOnAdapter() {
		if(mStationsList!=null && !mStationsList.isEmpty()) {
			hideMsgBox();
		}
		if(mStationRequester instanceof FavoriteRequester && mStationAdapter!=null) {
			mStationAdapter.clearList();
		}
		
		if(mStationAdapter == null) {
			mStationAdapter = new StationAdapter(getActivity(), mStationsList, listener, getAdapterRes());
			mListLayout.setAdapter(mStationAdapter);
		} else {
			mStationAdapter.setList(mStationsList);
		}
		mListLayout.addOnScrollListener(scrollListener);
		mStationAdapter.notifyDataSetChanged();
		updateMeta();
	}

	/**
	 * Counts sort requests. Only the first sorts by name, and every request reverses the list.
	 * Example: first call A..Z then reversed to Z..A, second call A..Z, third Z..A again. Station
	 * names must be non-null for compareToIgnoreCase.
	 */
	private int SortOrder = 0;
	public void sortMediaList() {
		if(mStationsList != null){
			// Sorted as a copy: the list may be a requester's own (podcasts), and the favourites
			// adapter clears the list it held before taking this one.
			mStationsList = new ArrayList<Station>(mStationsList);
			if(SortOrder == 0){
				Collections.sort(mStationsList, new Comparator<Station>(){
					@Override
					public int compare(Station lhs, Station rhs) {
						String nameleft=lhs.getName();
						String nameRight=rhs.getName();
						return nameleft.compareToIgnoreCase(nameRight);
					}
				});
			}
			Collections.reverse(mStationsList);
			loadOnAdapter();
			SortOrder++;
		}
	}

	/**
	 * onClick does nothing here; onReloadList queues message 306 at the front, so reload runs
	 * before other pending messages.
	 */
	OnStationClickListener listener = new OnStationClickListener() {
		@Override
		public void onClick(Station station) {

		}

		@Override
		public void onReloadList(Station station) {
			sendPrivateInit(306, null);
		}
		
	};

	/**
	 * On HONEYCOMB and later the task goes to the thread pool, so it can run alongside the full
	 * update rather than queue behind it on the serial executor.
	 */
	private void getStationsFromServer(String code, boolean silent) {
		updateCountriesMedia myTask = new updateCountriesMedia(code, silent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			myTask.execute();
		}
	}



	/**
	 * Fetches one remote page that starts after the rows already stored. Example: 35 local
	 * stations gives getRemote(20, 35). Podcasts append the next local page, hits refetch up to
	 * 500 rows and replace both list and store, and other requesters update the store and refill
	 * the list only if it is empty.
	 */
	private class updateCountriesMedia extends AsyncTask<String, Integer, Integer>{
		private String mCode;
		private boolean mSilent;
		public updateCountriesMedia(String code, boolean silent){
			this.mCode = code;
			this.mSilent = silent;
		}

		@Override
		protected Integer doInBackground(String... urls) {
			Media med;
			int offset = 0;
			// Categories read from the store alone (AA1, AL7) have no requester: nothing to fetch.
			if(mStationRequester == null) {
				// Returning early leaves the list as it is; onPostExecute still runs.
				return 0;
			}
			List<Station> sta = mStationRequester.getLocal(0);

			if(sta!=null) {
				offset = sta.size();
			}

			med = mStationRequester.getRemote(MAX_LIM, offset);
			if(med!=null) {
				if(mStationRequester instanceof PodCastRequester) {
					List<Station> list = mStationRequester.getLocal(offset);
					// A zero offset means nothing was stored before, so the fresh local page
					// becomes the whole list.
					if(mStationsList != null && offset!=0) {
						mStationsList.addAll(list);
					} else {
						mStationsList = list;
					}
				}else if(mStationRequester instanceof HitsRequester) {
					Media hit_med  = mStationRequester.getRemote(500, 0);//Hard-coded to 500.
					if(hit_med!=null) {
						RADIOS[] radios = hit_med.getRADIOS();
						mStationsList = Station.fromRadios(radios);
						stationDao.updateFromServer(mCode, radios);
						// Updates and then cleans the store against the same 500-row reply,
						// keeping the rows for this code in line with the server.
						stationDao.cleanUpFromServer(mCode, radios);
					}
				} else {//Others
					if(med!=null) {
						RADIOS[] radios = med.getRADIOS();
						stationDao.updateFromServer(mCode, radios);
						if(mStationsList == null || mStationsList.isEmpty()) {
							mStationsList =  mStationRequester.getLocal(offset);
						}
					}
				}
			}
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result){
			// The adapter is not told about the new list here; message 705 goes out through
			// sendMessage instead.
			hideLoadingBox();
			sendMessage(705, null);
			if(!(mStationRequester instanceof PodCastRequester)) {
				// Podcasts are excluded. Otherwise a list that is null or exactly MAX_LIM long
				// leads to the full update: 20 rows starts it, 19 does not.
				if(	   mStationsList==null 
						|| mStationsList.size() == MAX_LIM){
					startCodeFullUpdate();
				}
			}
		}
	}

	/**
	 * Skipped for recent and hits requesters. With a null requester the task still starts, but its
	 * loop does not run.
	 */
	private void startCodeFullUpdate() {
		if(mStationRequester == null || (!(mStationRequester instanceof RecentRequester) && !(mStationRequester instanceof HitsRequester) )) {
			updateAllCountriesMedia myTask = new updateAllCountriesMedia();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				myTask.execute();
			}
		}

	}

	/**
	 * Pages the server 200 rows at a time, starting at the list size (or MAX_LIM when there is no
	 * list), and stops on a null reply or a short page. Example: offset 20 fetches 200, moves to
	 * 220, then a reply of 57 stops it. Only radio pages are written to the store, under
	 * mUsedCode.
	 */
	private class updateAllCountriesMedia extends AsyncTask<String, Integer, Integer>{
		@Override
		protected Integer doInBackground(String... urls) {
			Media med;
			int offset = MAX_LIM;
			if(mStationsList!=null) {
				offset = mStationsList.size();
			}
			int recv_count = 0;
			int lim = 200;
			while(mStationRequester!=null) {
				med = mStationRequester.getRemote(lim, offset);
				if(med==null) break;
				if(mStationRequester instanceof PodCastRequester) {
					PODCASTS[] podcast = med.getPODCASTS();
					recv_count = podcast.length;
					offset += lim;
				} else {
					RADIOS[] radios = med.getRADIOS();
					recv_count = radios.length;
					stationDao.updateFromServer(mUsedCode, radios);
					offset += lim;
				}
				if(recv_count < lim) {
					break;
				}
			}
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result){
			sendMessage(705, null);
		}
	}

	/**
	 * Popup items go through the same handler as the toolbar menu.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onOptionsItemSelected(item);
			return true;
		}
	};
	private void submenu(View v) {
		ViewUtilities.showSectionMenu(mActivity, v,R.menu.menu_section,subMenuItemListener);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.action_help:
				return true;
			case R.id.action_share:
				viewUtils.shareApp(getActivity());
				return true;
			case R.id.sortorder:
				sortMediaList();
				return true;
			case R.id.more:
				submenu(getActivity().findViewById(R.id.more));
				return false;
			case R.id.invitefriends:
				try {
					((BaseActivity)getActivity()).sendInvitationActivity();
				} catch (Exception e) { }
				return false;
			case R.id.shuffle:
				sendPrivateInit(604, null);
				return true;
			case R.id.submit_a_radio:
				submit_radio();
				return true;
			case R.id.aboutus:
				try {
					((BaseActivity)getActivity()).openPrivacy();
				} catch (Exception e) { }
				return false;
			case R.id.termsofuse:
				try {
					((BaseActivity)getActivity()).openTerms();
				} catch (Exception e) { }
				return false;
		}
		return false;
	}

	/**
	 * MSG_ID carries the id and PAYLOAD is added only when given; sending at the front of the
	 * queue makes it run before already queued messages.
	 */
	public void sendPrivateInit(int msg_id, Bundle payload) {
		Bundle b = new Bundle();
		b.putInt("MSG_ID", msg_id);
		if(payload!=null) {
			b.putBundle("PAYLOAD", payload);
		}
		Message msg = msgHandler.obtainMessage();
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);		
	}
	
	/**
	 * Takes the id from MSG_ID, falling back to msg.what when absent, which is how bus events from
	 * handleMessage arrive. Ids 306, 302, 603, 604 and 1000 are handled, and any other id is
	 * ignored.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			int msg_id = -1;
			Bundle payload = null;
			try {
				payload = msg.getData().getBundle("PAYLOAD");
				msg_id = msg.getData().getInt("MSG_ID", msg.what);
			} catch (Exception ex) {
				Log.d(TAG, "error: "+ex+"data"+msg.getData().toString());
			}
			switch(msg_id) {
				case 306:
					reload();
					break;
				case 302:
					getStationsFromServer(mUsedCode, false);
					break;
				case 603:
					if(payload!=null) {
						String code = payload.getString("CODE");
						if(code==null || code.equals(mUsedCode)) {//Reload when no code is given or it matches the used one.
							reload(); 
						}
					} else {
						reload();
					}
					break;
			
				case 604:
					shuffleStation();
					break;
				case 1000:
					handleCGM(payload);
					break;
			}
		}
	};

	private void submit_radio() {
		submitRadioDialog = new Dialog(getActivity());
		submitRadioDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		submitRadioDialog.setContentView(R.layout.dialog_submit_station);
		submitRadioDialog.setTitle(getString(R.string.dialog_submit_station_title));
		submitRadioDialog.setCancelable(true);
		TextView title = (TextView) submitRadioDialog.findViewById(R.id.dialogTitle);
		title.setText(getString(R.string.dialog_submit_station_title));
		
		Button submitButton = (Button)submitRadioDialog.findViewById(R.id.btn_yes);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean error = false;
				String estring = "Input is incorrect";
				ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
				SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
				ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
				
				EditText nameStationName = (EditText)submitRadioDialog.findViewById(R.id.station_name);
				String station_name = nameStationName.getText().toString();
				if(station_name.equals("")) {
					nameStationName.setError(ssbuilder);
					error = true;
				}
				
				EditText nameStationDesc = (EditText)submitRadioDialog.findViewById(R.id.station_desc);
				String station_desc = nameStationDesc.getText().toString();
				if(station_desc.equals("")) {
					nameStationDesc.setError(ssbuilder);
					error = true;
				}
				
				EditText nameStationGenre = (EditText)submitRadioDialog.findViewById(R.id.station_genre);
				String station_genre = nameStationGenre.getText().toString();
				
				EditText nameStationUrl = (EditText)submitRadioDialog.findViewById(R.id.station_url);
				String station_url = nameStationUrl.getText().toString();
				if(station_url.equals("") || station_url.equals("http://") || station_url.equals("http:/") || station_url.equals("http:") || station_url.equals("http:") || station_url.equals("http") ) {
					nameStationUrl.setError(ssbuilder);
					error = true;
				}
				if(!error) {
					submitRadioDialog.dismiss();
					submitStation(station_name, mUsedCode, station_desc, station_genre, station_url);
					Utils.showInfo(getActivity(), "Station submited. Thanks...");
				}
			}
		});
		
		Button cancelButton = (Button)submitRadioDialog.findViewById(R.id.btn_no);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRadioDialog.dismiss();
			}
		});
		
		submitRadioDialog.show();
	}

	/**
	 * The reply string "0" means success; any other reply, or none at all, is reported as a
	 * failure.
	 */
	private class stationSubmiter extends AsyncTask<String, Integer, Integer>{
		String resp;
		@Override
		protected Integer doInBackground(String... urls) {
			resp = mFeedManager.submitRadio(urls[0], urls[1], urls[2], urls[3], urls[4]);
			return 0;
		}
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "", "Sending request. Please wait...", true);
		}
		@Override
		protected void onPostExecute(Integer result){
			progressDialog.hide();
			if(resp!=null) {
				if(!(resp.equals("0"))) {
					Utils.showInfo(getActivity(), "Request failed!");
				} else {
					Utils.showInfo(getActivity(), "Request sucessful!");
				}
			} else {
				Utils.showInfo(getActivity(), "Request failed!");
			}
		}
	};
	
	/**
	 * The argument order must match the urls indices read in doInBackground; execute uses the
	 * default serial executor.
	 */
	protected void submitStation(String name, String country, String desc, String genre, String url) {
		new stationSubmiter().execute(name, country, desc, genre, url);
	}

	/**
	 * Opens the shuffle screen for the current code.
	 */
	public void shuffleStation() {
		// The shuffle screen receives mUsedCode under the "code" extra.
		Bundle args = new Bundle();
		args.putString("code", mUsedCode);
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShuffleActivity.class);
		intent.putExtras(args);
		startActivity(intent);
	}
	
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void processEvent(Messages event) {
		if(event!=null) {
			handleMessage(event.getId(), event.getPayload());
		}
	}
	
	@Override
	protected void handleMessage(int m_id, Bundle b) {
		Message msg = msgHandler.obtainMessage();
		msg.what = m_id;
		// The event's bundle is the payload msgHandler reads (a code for 603, for instance).
		Bundle data = new Bundle();
		data.putBundle("PAYLOAD", b);
		msg.setData(data);
		msgHandler.sendMessage(msg);
	}
	
	/**
	 * Redraws only when a payload came with the message and the adapter exists.
	 */
	public void handleCGM(Bundle b) {
		if(b!=null) {
			if(mStationAdapter!=null) {
				mStationAdapter.notifyDataSetChanged();
			}
		}
	}
}
