package com.sellenor.afriquelive.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener for paged lists: when the last visible row comes within VISIBLE_THRESHOLD rows
 * of the end, it asks for the next page once through onLoadMore, then waits until the list has
 * grown before asking again. A list that shrinks (reloaded) starts over at page 0.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public static final int VISIBLE_THRESHOLD = 5;

    private final RecyclerView.LayoutManager mLayoutManager;
    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    /**
     * True at start, so no page is asked for before the first rows arrive; the first growth clears
     * it.
     */
    private boolean mLoading = true;

    public EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    /**
     * Loads page (1 for the first page after the one shown) of a list now holding
     * totalItemsCount rows.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        // With another layout manager the position stays 0, so a page is asked for only while the
        // list has fewer than VISIBLE_THRESHOLD rows.
        int lastVisibleItemPosition = 0;
        if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = 0;
            mPreviousTotalItemCount = totalItemCount;
            // An emptied list waits for its first rows; a shrunk but non-empty one may ask for
            // page 1 at once.
            mLoading = totalItemCount == 0;
        }
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }
        // Example: with 20 rows, last visible position 16 gives 21 > 20 and asks; position 15
        // gives 20 and does not.
        if (!mLoading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            mCurrentPage++;
            onLoadMore(mCurrentPage, totalItemCount, view);
            mLoading = true;
        }
    }
}
