package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.sellenor.afriquelive.R;

/**
 * Per-screen helper bound to one context: the section popup menus and sharing the app.
 */
public class FeedViewUtils {

    private final Context mContext;

    public FeedViewUtils(Context context) {
        mContext = context;
    }

    public void showSectionMenu(View anchor, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        ViewUtilities.showSectionMenu(mContext, anchor, menuRes, listener);
    }

    /**
     * Shares the app's invitation text (subject and text from the app's share strings).
     */
    public void shareApp(Activity activity) {
        ViewUtilities.shareGeneric(activity,
                activity.getString(R.string.share_app_email),
                activity.getString(R.string.share_app_text),
                activity.getString(R.string.share_via));
    }
}
