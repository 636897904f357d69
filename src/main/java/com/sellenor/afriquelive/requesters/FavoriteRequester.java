/*
 * Lists favorite stations for a country code from MyStationDao only. getRemote always returns
 * null, so callers get data from getLocal alone.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class FavoriteRequester implements StationRequester {

    Context mContext;
    FeedManager mFeedManager;
    MyStationDao mStationDao;
    String mCode;

    public FavoriteRequester(Context context, String code) {
        mCode = code;
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager = new FeedManager(mContext);
    }
    @Override
    public List<Station> getLocal(int offset) {
        // Passes a fixed 90 together with the caller's offset. The code given to the constructor
        // is passed through unchanged.
        return mStationDao.getCountryFavorites(mCode, 90, offset);
    }

    @Override
    public Media getRemote(int limit, int offset) {
        return null;
    }
}
