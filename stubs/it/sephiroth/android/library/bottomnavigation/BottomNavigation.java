/*
 * Builds one text entry per menu item when constructed, so the entries stay fixed for the view's
 * life; the selected entry is marked selected and fully opaque, the others drawn at 60% alpha.
 */
package it.sephiroth.android.library.bottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Stand-in for the BottomNavigation library's bar: a row with one entry (icon above title) per
 * item of the menu resource the layout names in its bbn_entries attribute. A tap selects the
 * entry and reports it to the OnMenuItemSelectionListener (onMenuItemReselect when it was
 * already selected); setSelectedIndex only moves the selection.
 */
public class BottomNavigation extends LinearLayout {

	public interface OnMenuItemSelectionListener {
		void onMenuItemSelect(int itemId, int position, boolean fromUser);

		void onMenuItemReselect(int itemId, int position, boolean fromUser);
	}

	private Menu mMenu;
	private int mSelectedIndex = 0;
	private OnMenuItemSelectionListener mListener;

	public BottomNavigation(Context context) {
		this(context, null);
	}

	public BottomNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// a scratch PopupMenu holds the inflated items
		mMenu = new PopupMenu(context, this).getMenu();
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("bbn_entries".equals(attrs.getAttributeName(i))) {
					int menuRes = attrs.getAttributeResourceValue(i, 0);
					if (menuRes != 0)
						new MenuInflater(context).inflate(menuRes, mMenu);
				}
			}
		}
		for (int i = 0; i < mMenu.size(); i++)
			addEntry(mMenu.getItem(i), i);
		updateSelection();
	}

	private void addEntry(MenuItem item, final int position) {
		TextView entry = new TextView(getContext());
		entry.setText(item.getTitle());
		entry.setGravity(Gravity.CENTER);
		entry.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int itemId = getMenuItemId(position);
				if (position == mSelectedIndex) {
					if (mListener != null)
						mListener.onMenuItemReselect(itemId, position, true);
					return;
				}
				setSelectedIndex(position, true);
				if (mListener != null)
					mListener.onMenuItemSelect(itemId, position, true);
			}
		});
		addView(entry, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	public void setOnMenuItemClickListener(OnMenuItemSelectionListener listener) {
		mListener = listener;
	}

	public int getMenuItemCount() {
		return mMenu.size();
	}

	public int getMenuItemId(int position) {
		return mMenu.getItem(position).getItemId();
	}

	/**
	 * The animate flag is ignored: the selection changes at once, where the library can animate
	 * it.
	 */
	public void setSelectedIndex(int position, boolean animate) {
		if (position < 0 || position >= mMenu.size())
			return;
		mSelectedIndex = position;
		updateSelection();
	}

	private void updateSelection() {
		for (int i = 0; i < getChildCount(); i++) {
			View entry = getChildAt(i);
			entry.setSelected(i == mSelectedIndex);
			entry.setAlpha(i == mSelectedIndex ? 1f : 0.6f);
		}
	}
}
