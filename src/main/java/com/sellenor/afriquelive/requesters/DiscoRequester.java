/*
 * Supplies stations for one code from two sources. getLocal pages through stations stored under
 * mCode by MyStationDao. getRemote makes a single remote request for the provider and code, so
 * only the first page comes from the network.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class DiscoRequester implements StationRequester{

    Context mContext;
    FeedManager mFeedManager;
    MyStationDao mStationDao;
    String mCode;
    String mProvider;
    public DiscoRequester(Context context, String provider, String code) {
        mCode = code;
        mContext = context;
        mProvider = provider;
        mStationDao = new MyStationDao(mContext);
        mFeedManager = new FeedManager(mContext);
    }
    @Override
    public List<Station> getLocal(int offset) {
        return mStationDao.getStationsByCode(mCode, offset);
    }

    @Override
    public Media getRemote(int limit, int offset) {
        // The limit argument is not used. Offset 0 asks for 40 items starting at 0, and any
        // positive offset returns null.
        return offset > 0 ? null : mFeedManager.getProviderMedia(mProvider, mCode, 40, 0);
    }
}
