// Stand-in for the Android support library's DrawerLayout, on the platform's FrameLayout: the
// children with a left/right (start/end) layout_gravity are drawers, hidden until openDrawer shows
// them over the content; closeDrawer / closeDrawers or a touch beside the open drawer hide them
// again, and the DrawerListener hears each opening and closing.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	private DrawerListener mListener;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawerListener(DrawerListener listener) {
		mListener = listener;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (isDrawer(child))
			child.setVisibility(GONE);
	}

	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		// A missing drawer is ignored here; the real DrawerLayout throws.
		if (drawer == null || drawer.getVisibility() == VISIBLE)
			return;
		drawer.setVisibility(VISIBLE);
		drawer.bringToFront();
		if (mListener != null) {
			// The offset jumps straight to 1 (0 on closing) and onDrawerStateChanged is never
			// called, unlike the real animated drawer.
			mListener.onDrawerSlide(drawer, 1f);
			mListener.onDrawerOpened(drawer);
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null)
			close(drawer);
	}

	public void closeDrawers() {
		for (int i = 0; i < getChildCount(); i++) {
			if (isDrawer(getChildAt(i)))
				close(getChildAt(i));
		}
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == VISIBLE;
	}

	/** A touch beside an open drawer closes the drawers, as a tap on the real drawer's scrim does. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (isDrawer(child) && child.getVisibility() == VISIBLE
						&& (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
					closeDrawers();
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void close(View drawer) {
		if (drawer.getVisibility() != VISIBLE)
			return;
		drawer.setVisibility(GONE);
		if (mListener != null) {
			mListener.onDrawerSlide(drawer, 0f);
			mListener.onDrawerClosed(drawer);
		}
	}

	/** The side (Gravity.LEFT or RIGHT) a child sits on by its layout_gravity, else 0. */
	private int side(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == LayoutParams.UNSPECIFIED_GRAVITY)
			return 0;
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private boolean isDrawer(View child) {
		int side = side(child);
		return side == Gravity.LEFT || side == Gravity.RIGHT;
	}

	private View findDrawer(int gravity) {
		int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child) && side(child) == side)
				return child;
		}
		return null;
	}

	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}
}
