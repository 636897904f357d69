/*
 * Shows the recently listened stations in one horizontal list. loadFragment reads them from a new
 * station DAO on a background thread, then, back on the main thread, replaces the list adapter and
 * shows the subtitle only when there is at least one station. Message 704 repeats that load.
 */
package com.sellenor.afriquelive.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.LastStationAdapter;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.List;

public class ListenLastFragment extends BaseFragment{
    LastStationAdapter mLastStationAdapter;
    List<Station> mListenLast;

    public ListenLastFragment() {

    }

    public static BaseFragment newInstance(String param1, Bundle param2) {
        Bundle args = new Bundle();
        ListenLastFragment fragment = new ListenLastFragment();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitle() {
        return R.string.stations;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen before delegating to the base onCreateView.
        setRootLayout(R.layout.fragment_my_stations);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Stations scroll sideways in a single row, with spacing between items from
        // MarginDecoration.
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mListLayout.setLayoutManager(layoutManager);


    }

    @Override
    protected void loadFragment(Bundle bundle) {
        // A fresh DAO is created for each load; the background task stores its result in
        // mListenLast, and the task's own return value is always null.
        final MyStationDao dao = new MyStationDao(getActivity());
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                mListenLast = dao.getLastListen();
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // A null or empty result hides the subtitle, but the adapter is still replaced so
                // the list reflects the new result.
                if (mListenLast == null || mListenLast.isEmpty()) {
                    mSubtitle.setVisibility(View.GONE);
                } else {
                    mSubtitle.setVisibility(View.VISIBLE);
                }
                mLastStationAdapter = new LastStationAdapter(getActivity(), mListenLast);
                mListLayout.setAdapter(mLastStationAdapter);
                super.onPostExecute(s);
            }
        }.execute();
    }

    @Override
    protected void handleMessage(int m_id, Bundle bundle) {
        switch (m_id) {
            case 704:
                // get stations
                loadFragment(mBundle);
                break;
            default:
                super.handleMessage(m_id, bundle);
        }
    }
}
