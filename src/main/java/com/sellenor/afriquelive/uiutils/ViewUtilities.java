package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.sellenor.afriquelive.R;

/**
 * Small view helpers shared by the activities and fragments: status bar colour, popup section
 * menus and the plain-text share chooser.
 */
public class ViewUtilities {

    /**
     * Paints the status bar in the app's primary colour (Lollipop and later draw it).
     */
    public static void updateStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Shows the menu resource as a popup anchored on the view; item taps go to the listener.
     */
    public static void showSectionMenu(Context context, View anchor, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }

    /**
     * Lets the user pick an app to send the text to, under the chooser title.
     */
    public static void shareGeneric(Activity activity, String subject, String text, String chooserTitle) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle));
    }
}
