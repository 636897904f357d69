// Stand-in for the Android support library's LinearLayoutManager: tells the RecyclerView stand-in to
// lay its items out in one vertical or horizontal line, and reports which positions show.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
	public static final int VERTICAL = RecyclerView.VERTICAL;

	private int mOrientation = VERTICAL;

	public LinearLayoutManager(Context context) {
	}

	public void setOrientation(int orientation) {
		if (orientation == mOrientation)
			return;
		mOrientation = orientation;
		if (mRecyclerView != null)
			mRecyclerView.setLayoutManager(this);
	}

	@Override
	int orientation() {
		return mOrientation;
	}

	/** The first adapter position whose view shows, or RecyclerView.NO_POSITION. */
	public int findFirstVisibleItemPosition() {
		return mRecyclerView == null ? RecyclerView.NO_POSITION : mRecyclerView.findVisible(true);
	}

	/** The last adapter position whose view shows, or RecyclerView.NO_POSITION. */
	public int findLastVisibleItemPosition() {
		return mRecyclerView == null ? RecyclerView.NO_POSITION : mRecyclerView.findVisible(false);
	}
}
