// Stand-in for support-v4 r7's own NoSaveStateFrameLayout (this source class takes the place of the
// jar's): FragmentManager wraps each fragment view in one. The app was written for a later support
// library that adds a fragment's view to its container as it is, so fragments that keep their view
// and hand it back from onCreateView (HomeFragment, BaseFragment) return a view still held by the
// frame of their last showing; wrap takes it out of that frame before framing it again.
package android.support.v4.app;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class NoSaveStateFrameLayout extends FrameLayout {

	static ViewGroup wrap(View child) {
		if (child.getParent() instanceof ViewGroup) {
			((ViewGroup) child.getParent()).removeView(child);
		}
		NoSaveStateFrameLayout frame = new NoSaveStateFrameLayout(child.getContext());
		if (child.getLayoutParams() != null) {
			frame.setLayoutParams(child.getLayoutParams());
		}
		frame.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return frame;
	}

	public NoSaveStateFrameLayout(Context context) {
		super(context);
	}

	/** The fragment saves its views' state itself: the frame saves only its own. */
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		dispatchThawSelfOnly(container);
	}
}
