package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts the same small margin (4dp) around every item of a list or grid.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

    private final int mMargin;

    public MarginDecoration(Context context) {
        // 4dp converted to pixels once, truncated by the int cast. For example, 8px at density
        // 2.0.
        mMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every side gets the margin, so two neighbouring items sit two margins apart while the
        // list edge gets one.
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
