// Stand-in for the Android support library's SwipeRefreshLayout, on the platform's FrameLayout: a
// downward pull while its content is scrolled to the top calls the OnRefreshListener and shows a
// spinning progress bar, which setRefreshing(false) hides again.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

	private static final int TRIGGER_DP = 64;

	private final ProgressBar mProgress;
	private final int mTouchSlop;
	private final int mTriggerDistance;
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private float mDownY = -1;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTriggerDistance = (int) (TRIGGER_DP * getResources().getDisplayMetrics().density);
		mProgress = new ProgressBar(context);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** Colours the progress bar with the first of the given colours. */
	public void setColorSchemeResources(int... colorResIds) {
		// The real widget cycles through all the colours.
		if (colorResIds.length > 0)
			mProgress.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
	}

	/** Shows or hides the progress bar; the listener is called only by the user's pull. */
	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mProgress.setVisibility(refreshing ? VISIBLE : GONE);
		if (refreshing)
			mProgress.bringToFront();
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	private boolean canChildScrollUp() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mProgress && child.canScrollVertically(-1))
				return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = canChildScrollUp() || mRefreshing ? -1 : ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			return mDownY >= 0 && ev.getY() - mDownY > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = canChildScrollUp() || mRefreshing ? -1 : ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Nothing shows during the pull, unlike the real widget's spinner that follows the
			// finger.
			if (mDownY >= 0 && ev.getY() - mDownY > mTriggerDistance) {
				setRefreshing(true);
				if (mListener != null)
					mListener.onRefresh();
			}
			mDownY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		}
		return mDownY >= 0;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
