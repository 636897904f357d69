/*
 * Discover variant of the station screen. It only swaps in a grid item layout and the discover
 * station layout.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;

import com.sellenor.afriquelive.R;

public class DiscoverStationFragment extends StationFragment {
    public static BaseFragment newInstance(String param1, Bundle param2) {
        Bundle args = new Bundle();
        // The arguments take the same param1 and param2 shape that BaseFragment.onCreate reads.
        StationFragment fragment = new DiscoverStationFragment();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);

        return fragment;
    }

    public DiscoverStationFragment() {
        // Required empty public constructor
        super();
    }

    @Override
    protected int getAdapterRes() { return  R.layout.adapter_channel_grid; }

    @Override
    protected int getFragmentLayout() { return R.layout.fragment_discover_station; }
}
