/*
 * Discover variant of the home screen that replaces the inherited category loading with entries
 * from the discover channel table, and reports the discover title and layout.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;
import android.view.View;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.CategorieAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.models.Categorie;

import java.util.ArrayList;
import java.util.List;

public class DiscoverHomeFragment extends HomeFragment    {
    /**
     * Packs param1 and param2 in the keys BaseFragment.onCreate reads.
     */
    public static BaseFragment newInstance(String param1, Bundle param2) {
        Bundle args = new Bundle();

        DiscoverHomeFragment fragment = new DiscoverHomeFragment();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public DiscoverHomeFragment() {
        super();
    }

    @Override
    public int getTitle() {
        // Fixed title, so setTitle and the param1_int argument do not affect what this returns.
        return R.string.title_discover;
    }
    @Override
    protected int getFragmentLayout() { return R.layout.fragment_discover_home; }

    /* --- Categories --- */
    @Override
    protected void loadCategories() {
        loadBaseCategories();
    }
    private void loadBaseCategories() {
        List<Categorie> allItems = new ArrayList<>();
        // A title comes from a string resource, replaced by the CHANNELS_ALT value when present.
        // Any key whose lookups throw is skipped.
        for(String key : Config.CHANNELS_DISCOVER.keySet()) {
            try {
                String title = getString(Config.CHANNELS_DISCOVER.get(key));
                if (Config.CHANNELS_ALT.containsKey(key))
                    title = Config.CHANNELS_ALT.get(key);

                allItems.add(new Categorie(title, key, Config.CHANNELS_RES.get(key), Config.CHANNELS_GLYPH.get(key), Config.CHANNELS_FACE.get(key)));
            } catch (Exception e) {
            }
        }

        // Extra entry, padded so the item count stays odd
        allItems.add(new Categorie("", "", -1, true));
        // Four channels plus the filler make five, so nothing more is added; five plus the filler
        // make six, which gets a second filler for seven.
        if (allItems.size() % 2 == 0)
            allItems.add(new Categorie("", "", -1, true));

        if (mSubTitleCategorie != null) {
            mSubTitleCategorie.setVisibility(View.VISIBLE);
        }

        // The fragment itself is passed to the adapter, which may call back into it.
        CategorieAdapter rcAdapter = new CategorieAdapter(mActivity, allItems, this);
        rcAdapter.setHasStableIds(false);
        mCategoryView.setAdapter(rcAdapter);
    }

}
