// Stand-in for the Android support library's PopupMenu: the platform's android.widget.PopupMenu
// (menu, inflate, OnMenuItemClickListener, show) under the support library's name.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

	public PopupMenu(Context context, View anchor) {
		super(context, anchor);
	}
}
