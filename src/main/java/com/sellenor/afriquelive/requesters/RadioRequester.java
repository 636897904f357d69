/*
 * Pairs a local and a remote source for the same code. getLocal reads stations stored under mCode
 * through MyStationDao, and getRemote asks FeedManager for a page of provider data. Both pass the
 * caller's paging values straight through, and no state is kept between calls.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class RadioRequester implements StationRequester{

    Context mContext;
    FeedManager mFeedManager;
    MyStationDao mStationDao;
    String mCode;
    public RadioRequester(Context context, String code) {
        mCode = code;
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager = new FeedManager(mContext);
    }

    @Override
    public List<Station> getLocal(int offset) {
        return mStationDao.getStationsByCode(mCode, offset);
    }

    @Override
    public Media getRemote(int limit, int offset) {
        return mFeedManager.getProviderMediaData(mCode, limit, offset);
    }
}
