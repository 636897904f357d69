package com.sellenor.afriquelive.uiutils.lib;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views and text of one feed row, as ImageLoader fills them once the row's image is loaded or
 * known to be missing.
 */
public class ViewHolder {

    public ImageView feed_image;
    public ImageView image;
    public View imageLoader;
    public TextView title;
    public TextView title_long;
    public String title_string;
    public String description;
    public boolean IsReaded;

    public ImageView getFeed_image() {
        return feed_image;
    }

    public ImageView getImage() {
        return image;
    }
}
