/*
 * Loads the recent stations for a code once and then serves them from memory. The first getRemote
 * call fetches 10 entries and turns their RADIOS into mStations. Once mStations is set, getRemote
 * returns null without calling FeedManager.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class RecentRequester implements StationRequester {

    Context mContext;
    FeedManager mFeedManager;
    MyStationDao mStationDao;
    String mCode;
    List<Station> mStations;
    public RecentRequester(Context context, String code) {
        mCode = code;
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager = new FeedManager(mContext);
    }
    @Override
    public List<Station> getLocal(int offset) {
        // Returns null before anything is loaded. After loading it returns the full list while the
        // offset is inside it; with 10 stations, offsets 0 to 9 return the list and 10 returns
        // null.
        return mStations != null && offset > mStations.size() - 1 ? null :  mStations;
    }

    @Override
    public Media getRemote(int limit, int offset) {
        Media med = null;
        if(mStations != null) {
        } else {
            // If this returns null or has no RADIOS, mStations stays null and the next call
            // fetches again.
            med = mFeedManager.getRecentProviderMedia(mCode, 10, 0);
            if(med != null) {
                RADIOS[] radios = med.getRADIOS();
                if(radios != null) {
                    mStations = Station.fromRadios(radios);
                }
            }
        }
        return med;
    }
}
