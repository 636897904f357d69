/*
 * Shows a list of most-viewed entries, each wrapping a Readfeed, as rows with a title and an
 * image. It opens the article when a row is tapped or when any item of the row's long-press menu
 * is chosen. Binding picks the short or long title block by whether the feed has an image link.
 * setPoster then loads either a poster through Picasso or an article image through ImageLoader.
 * Opening goes through loadFeed, which fills a missing image link from Cache and chooses between
 * FeedViewActivity and a custom tab by description length and SDK level.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Cache;
import com.sellenor.afriquelive.models.MostView;
import com.sellenor.afriquelive.models.Readfeed;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MostReadFeedAdapter extends RecyclerView.Adapter<MostReadFeedAdapter.ReadfeedHolder> {

    private List<MostView> mList = new ArrayList<>();
    /**
     * Static, so the activity passed to the latest constructor is the one every adapter uses to
     * start activities and show menus.
     */
    private static FragmentActivity mContext;
    ImageLoader mIloader;
    Picasso mPicasso;

    /**
     * Copies the feed's fields into intent extras for FeedViewActivity; the intent is started only
     * on the local-viewer paths below.
     */
    private void loadFeed(Readfeed feed) {
        Intent intent = new Intent(mContext, FeedViewActivity.class);

        intent.putExtra("title", feed.getTitle());
        intent.putExtra("maintitle", feed.getMaintitle());
        intent.putExtra("pubdate", feed.getPubdate());
        intent.putExtra("category", feed.getCategory());

        // Writes the cached value, looked up by title, back into the feed, so the "image" extra
        // and later loads of the same object see it.
        if (feed.getImagelink() == null || feed.getImagelink().equals("")) {
            feed.setImagelink(Cache.getInstance(mContext).getString(feed.getTitle()));
        }

        String cat = feed.getCategory();
        String desc = feed.getArticle();
        String link = feed.getLink();

        if ((cat != null) && !cat.equals("")) {
            intent.putExtra("category", cat);
        }
        intent.putExtra("link", feed.getLink());
        intent.putExtra("image", feed.getImagelink());
        intent.putExtra("description", feed.getArticle());
        intent.putExtra("code", feed.getCode());
        if (feed.getImagelink() == null && feed.equals("")) {
        }

        // A description over 90 characters opens the local viewer with a fade. For example, 120
        // characters opens FeedViewActivity, while 50 characters or none opens the link in a
        // custom tab on SDK 15 and up, or the local viewer below that.
        if ((desc != null) && (desc.length() > 90)) {
            // using a local feed activity viewer
            mContext.startActivity(intent);
            mContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        } else {
            if (Build.VERSION.SDK_INT >= 15) {
                // Any exception from opening the tab is swallowed, so the tap then has no visible
                // effect.
                try {
                    CustomTabs.openTab(mContext, link);
                } catch (Exception e) {
                }
            } else {
                mContext.startActivity(intent);
                mContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }

    }

    public class ReadfeedHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        int mLastSelected = -1; // adapter position of the long-pressed row

        /**
         * Every menu item opens the last long-pressed row; the item itself is not checked. If the
         * long press happened while the row had no adapter position, mLastSelected is -1 and
         * nothing opens.
         */
        PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (mLastSelected != -1) {
                    Readfeed entry = mList.get(mLastSelected).getReadfeed();
                    loadFeed(entry);
                }
                return true;
            }
        };

        protected TextView vTitleShort;
        protected TextView vTitleLong;
        protected ImageView vImage;
        LinearLayout mBlockLong;
        LinearLayout mBlockShort;

        public ReadfeedHolder(View v) {
            super(v);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            vTitleShort = (TextView) v.findViewById(R.id.feedRowTitleShort);
            vTitleLong = (TextView) v.findViewById(R.id.feedRowTitleLong);
            mBlockLong = (LinearLayout) v.findViewById(R.id.block_long);
            mBlockShort = (LinearLayout) v.findViewById(R.id.block_short);
            vImage = (ImageView) v.findViewById(R.id.bigimage_big);
        }


        /**
         * Shows the long block without hiding the short one; both title views always get the same
         * text.
         */
        public void setTitleLong(String title) {
            mBlockLong.setVisibility(View.VISIBLE);
            vTitleLong.setText(title);
            vTitleShort.setText(title);
        }

        public void setTitleShort(String title) {
            mBlockShort.setVisibility(View.VISIBLE);
            vTitleLong.setText(title);
            vTitleShort.setText(title);
        }


        /**
         * Clears the image and tags first so a recycled row does not keep the previous row's
         * picture. Whichever title setter ran before, this ends with the long block visible and
         * the short one gone.
         */
        public void setPoster(String poster, String url, String title) {
            mBlockLong.setVisibility(View.VISIBLE);
            mBlockShort.setVisibility(View.GONE);
            vImage.setImageBitmap(null);
            vImage.setTag(null);
            mBlockLong.setTag(null);
            // Without a poster, the article url tags both views, and ImageLoader fetches an image
            // for the article, receiving the short block as well.
            if ((poster == null) || poster.equals("")) {
                vImage.setTag(url);
                mBlockLong.setTag(url);

                mIloader.DisplayImageFromActicle(url, title, vImage, "1", null, mBlockShort);

            } else {
                // A bare file name such as "logo.png" gets the fixed base path prepended; https
                // addresses are then loaded as http.
                if (!poster.contains("http")) {
                    poster = "http://media.example/img/radio_icon/" + poster;
                }
                mPicasso.load(poster.replace("https:", "http:")).into(vImage);
            }
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();

            // getAdapterPosition() gives -1 while a row is being laid out or removed: the tap is
            // then dropped.
            if (pos == RecyclerView.NO_POSITION) return;
            Readfeed entry = mList.get(pos).getReadfeed();
            loadFeed(entry);
        }

        @Override
        public boolean onLongClick(View view) {
            mLastSelected = getAdapterPosition();
            // Consumed, so the normal click does not also fire after the long press.
            ViewUtilities.showSectionMenu(mContext, view, R.menu.popup_feed_list, optionsOnClickListener);
            return true;
        }
    }

    public MostReadFeedAdapter(FragmentActivity context, List<MostView> mostViews) {
        this.mList = mostViews;
        mContext = context;
        mIloader = ImageLoader.getInstance(mContext);
        mPicasso = ImageHandler.getSharedInstance(context);
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onBindViewHolder(ReadfeedHolder readfeedHolder, int i) {
        MostView mostView = mList.get(i);

        Readfeed feed = mostView.getReadfeed();
        // Rows with an image link get the short title layout, others the long one.
        if ((feed.getImagelink() != null) && !feed.getImagelink().equals("")) {
            readfeedHolder.setTitleShort(feed.getTitle());
        } else {
            readfeedHolder.setTitleLong(feed.getTitle());
        }
        String poster = feed.getImagelink();
        readfeedHolder.setPoster(poster, feed.getLink(), feed.getTitle());
    }

    @Override
    public ReadfeedHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.listitem_feed_most, viewGroup, false);

        return new ReadfeedHolder(itemView);
    }
}
