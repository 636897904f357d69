/*
 * Lists TV stations for one country code (mCode). loadFragment reads the first page from
 * MyStationDao. When the store is empty it shows a loading box and runs updateCountriesMedia,
 * which fetches one batch from FeedManager, stores it, and then starts updateAllCountriesMedia to
 * page through the rest. Scrolling near the end reads further pages from the DAO and appends them.
 * EventBus events, handleMessage calls and menu actions all pass through msgHandler, which
 * dispatches by id to refresh, reload, shuffle or a server fetch on the main thread.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.TVPlayerActivity;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.TVS;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TVStationFragment extends BaseFragment {
    private static final String TAG = TVStationFragment.class.getName();
    FeedViewUtils viewUtils;
    /**
     * Offset passed to getTVStationByCountry. reload resets it to 0, and the scroll listener sets
     * it to the number of rows shown.
     */
    int mOffset = 0;
    int itemsPerPage = 90;
    int radioListOffset = 90;


    OnStationClickListener listener = new OnStationClickListener() {
        @Override
        public void onClick(Station tvStation) {
            // StationAdapter itself opens TVPlayerActivity for a TV row.
        }

        @Override
        public void onReloadList(Station tvStation) {

        }
    };
    StationAdapter mStationAdapter;
    List<Station> mStationsList;
    MyStationDao stationDao;
    private FeedManager mFeedManager;

    /**
     * Popup submenu clicks go through onOptionsItemSelected, so both menus share one switch. Each
     * click is reported as handled.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onOptionsItemSelected(item);
            return true;
        }
    };

    /**
     * Ids arrive in two ways: sendPrivateInit puts "MSG_ID" in the data, and handleMessage puts
     * the id in msg.what. getInt with msg.what as the default covers both. If reading the data
     * throws, msg_id stays -1 and no case runs.
     */
    Handler msgHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = null;
            int msg_id = -1;

            try {
                bundle = msg.getData()
                        .getBundle("PAYLOAD");
                msg_id = msg.getData().getInt("MSG_ID", msg.what);
            }catch (Exception e)
            {
                Log.d(TAG, "error: "+e+ "data"+msg.getData().toString());
            }
            switch (msg_id) {

                case 1000:
                    handleCGM(bundle);
                    break;

                // The reload is skipped only when the payload names a different code. No payload,
                // or no "CODE" in it, reloads.
                case 603:
                    if (bundle != null) {
                        String code = bundle.getString("CODE");
                        if ((code != null) && (!code.equals(mCode)))
                            break;
                    }
                    reload();
                    break;
                case 604:
                    shuffleStation();
                    break;
                case 302:
                    getStationsFromServer(mCode);
                    break;
                case 306:
                    reload();
                    break;
            }
        }
    };

    public static BaseFragment newInstance(String param1, Bundle param2) {
        Bundle args = new Bundle();
        TVStationFragment fragment = new TVStationFragment();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public TVStationFragment() {
        // Required empty public constructor
    }


    @Override
    public int getTitle(){
        return R.string.media_type_title_tv;
    }

    ///////////////////////////////////
    //Lifecycle Management: Start
    ////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved "code" is preferred over the one in the arguments.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("code") != null)
                mCode = savedInstanceState.getString("code");

        } else {
            Bundle args = getArguments();
            if (args.getString("code") != null) {
                mCode = args.getString("code");
            }
        }
        // The helpers are built in onCreate so they exist before loadFragment, the menu handlers
        // and the background tasks use them.
        viewUtils = new FeedViewUtils(mContext);
        mFeedManager = new FeedManager(getActivity());
        stationDao = new MyStationDao(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_tvstations);


        setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void loadFragment(Bundle bundle) {
        // Only the first load reads the store; an existing list is reused. When the store has
        // nothing, the loading box stays up until updateCountriesMedia finishes and hides it.
        if(mStationsList == null) {
            mStationsList = stationDao.getTVStationByCountry(mCode, mOffset);
        }
        if (( mStationsList != null) && (!mStationsList.isEmpty()))
        {
            loadOnAdapter();
        }else {

            showLoadingBox();
            getStationsFromServer(mCode);
        }
    }

    @Override
    public void refresh() {
        if(mStationAdapter != null)
            mStationAdapter.notifyDataSetChanged();

    }

    @Override
    public void reload() {
        if(getActivity() != null){
            // Reload restarts at the first page. An empty result shows the load error instead of
            // clearing the rows.
            mOffset = 0;
            mStationsList = stationDao.getTVStationByCountry(mCode, mOffset);
            if(( mStationsList != null) && (!mStationsList.isEmpty()))
            {
                loadOnAdapter();
            } else {
                showMsgBox(R.string.load_tv_error);
            }
        }
    }

    private void loadOnAdapter() {
        // The adapter is created once with the no-op click listener, and later lists are swapped
        // in with setList.
        if (mStationAdapter == null){
                mStationAdapter = new StationAdapter(getActivity(), mStationsList, listener);
        } else {
            mStationAdapter.setList(mStationsList);
        }
        mListLayout.setAdapter(mStationAdapter);


        // Each call (a reload, each sort) replaces the scroll listener of the one before.
        mListLayout.clearOnScrollListeners();
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                int curSize = mStationAdapter.getItemCount();
               // The next page is read from the store after the rows shown.
               mOffset = curSize;
                List<Station> nextStations = stationDao.getTVStationByCountry( mCode, mOffset);
                // Rows go into the same list the adapter holds. For example, with 90 rows shown,
                // the store is read from offset 90 and any returned rows are announced as inserted
                // from position 90. An empty page adds nothing.
                if ((nextStations != null) && (!nextStations.isEmpty())){
                    mStationsList.addAll(nextStations);
                    mStationAdapter.notifyItemRangeInserted(curSize, mStationsList.size() - curSize);
                }
            }
        };
        mListLayout.addOnScrollListener(scrollListener);

    }


    ///////////////////////////////////
    //Local Propreties
    ////////////////////////////////
    private void playTVo(HashMap<String, String> aTv) {
        if (aTv != null) {
            Intent intent = new Intent(getActivity(), TVPlayerActivity.class);
            intent.putExtra("media", aTv);
            startActivity(intent);
        }

    }


    /**
     * Only the first call sorts by name, ignoring case, and then reverses the result, giving Z to
     * A. Each later call just reverses the current order, so calls alternate between A to Z and Z
     * to A.
     */
    private int SortOrder =0;
    public void sortMediaList() {
        if(mStationsList != null) {
            if (SortOrder == 0) {
                Collections.sort(mStationsList, new Comparator<Station>() {
                    @Override
                    public int compare(Station lhs, Station rhs) {
                        String nameleft = lhs.getName();
                        String nameRight = rhs.getName();
                        return nameleft.compareToIgnoreCase(nameRight);
                    }
                });
            }
            Collections.reverse(mStationsList);
            loadOnAdapter();
            SortOrder++;
        }
    }


    private void getStationsFromServer( String code){
        //Define the task to run on a thread
        updateCountriesMedia myTask = new updateCountriesMedia();
        // Where available, the task runs on the shared thread pool rather than the default serial
        // executor, so it is not queued behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            myTask.execute();
    }

    private void startCodeFullUpdate(){
        //Define the task to run on a thread
        updateAllCountriesMedia myTask = new updateAllCountriesMedia();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            myTask.execute();
    }

    ///////////////////////////////////
    //Local Menu: Start
    ////////////////////////////////
    private void submenu(View anchor) {
        ViewUtilities.showSectionMenu(mActivity,anchor, R.menu.menu_tvstation_sub, subMenuItemListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tvstation, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle goes through sendPrivateInit, which puts message 604 at the front of
        // msgHandler's queue before shuffleStation runs. The submenu popup is anchored to the
        // toolbar item's own view.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_ivt_submenu:
                View v = getActivity().findViewById(R.id.menu_ivt_submenu);
                submenu(v);
                return false;

            case R.id.menu_ivt_cgm:
                sortMediaList();
                return true;

            case R.id.menu_ivt_shuffle:
                sendPrivateInit(604, null);
                return true;
            case R.id.menu_ivt_shareapp:
                viewUtils.shareApp( getActivity());
                return true;

            case R.id.menu_ivt_invite:
                try {
                    ((BaseActivity)getActivity()).sendInvitationActivity();
                }catch (Exception e){};
                return false;
            case R.id.menu_ivt_reload:
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * The id goes into the data as "MSG_ID" and an optional payload under "PAYLOAD". The message
     * is placed at the front of the queue, so it is handled before messages already waiting.
     */
    public void sendPrivateInit( int msg_id, Bundle data){
        Bundle bundle = new Bundle();
        bundle.putInt("MSG_ID", msg_id);
        if(data != null){
            bundle.putBundle("PAYLOAD", data);
        }
        Message msg = msgHandler.obtainMessage(  );
        msg.setData(bundle);
        msgHandler.sendMessageAtFrontOfQueue( msg);
    }
    /**
     * Opens ShuffleActivity with the current country code under "code".
     */
    public void shuffleStation(){
        Bundle bundle = new Bundle();
        bundle.putString("code", mCode);

        Intent intent = new Intent();
        intent.setClass(getActivity(), ShuffleActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * EventBus delivers on the main thread. Each non-null event's id and payload are forwarded to
     * handleMessage and queued like any other message.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event){
        if ( event != null) {
            handleMessage(event.getId(), event.getPayload());
        }

    }


    @Override
    protected void handleMessage(int m_id, Bundle bundle) {
        // Unlike sendPrivateInit, this appends the message to the end of msgHandler's queue.
        Message msg = msgHandler.obtainMessage();
        // Here the id goes into msg.what and the bundle becomes the payload msgHandler reads.
        msg.what = m_id;
        Bundle data = new Bundle();
        data.putBundle("PAYLOAD", bundle);
        msg.setData(data);
        msgHandler.sendMessage(msg);
    }

    /**
     * Message 1000 redraws the rows only when it carries a payload.
     */
    public void handleCGM(Bundle bundle){
        if (bundle != null)
            refresh();
    }

    /**
     * Fetches pages of 20 starting at offset 20 and stores each one, stopping on a short page or a
     * null reply. For example, replies of 20, 20 and 7 items request offsets 20, 40 and 60, and
     * the loop ends after the third. When paging ends, message 705 is sent.
     */
    private class updateAllCountriesMedia extends AsyncTask<String, Integer, Integer> {
        protected Integer doInBackground(String... urls) {
            int offset = 20;
            int lim = 20;

            do {
                 {
                    Media med = mFeedManager.getProviderMediaTV( mCode, lim, offset);

                    if (med == null)
                        return 0;
                    TVS[] list = med.getTVS();
                    int recv_count = list.length;
                    stationDao.updateTVsFromServer(mCode, list);

                    offset += lim;
                    if (recv_count < lim) {break;}
                }
            } while (true);

            return 0;
        }

        protected void onPostExecute(Integer result) {

            sendMessage(705, null);
        }
    }


    private class updateCountriesMedia extends AsyncTask<String, Integer, Integer> {
        protected Integer doInBackground(String... urls) {
            // The number of rows already stored for the code sets the offset, so the fetch asks
            // for the 20 items after them. When nothing is stored, the offset is 0.
            List<HashMap<String, String>> sta = stationDao.getTVByCountry( mCode, 0);
            int offset =0;
            if (sta != null)
                offset = sta.size();
            Media med = mFeedManager.getProviderMediaTV(mCode, 20, offset);
            if (med != null){
                TVS[] tvs = med.getTVS();
                stationDao.updateTVsFromServer(mCode, tvs);
            }
            return 0;
        }

        /**
         * Runs on the main thread after the first batch is stored. It hides the loading box that
         * loadFragment showed, sends message 705, and starts the full paging update.
         */
        protected void onPostExecute(Integer result) {
            hideLoadingBox();
            sendMessage(705, null);
            startCodeFullUpdate();
        }
    }
}
