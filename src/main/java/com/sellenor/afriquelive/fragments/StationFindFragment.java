/*
 * Shows station search results: text typed or submitted in the options-menu search view goes to
 * findStation, which queries MyStationDao and hands a non-empty result to a StationAdapter on a
 * vertical RecyclerView. Each load also asks FeedManager for metadata for mCode. Each metadata
 * reply refreshes the rows and, while the fragment is started, re-arms a 30-second timer whose
 * runnable requests metadata again. That request is made only if the settings enable the metadata
 * looper and the fragment's menu is visible, so the polling chain stops whenever either is off.
 */
package com.sellenor.afriquelive.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StationFindFragment  extends BaseFragment implements SearchView.OnQueryTextListener {
    StationAdapter mStationAdapter;
    List<Station> mStationsList;
    MyStationDao stationDao;
    /**
     * Written by setMenuVisibility on the main thread and read by the timer runnable, so polling
     * is skipped while the menu is hidden.
     */
    AtomicBoolean isFragmentVisible = new AtomicBoolean(false);
    /**
     * Between onStart and onStop; a metadata reply arriving outside it schedules no poll.
     */
    boolean mStarted = false;

    int mOffset = 0;
    Handler mMetaTimeoutHandler = new Handler();
    /**
     * If this run requests nothing, no reply comes back to re-arm the timer, so polling resumes
     * only on the next onStart or list load.
     */
    private Runnable mMetaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (Settings.getInstance(StationFindFragment.this.getActivity()).isMetaDataLooperEnabled() &&
                    isFragmentVisible.get()) {
                updateMeta();
            }
        }
    };
    private FeedManager mFeedManager;
    FeedManager.MetaDataListener mMetaDataListener = new FeedManager.MetaDataListener() {
        @Override
        public void onMetaDataReceived(String key, Map<String, String> metadata) {
            // Each metadata reply schedules the next poll 30 seconds later, so polling continues
            // in a chain for as long as replies keep arriving while the fragment is started.
            if (mStarted)
                restartMetadataTimer();
            if (mStationAdapter != null) {
                mStationAdapter.notifyDataSetChanged();
            }
        }
    };


    public StationFindFragment() {
        super();
    }


    @Override
    public int getTitle() {
        return R.string.media_type_title_tv;
    }

    @Override
    public int getTitleIcon() {
        return R.mipmap.ic_search_stations;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved "code" is preferred over the arguments. When neither has one, mCode keeps its
        // inherited value.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("code") != null)
                mCode = savedInstanceState.getString("code");

        } else {
            Bundle args = getArguments();
            if (args != null && args.getString("code") != null) {
                mCode = args.getString("code");
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setRootLayout(R.layout.fragment_station_find);
        // Both helpers are created here so that findStation, loadOnAdapter and updateMeta, which
        // run later, can use them.
        mFeedManager = new FeedManager(getActivity());
        stationDao = new MyStationDao(getActivity());
        // Without this, onCreateOptionsMenu is not called and the search view is never wired to
        // this listener.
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
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // We only want this fragment to refresh when it is visible.
            isFragmentVisible.set(true);
        } else {
            isFragmentVisible.set(false);
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        // Set before the timer is armed so that a reply arriving from here on keeps the chain
        // going.
        mStarted = true;
        restartMetadataTimer();
    }

    @Override
    public void onStop() {
        // Cleared first so that a reply arriving after the pending run is removed cannot re-arm
        // it.
        mStarted = false;
        stopMetadataTimer();
        super.onStop();
    }


    private void restartMetadataTimer()
    {
        // Removing before posting keeps at most one pending run. A reply that arrives while a run
        // is queued pushes it back a full 30000 ms instead of adding a second one.
        stopMetadataTimer();
        mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30000);
    }

    private void stopMetadataTimer()
    {
        mMetaTimeoutHandler.removeCallbacks(mMetaTimeoutRunnable);
    }


    @Override
    protected void loadFragment(Bundle bundle) {
        // Starts the adapter on an empty list. Rows appear only after a search finds matches.
        if (mStationsList == null) {
            mStationsList = new LinkedList<Station>();
        }
        loadOnAdapter();
    }
    /**
     * The DAO result always replaces mStationsList, but only a non-empty one reaches the adapter,
     * so a search with no match leaves the previous rows on screen. Returning false then lets the
     * SearchView carry out its default submit action.
     */
    protected synchronized boolean findStation(String station) {
         mStationsList = stationDao.findStation(station);
        boolean retVal = false;
            if ((mStationsList != null) && (!mStationsList.isEmpty()))
            {
            retVal = true;
            loadOnAdapter();

        }
        return retVal;
    }

    private void updateMeta(){
        if(mFeedManager != null)
            mFeedManager.getMetaData(mCode, mMetaDataListener);
    }

    private void loadOnAdapter() {
        // Without an attached activity nothing is built. The adapter is created once with no click
        // listener, and later results are swapped in with setList.
        if(getActivity() != null) {
            if (mStationAdapter == null) {
                mStationAdapter = new StationAdapter(getActivity(), mStationsList, null);
            } else {
                mStationAdapter.setList(mStationsList);
            }
            mListLayout.setAdapter(mStationAdapter);
            mStationAdapter.notifyDataSetChanged();
            // Every list load also asks for fresh metadata; the reply refreshes the rows and
            // re-arms the timer.
            updateMeta();
        }
    }


    @Override
    public void refresh() {
        if(mStationAdapter != null)
            mStationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_station_find, menu);
        // The search item is wired only when it exists in the inflated menu and the fragment has
        // an activity.
        if (null != mActivity && menu.findItem(R.id.station_search) != null) {

            SearchManager searchManager =
                    (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchMenuItem = menu.findItem(R.id.station_search);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(mActivity.getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return findStation( query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Searching while typing starts at four characters: "abcd" queries the store, while "abc"
        // returns false and changes nothing.
        if(newText.length() > 3)
            return findStation(newText);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || mActivity == null)
            return false;

        switch (item.getItemId()) {

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void handleMessage(int m_id, Bundle bundle) {
        super.handleMessage( m_id, bundle);
    }

}
