package com.evrolor.expandablelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout whose content can be expanded (shown) and collapsed (hidden). The layout attributes
 * canExpand (default true) and startExpanded (default false) say whether it may expand at all
 * and how it starts.
 */
public class ExpandableLayout extends FrameLayout {

    private boolean canExpand = true;
    private boolean expanded = false;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        canExpand = a.getBoolean(R.styleable.ExpandableLayout_canExpand, true);
        expanded = a.getBoolean(R.styleable.ExpandableLayout_startExpanded, false);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation is done, so the start state is applied here, without
        // fading. With startExpanded false every child starts GONE.
        setExpanded(expanded, false);
    }

    public void toggleExpansion() {
        setExpanded(!expanded, true);
    }

    /**
     * Expanding does nothing when canExpand is off. With animate, expanded content fades in.
     */
    public void setExpanded(boolean expand, boolean animate) {
        // Collapsing is always allowed. A refused expand leaves expanded unchanged, so
        // toggleExpansion keeps asking to expand.
        if (expand && !canExpand)
            return;
        expanded = expand;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(expand ? VISIBLE : GONE);
            if (expand && animate) {
                // Starts from transparent so the 200 ms fade always runs from 0.
                child.setAlpha(0f);
                child.animate().alpha(1f).setDuration(200).start();
            } else {
                // Every other case leaves each child fully opaque.
                child.setAlpha(1f);
            }
        }
    }
}
