// Stand-in for the Android support library's RecyclerView (android.support.v7.widget), built on the
// platform's ScrollView / HorizontalScrollView and LinearLayout. Every item the adapter gives gets a
// ViewHolder of its view type and is bound at its position (holders are kept per position, not
// recycled); the items are laid out in lines of the layout manager's span count along its orientation,
// with the item decorations' offsets as margins, and the scroll listeners hear each scroll.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends FrameLayout {

	public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
	public static final int VERTICAL = LinearLayout.VERTICAL;
	public static final int NO_POSITION = -1;

	Adapter mAdapter;
	LayoutManager mLayout;
	final ArrayList<ViewHolder> mHolders = new ArrayList<>();
	private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();
	private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
	private final State mState = new State();
	private FrameLayout mScroller;
	private LinearLayout mContent;
	private int mPendingPosition = NO_POSITION;
	private int mFirstSeen = NO_POSITION, mLastSeen = NO_POSITION;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		if (mAdapter != null)
			mAdapter.mViews.remove(this);
		while (!mHolders.isEmpty())
			drop(mHolders.remove(mHolders.size() - 1));
		mAdapter = adapter;
		if (adapter != null)
			adapter.mViews.add(this);
		dataSetChanged();
	}

	public void setLayoutManager(LayoutManager layout) {
		if (mLayout != null)
			mLayout.mRecyclerView = null;
		mLayout = layout;
		layout.mRecyclerView = this;
		setUpScroller();
	}

	/** A size hint for the real widget; every item is laid out here anyway. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	/** A cache hint for the real widget; holders are kept for every position here. */
	public void setItemViewCacheSize(int size) {
	}

	public void addItemDecoration(ItemDecoration decor) {
		mDecorations.add(decor);
		layoutItems();
	}

	public void addOnScrollListener(OnScrollListener listener) {
		mScrollListeners.add(listener);
	}

	public void clearOnScrollListeners() {
		mScrollListeners.clear();
	}

	/** Scrolls so that the item at this position starts the visible part, once laid out. */
	public void scrollToPosition(int position) {
		if (position < 0 || position >= mHolders.size())
			return;
		mPendingPosition = position;
		requestLayout();
	}

	@Override
	public void scrollBy(int x, int y) {
		if (mScroller != null)
			mScroller.scrollBy(x, y);
	}

	/**
	 * canScrollHorizontally is not overridden, so it stays false even in horizontal mode, unlike
	 * the real widget.
	 */
	@Override
	public boolean canScrollVertically(int direction) {
		return mScroller != null && mScroller.canScrollVertically(direction);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mScroller != null && mPendingPosition != NO_POSITION && mPendingPosition < mHolders.size()) {
			int start = itemStart(mHolders.get(mPendingPosition).itemView);
			if (isVertical())
				mScroller.scrollTo(0, start);
			else
				mScroller.scrollTo(start, 0);
		}
		mPendingPosition = NO_POSITION;
		// As the real widget does, a layout that changes the range of visible items is reported
		// to the scroll listeners as a scroll of (0, 0).
		int first = findVisible(true), last = findVisible(false);
		if (first != mFirstSeen || last != mLastSeen) {
			mFirstSeen = first;
			mLastSeen = last;
			// Posted to run after this layout, where the real widget calls the listeners during
			// it.
			post(new Runnable() {
				@Override
				public void run() {
					dispatchScrolled(0, 0);
				}
			});
		}
	}

	private void dispatchScrolled(int dx, int dy) {
		for (OnScrollListener listener : new ArrayList<>(mScrollListeners))
			listener.onScrolled(this, dx, dy);
	}

	private boolean isVertical() {
		return mLayout.orientation() == VERTICAL;
	}

	private void setUpScroller() {
		for (ViewHolder holder : mHolders)
			detach(holder.itemView);
		removeAllViews();
		boolean vertical = isVertical();
		mScroller = vertical ? new ScrollView(getContext()) : new HorizontalScrollView(getContext());
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		mScroller.addView(mContent, vertical
				? new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
				: new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mScroller.setOnScrollChangeListener(new OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
				dispatchScrolled(x - oldX, y - oldY);
			}
		});
		addView(mScroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layoutItems();
	}

	/** Puts every holder's view in the content, in lines of the layout manager's span count. */
	private void layoutItems() {
		if (mContent == null)
			return;
		for (ViewHolder holder : mHolders)
			detach(holder.itemView);
		mContent.removeAllViews();
		boolean vertical = isVertical();
		int spans = mLayout.spans();
		LinearLayout line = null;
		for (int i = 0; i < mHolders.size(); i++) {
			ViewHolder holder = mHolders.get(i);
			LinearLayout.LayoutParams lp = itemParams(holder);
			if (spans == 1) {
				mContent.addView(holder.itemView, lp);
				continue;
			}
			if (i % spans == 0) {
				line = new LinearLayout(getContext());
				line.setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
				line.setWeightSum(spans);
				mContent.addView(line, vertical
						? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
						: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			}
			if (vertical)
				lp.width = 0;
			else
				lp.height = 0;
			lp.weight = 1;
			line.addView(holder.itemView, lp);
		}
	}

	/** The item's own layout params (as inflated) plus the decorations' offsets as margins. */
	private LinearLayout.LayoutParams itemParams(ViewHolder holder) {
		ViewGroup.LayoutParams given = holder.mGivenParams;
		LinearLayout.LayoutParams lp;
		if (given instanceof MarginLayoutParams)
			lp = new LinearLayout.LayoutParams((MarginLayoutParams) given);
		else if (given != null)
			lp = new LinearLayout.LayoutParams(given);
		else
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Rect offsets = new Rect();
		for (ItemDecoration decor : mDecorations) {
			offsets.setEmpty();
			decor.getItemOffsets(offsets, holder.itemView, this, mState);
			lp.leftMargin += offsets.left;
			lp.topMargin += offsets.top;
			lp.rightMargin += offsets.right;
			lp.bottomMargin += offsets.bottom;
		}
		return lp;
	}

	private static void detach(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(view);
	}

	/** Where the item starts along the scrolling axis, in the content's coordinates. */
	private int itemStart(View view) {
		boolean vertical = isVertical();
		int start = vertical ? view.getTop() : view.getLeft();
		View parent = (View) view.getParent();
		if (parent != mContent)
			start += vertical ? parent.getTop() : parent.getLeft();
		return start;
	}

	/** The first (or last) position whose view shows in the scrolled window, else NO_POSITION. */
	int findVisible(boolean first) {
		if (mScroller == null)
			return NO_POSITION;
		boolean vertical = isVertical();
		int from = vertical ? mScroller.getScrollY() : mScroller.getScrollX();
		int to = from + (vertical ? mScroller.getHeight() : mScroller.getWidth());
		int count = mHolders.size();
		for (int k = 0; k < count; k++) {
			int i = first ? k : count - 1 - k;
			View view = mHolders.get(i).itemView;
			if (view.getParent() == null)
				continue;
			int start = itemStart(view);
			int end = start + (vertical ? view.getHeight() : view.getWidth());
			if (end > from && start < to)
				return i;
		}
		return NO_POSITION;
	}

	private ViewHolder create(int position) {
		int type = mAdapter.getItemViewType(position);
		ViewHolder holder = mAdapter.onCreateViewHolder(this, type);
		holder.mItemViewType = type;
		holder.mOwner = this;
		holder.mGivenParams = holder.itemView.getLayoutParams();
		return holder;
	}

	private void drop(ViewHolder holder) {
		holder.mOwner = null;
		detach(holder.itemView);
	}

	void dataSetChanged() {
		int count = mAdapter == null ? 0 : mAdapter.getItemCount();
		while (mHolders.size() > count)
			drop(mHolders.remove(mHolders.size() - 1));
		for (int i = 0; i < count; i++)
			rebind(i);
		layoutItems();
	}

	/** Binds position i again, with a new holder when its view type changed. */
	private void rebind(int i) {
		if (i == mHolders.size())
			mHolders.add(create(i));
		else if (mHolders.get(i).mItemViewType != mAdapter.getItemViewType(i))
			drop(mHolders.set(i, create(i)));
		mAdapter.onBindViewHolder(mHolders.get(i), i);
	}

	void itemRangeInserted(int start, int count) {
		// Views and data out of step (positions not matching the adapter's count): show all anew.
		if (start > mHolders.size() || mHolders.size() + count != mAdapter.getItemCount()) {
			dataSetChanged();
			return;
		}
		for (int i = start; i < start + count; i++) {
			mHolders.add(i, create(i));
			mAdapter.onBindViewHolder(mHolders.get(i), i);
		}
		layoutItems();
	}

	void itemRangeRemoved(int start, int count) {
		if (start + count > mHolders.size() || mHolders.size() - count != mAdapter.getItemCount()) {
			dataSetChanged();
			return;
		}
		for (int i = 0; i < count; i++)
			drop(mHolders.remove(start));
		layoutItems();
	}

	void itemRangeChanged(int start, int count) {
		for (int i = start; i < start + count && i < mHolders.size(); i++)
			rebind(i);
		layoutItems();
	}

	public abstract static class Adapter<VH extends ViewHolder> {

		final ArrayList<RecyclerView> mViews = new ArrayList<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		/** Holders are kept per position here, so no item ids are needed to match them up. */
		public void setHasStableIds(boolean hasStableIds) {
		}

		public final void notifyDataSetChanged() {
			for (RecyclerView view : mViews)
				view.dataSetChanged();
		}

		public final void notifyItemChanged(int position) {
			for (RecyclerView view : mViews)
				view.itemRangeChanged(position, 1);
		}

		public final void notifyItemInserted(int position) {
			notifyItemRangeInserted(position, 1);
		}

		public final void notifyItemRangeInserted(int positionStart, int itemCount) {
			for (RecyclerView view : mViews)
				view.itemRangeInserted(positionStart, itemCount);
		}

		public final void notifyItemRemoved(int position) {
			notifyItemRangeRemoved(position, 1);
		}

		public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
			for (RecyclerView view : mViews)
				view.itemRangeRemoved(positionStart, itemCount);
		}
	}

	public abstract static class ViewHolder {

		public final View itemView;
		int mItemViewType;
		RecyclerView mOwner;
		ViewGroup.LayoutParams mGivenParams;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** This holder's position in its adapter, or NO_POSITION once it no longer shows an item. */
		public final int getAdapterPosition() {
			return mOwner == null ? NO_POSITION : mOwner.mHolders.indexOf(this);
		}

		/**
		 * Always equals the adapter position here; in the real widget the two differ while updates
		 * wait for layout.
		 */
		public final int getLayoutPosition() {
			return getAdapterPosition();
		}

		@Deprecated
		public final int getPosition() {
			return getAdapterPosition();
		}
	}

	public abstract static class LayoutManager {

		RecyclerView mRecyclerView;

		int orientation() {
			return VERTICAL;
		}

		int spans() {
			return 1;
		}

		/** The number of items the adapter holds. */
		public int getItemCount() {
			return mRecyclerView == null || mRecyclerView.mAdapter == null ? 0 : mRecyclerView.mAdapter.getItemCount();
		}

		/** The number of items that show in the scrolled window. */
		public int getChildCount() {
			if (mRecyclerView == null)
				return 0;
			int first = mRecyclerView.findVisible(true);
			return first == NO_POSITION ? 0 : mRecyclerView.findVisible(false) - first + 1;
		}
	}

	/**
	 * Only offsets count here; onDraw and onDrawOver are absent, so no decoration is drawn.
	 */
	public abstract static class ItemDecoration {

		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}
	}

	public abstract static class OnScrollListener {

		/**
		 * Only onScrolled is here; the real listener also gets onScrollStateChanged.
		 */
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	}

	/**
	 * Empty here, without the real State's getItemCount.
	 */
	public static class State {
	}
}
