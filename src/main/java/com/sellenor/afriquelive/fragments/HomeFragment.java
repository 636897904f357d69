/*
 * Builds the home screen for one country code: a two-column grid of base channel categories, a
 * second grid of additional categories, a horizontal row of recently listened stations and a
 * horizontal most-viewed feed. onCreateView sets up the views, then either posts message 702 on a
 * first build or, when the retained instance already holds adapters, just refreshes them.
 * loadFragment fills the last-listened row and both category grids from the station DAO and then
 * posts message 706. The most-viewed feed arrives asynchronously through onGetMostView after
 * loadMostView asks the feed manager, and category taps are forwarded to the hosting BaseActivity.
 */
package com.sellenor.afriquelive.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.CategorieAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.LastStationAdapter;
import com.sellenor.afriquelive.adapters.MostReadFeedAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnCategoryClickListener;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.MostView;
import com.sellenor.afriquelive.models.MostViewData;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends BaseFragment implements OnCategoryClickListener {

    private GridLayoutManager lLayout;
    CategorieAdapter mAddCatAdapter;
    MostReadFeedAdapter mMostReadFeedAdapter;
    CategorieAdapter mBaseCatAdapter;
    LastStationAdapter mLastStationAdapter;
    /**
     * Last-listened stations, written by the background task in loadListenLast and read on the
     * main thread in its onPostExecute.
     */
    List<Station> mListenLast;
    MyStationDao stationDao;
    /**
     * Size of the DAO's most-listened list for mCode, computed in initViews.
     */
    int mListenLastCount = 0;
    /**
     * Number of stations the DAO returns for mCode with a second argument of 0; loadCategories
     * shows the additional-category grid only when this is above zero.
     */
    int mStationsCount = 0;
    private FeedManager mFeedManager;


    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static BaseFragment newInstance(String param1, Bundle param2) {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public int getTitle() {
        return R.string.music_hp;
    }

    @Override
    public int getTitleIcon() {
        return R.drawable.ic_home_white;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, and in either case mCode keeps its
        // previous value when no "code" key is present.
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
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_home;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(getFragmentLayout());
        mFeedManager = new FeedManager(getActivity());
        stationDao = new MyStationDao(getActivity());
        setHasOptionsMenu(true);
        // Because the instance is retained across configuration changes, mainView and the adapters
        // survive; that is why inflation below is skipped when mainView already exists and why
        // mBaseCatAdapter is checked afterwards.
        setRetainInstance(true);
        mInflater = inflater;
        mActivity = getActivity();
        mContext = getActivity();
        if (mainView == null) {
            mainView = inflater.inflate(getRootLayout(), container, false);
        }
        mSettings = Settings.getInstance(mActivity);
        mFeedMan = new FeedManager(mActivity);
        mVu = new ViewUtilities();
        initViews();
        // A null base-category adapter means categories were never loaded, so message 702 starts a
        // load; otherwise the retained data is already in place, and only the loading box that
        // initViews just showed is hidden before the adapters are notified.
        if (mBaseCatAdapter == null) sendMessage(702, mBundle);
        else {
            hideLoadingBox();
            updateAdapters();
        }
        return mainView;
    }

    @Override
    protected void initViews() {
        super.initViews();

        lLayout = new GridLayoutManager(mActivity, 2);
        if (mCategoryView != null) {
            mCategoryView.setHasFixedSize(true);
            mCategoryView.setLayoutManager(lLayout);
            mCategoryView.setNestedScrollingEnabled(false);
        }
        // Each RecyclerView needs its own layout manager, because RecyclerView rejects a
        // LayoutManager already attached to another view, so a fresh GridLayoutManager is created
        // for the second grid.
        lLayout = new GridLayoutManager(mActivity, 2);
        if (mCategoryAddView != null) {
            mCategoryAddView.setHasFixedSize(true);
            mCategoryAddView.setLayoutManager(lLayout);
            mCategoryAddView.setNestedScrollingEnabled(false);
        }

        if (mListLayout != null) {
            mListLayout.addItemDecoration(new MarginDecoration(mActivity));
            mListLayout.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mListLayout.setLayoutManager(layoutManager);
        }

        if (mMostReadList != null) {
            mMostReadList.addItemDecoration(new MarginDecoration(mActivity));
            mMostReadList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mMostReadList.setLayoutManager(layoutManager);
        }
        // The DAO is queried once for the null check and again for the size; the same happens for
        // the most-listened count below.
        if (stationDao.getStationByCountry(mCode, 0) != null) {
            mStationsCount = stationDao.getStationByCountry(mCode, 0).size();
        }
        if (stationDao.getMostListen(mCode, 0) != null) {
            mListenLastCount = stationDao.getMostListen(mCode, 0).size();
        }

        // The loading box is shown on every view creation; loadFragment or the retained path in
        // onCreateView hides it again.
        showLoadingBox();

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any exception while setting the title, including one from a detached fragment with
            // no activity, is ignored.
            getActivity().setTitle(getTitle());
        } catch (Exception e) {

        }
    }

    @Override
    public void onGetMostView(MostViewData data) {
        // An absent, null or empty most-view array hides the whole most-read block instead of
        // showing an empty row.
        if (data == null || data.getMostView() == null || data.getMostView().length == 0) {
            if (mMostReadBlock != null) {
                mMostReadBlock.setVisibility(View.GONE);
            }
        } else {
            loadMostViewFeed(data);
        }
    }

    private void loadMostViewFeed(MostViewData data) {

        if (data == null || data.getMostView() == null || data.getMostView().length == 0) {
            if (mMostReadBlock != null) {
                mMostReadBlock.setVisibility(View.GONE);
            }
        } else {
            if (mMostReadBlock != null && mMostReadList != null) {
                mMostReadBlock.setVisibility(View.VISIBLE);
                MostView[] most_view = data.getMostView();
                // Arrays.asList gives a fixed-size list backed by the array, so the adapter sees
                // the same MostView objects.
                List<MostView> list = Arrays.asList(most_view);
                mMostReadFeedAdapter = new MostReadFeedAdapter(getActivity(), list);
                mMostReadList.setAdapter(mMostReadFeedAdapter);
                // Logs a snapshot of the image loader's statistics for debugging.
                Log.d("Picasso Stats", ImageHandler.getSharedInstance(getActivity()).getSnapshot().toString());
            }
        }
    }

    private void loadListenLast() {
        // The DAO read runs on a background thread in doInBackground; the result is handed over
        // through the mListenLast field, and the task's own return value is always null.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                mListenLast = stationDao.getLastListen();
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // The fragment may have been detached while the query ran, so no views are touched
                // and no adapter is created without an activity.
                if (getActivity() == null) return;
                if (mListenLast == null || mListenLast.isEmpty()) {
                    mSubtitle.setVisibility(View.GONE);
                } else {
                    mSubtitle.setVisibility(View.VISIBLE);
                }
                // The adapter is replaced on every run, including when the list is empty; only the
                // subtitle's visibility tracks emptiness.
                mLastStationAdapter = new LastStationAdapter(getActivity(), mListenLast);
                mListLayout.setAdapter(mLastStationAdapter);
                super.onPostExecute(s);
            }
        }.execute();
    }

    protected void loadCategories() {
        loadBaseCategories();
        // The station count is queried again here rather than reused from initViews; with zero
        // stations for the country, the additional grid is never filled.
        if (stationDao.getStationByCountry(mCode, 0) != null) {
            mStationsCount = stationDao.getStationByCountry(mCode, 0).size();
        }
        if (mStationsCount > 0) {
            loadAdditionalCategories();
        }
    }

    private void loadAdditionalCategories() {

        List<Categorie> allItems = new ArrayList<>();

        for (String code : Config.CHANNELS_ADD.keySet()) {

            // Any exception while building one entry drops only that entry, and the loop continues
            // with the next code.
            try {
                allItems.add(new Categorie(
                        getString(Config.CHANNELS_ADD.get(code)),
                        code,
                        Config.CHANNELS_RES.get(code), Config.CHANNELS_GLYPH.get(code), 0
                ));
            } catch (Exception e) {

            }
        }
        if (mSubTitleCategorieAdd != null) {
            mSubTitleCategorieAdd.setVisibility(View.VISIBLE);
        }
        mAddCatAdapter = new CategorieAdapter(mActivity, allItems, this);
        mAddCatAdapter.setHasStableIds(false);
        mCategoryAddView.setAdapter(mAddCatAdapter);
    }

    private void loadBaseCategories() {
        // Returns early when detached, because getString below needs the fragment to be attached.
        if (getActivity() == null) return;
        List<HashMap<String, String>> mTVs = stationDao.getTVByCountry(mCode);
        int tv_count = 0;
        if (mTVs != null) tv_count = mTVs.size();
        List<Categorie> allItems = new ArrayList<>();
        for (String code : Config.CHANNELS.keySet()) {
            String name = getString(Config.CHANNELS.get(code));
            // A CHANNELS_ALT entry replaces the resource name with a literal string.
            if (Config.CHANNELS_ALT.containsKey(code)) {
                name = Config.CHANNELS_ALT.get(code);
            }
            // The AL7 category is left out when the DAO has no TV entries for this country.
            if (code.equals("AL7") && tv_count == 0) {
                continue;
            }
            allItems.add(new Categorie(
                    name,
                    code,
                    Config.CHANNELS_RES.get(code), Config.CHANNELS_GLYPH.get(code), Config.CHANNELS_FACE.get(code)
            ));
        }
        // One filler Categorie is always appended, plus a second when the count is then even, so
        // the grid always ends with an odd number of items: 5 channels plus one filler make 6, so
        // another filler gives 7, while 4 channels plus one filler give 5 and stop there.
        allItems.add(new Categorie("", "", -1, true));
        if (allItems.size() % 2 == 0) {
            allItems.add(new Categorie("", "", -1, true));
        }
        if (mSubTitleCategorie != null) {
            mSubTitleCategorie.setVisibility(View.VISIBLE);
        }

        mBaseCatAdapter = new CategorieAdapter(mActivity, allItems, this);
        mBaseCatAdapter.setHasStableIds(false);
        mCategoryView.setAdapter(mBaseCatAdapter);
    }

    /**
     * Refreshes the adapters kept by a retained instance; the most-read adapter is not included.
     */
    private void updateAdapters() {


        if (mBaseCatAdapter != null) {
            mBaseCatAdapter.notifyDataSetChanged();
        }
        if (mLastStationAdapter != null) {
            mLastStationAdapter.notifyDataSetChanged();
        }
        if (mAddCatAdapter != null) {
            mAddCatAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void loadFragment(Bundle bundle) {
        // The loading box is hidden before the loads start, and the last-listened row fills in
        // later when its background task completes.
        super.hideLoadingBox();
        loadListenLast();
        loadCategories();
        // Message 706 is not handled by this class's handleMessage, so it falls through to the
        // base handler.
        sendMessage(706, mBundle);
    }

    @Override
    protected void loadMostView() {
        // This fragment is passed as the listener, so the result comes back through onGetMostView.
        mFeedMan.get_most_views_feed(mCode, this);
    }

    @Override
    protected void handleMessage(int m_id, Bundle bundle) {
        switch (m_id) {
            case 704:
                // get stations
                loadListenLast();
                break;
            default:
                super.handleMessage(m_id, bundle);
        }
    }

    @Override
    public void onFindUsersProfile(UsersRequest data) {

    }

    @Override
    public void onCommentsResponse(MessagesResponse data) {

    }

    @Override
    public void onCategoryClick(Categorie categorie) {
        // Taps are ignored when the fragment is detached or when the host is not a BaseActivity.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onCategoryClick(categorie);
        }
    }

}
