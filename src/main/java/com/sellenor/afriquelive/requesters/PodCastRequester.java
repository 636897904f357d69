/*
 * Builds a growing in-memory podcast list for one code. Each getRemote call downloads up to 200
 * more podcasts starting at mOffset, turns them into stations and appends them. It then fetches a
 * page of limit items that starts at the list's current size. getLocal serves the accumulated
 * list.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.PODCASTS;
import com.sellenor.afriquelive.models.Station;

import java.util.ArrayList;
import java.util.List;

public class PodCastRequester implements StationRequester {

    Context mContext;
    FeedManager mFeedManager;
    MyStationDao mStationDao;
    String mCode;
    List<Station> mPodcastList = new ArrayList<>();
    int mOffset = 0;

    public PodCastRequester(Context context, String code) {
        mCode = code;
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager = new FeedManager(mContext);
    }
    @Override
    public List<Station> getLocal(int offset) {
        // Returns the whole list rather than a slice, while the offset is inside it. For example,
        // with 200 stations offset 199 returns the list and offset 200 returns null.
        return offset >= mPodcastList.size() ? null : mPodcastList;
    }

    @Override
    public Media getRemote(int limit, int offset) {
        Media med = mFeedManager.getProviderMediaData(mCode, 200, mOffset);
        if(med != null) {
            PODCASTS[] podcast = med.getPODCASTS();
            mOffset += podcast.length;
            mPodcastList.addAll(Station.fromPodcasts(podcast, mCode));
        }
        return mFeedManager.getProviderMediaData(mCode, limit, mPodcastList.size());
    }
}
