package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Stand-in for the IconContextMenu library: a dialog listing the items (icon and title) of a
 * menu resource; the item picked is reported to the IconContextItemSelectedListener.
 */
public class IconContextMenu {

	public interface IconContextItemSelectedListener {
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	private final Activity mActivity;
	private final Menu mMenu;
	private IconContextItemSelectedListener mListener;

	public IconContextMenu(Activity activity, int menuId) {
		mActivity = activity;
		// a scratch PopupMenu holds the inflated items
		mMenu = new PopupMenu(activity, new View(activity)).getMenu();
		activity.getMenuInflater().inflate(menuId, mMenu);
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
		mListener = listener;
	}

	public void show() {
		final ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(mActivity, android.R.layout.select_dialog_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				MenuItem item = getItem(position);
				view.setText(item.getTitle());
				view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				view.setCompoundDrawablePadding(16);
				return view;
			}
		};
		for (int i = 0; i < mMenu.size(); i++) {
			if (mMenu.getItem(i).isVisible())
				adapter.add(mMenu.getItem(i));
		}
		new AlertDialog.Builder(mActivity)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The info is always null here; the library passes the object given to its
						// setInfo.
						if (mListener != null)
							mListener.onIconContextItemSelected(adapter.getItem(which), null);
					}
				})
				.show();
	}
}
