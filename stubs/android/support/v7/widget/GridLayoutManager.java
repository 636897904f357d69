// Stand-in for the Android support library's GridLayoutManager: a LinearLayoutManager whose lines
// hold spanCount items of equal size each.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

	private final int mSpanCount;

	public GridLayoutManager(Context context, int spanCount) {
		super(context);
		// A span count under 1 is accepted here; the real one throws.
		mSpanCount = spanCount;
	}

	public int getSpanCount() {
		return mSpanCount;
	}

	@Override
	int spans() {
		return mSpanCount;
	}
}
