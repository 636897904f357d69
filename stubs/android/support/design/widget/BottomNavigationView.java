// Stand-in for the Android support library's BottomNavigationView, on the platform's LinearLayout:
// it inflates its menu (app:menu or inflateMenu) into a row of icon-and-title items, checks the first,
// and on a tap reports the item to its OnNavigationItemSelectedListener, checking it when the
// listener accepts. The checked item shows at full strength, the others dimmed.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomNavigationView extends LinearLayout {

	private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

	private final Menu mMenu;
	private OnNavigationItemSelectedListener mListener;

	public BottomNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// A platform PopupMenu is the public way to get an empty platform Menu to inflate into.
		mMenu = new PopupMenu(context, this).getMenu();
		int menuRes = attrs == null ? 0 : attrs.getAttributeResourceValue(APP_NS, "menu", 0);
		if (menuRes != 0)
			inflateMenu(menuRes);
	}

	public void inflateMenu(int resId) {
		new MenuInflater(getContext()).inflate(resId, mMenu);
		removeAllViews();
		// Any number of items is accepted here, unlike the support library, which throws for more
		// than five.
		for (int i = 0; i < mMenu.size(); i++) {
			MenuItem item = mMenu.getItem(i);
			mMenu.setGroupCheckable(item.getGroupId(), true, true);
			addView(itemView(item), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		if (mMenu.size() > 0)
			mMenu.getItem(0).setChecked(true);
		showChecked();
	}

	public Menu getMenu() {
		return mMenu;
	}

	public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
		mListener = listener;
	}

	private View itemView(final MenuItem item) {
		LinearLayout view = new LinearLayout(getContext());
		view.setOrientation(VERTICAL);
		view.setGravity(Gravity.CENTER);
		ImageView icon = new ImageView(getContext());
		icon.setImageDrawable(item.getIcon());
		view.addView(icon);
		TextView title = new TextView(getContext());
		title.setText(item.getTitle());
		title.setGravity(Gravity.CENTER);
		view.addView(title);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener == null || mListener.onNavigationItemSelected(item))
					item.setChecked(true);
				showChecked();
			}
		});
		return view;
	}

	private void showChecked() {
		for (int i = 0; i < getChildCount() && i < mMenu.size(); i++)
			getChildAt(i).setAlpha(mMenu.getItem(i).isChecked() ? 1f : 0.6f);
	}

	/** Items checked through getMenu() show as such at the next drawing. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		showChecked();
		super.dispatchDraw(canvas);
	}

	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}
}
