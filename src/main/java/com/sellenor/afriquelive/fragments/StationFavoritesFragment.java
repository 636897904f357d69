/*
 * A StationFragment subclass whose factory stores p1 as "param1" and the bundle as "param2";
 * unlike the profile fragments, it sets no title or icon.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;

public class StationFavoritesFragment extends StationFragment
{
    public static BaseFragment newInstance(String p1, Bundle bundle)
    {
        Bundle args = new Bundle();

        BaseFragment fragment = new StationFavoritesFragment();

        args.putString("param1", p1);
        args.putBundle("param2", bundle);
        fragment.setArguments(args);
        return fragment;
    }


}
