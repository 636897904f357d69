/*
 * Binds a list of Station objects into RecyclerView cards and turns taps on a card into playback.
 * onCreateViewHolder inflates either the configured card layout or, for the last position, a
 * matching loading layout. onBindViewHolder fills in the name, logo, current stream title and, for
 * podcasts, the description. Taps go to StationViewHolder.onClick, which either removes a
 * favourite and asks the listener to reload, or starts TVPlayerActivity or PlayerActivity with the
 * station's map under the "media" extra. The list object is shared with the caller, and none of
 * the list methods notify the adapter, so callers refresh it themselves.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.TVPlayerActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> {

    /**
     * The constructors replace this with the caller's own list, so updateList and clearList change
     * the caller's collection too.
     */
    private List<Station> mStationList = new ArrayList<>();
    private static FragmentActivity mContext;
    Picasso mPicasso;
    private Settings mSettings;
    OnStationClickListener mlistener;
    /**
     * Layout used for normal rows; it also decides which loading layout onCreateViewHolder
     * inflates for the last row.
     */
    private int mRes = R.layout.station_cardview;

    /**
     * Supplies the now-playing title for a stream URL in setStreamTitle.
     */
    FeedManager mFeedManager;

    public StationAdapter(FragmentActivity context, List<Station> stations, OnStationClickListener listener) {
        this.mStationList = stations;
        this.mContext = context;
        this.mPicasso = ImageHandler.getSharedInstance(context);
        this.mSettings = Settings.getInstance(context);
        this.mlistener = listener;
        this.mFeedManager = new FeedManager(mContext);
    }

    public  StationAdapter(FragmentActivity context, List<Station> stations, OnStationClickListener listener, int res) {
        this.mStationList = stations;
        this.mContext = context;
        this.mPicasso = ImageHandler.getSharedInstance(context);
        this.mSettings = Settings.getInstance(context);
        this.mlistener = listener;
        this.mFeedManager = new FeedManager(mContext);
        this.mRes = res;
    }

    /**
     * Appends rather than replaces; a null or empty list leaves the data unchanged.
     */
    public void updateList(List<Station> list) {
        if (list != null && !list.isEmpty()) {
            this.mStationList.addAll(list);
        }
    }

    public void clearList() {
        if (this.mStationList != null) {
            this.mStationList.clear();
        }
    }

    /**
     * Swaps in the given list object; null is ignored, so the adapter never holds a null list
     * through this path.
     */
    public void setList(List<Station> list) {
        if (list != null) {
            this.mStationList = list;
        }
    }

    /**
     * The last real station counts as the footer: with 5 stations, position 4 returns true, and
     * that row is still bound with its station data.
     */
    private boolean isPositionFooter(int position) {
        return position == mStationList.size() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 2 marks the footer row and 1 any other row; onCreateViewHolder branches on these same
        // values.
        return isPositionFooter(position) ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return mStationList.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        Station station = mStationList.get(position);
        holder.setName(station.getName());
        holder.setLogo(station.getImage());
        // Passes the stream URL, which setStreamTitle turns into the now-playing title.
        holder.setStreamTitle(station.getUrl());
        // Only podcasts overwrite the stream title line, because setDescription writes to the same
        // TextView.
        if(station.isPodcast()) {
            holder.setDescription(station.getDescription());
        }
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = null;
        // The footer layout follows the card style: station_cardview maps to loading_cardview,
        // podcast_cardview to loading_podcast_cardview, and any other layout to loading.
        if (viewType == 2) {
            int footer = R.layout.loading;
            if (mRes == R.layout.station_cardview) {
                footer = R.layout.loading_cardview;
            } else if (mRes == R.layout.podcast_cardview) {
                footer = R.layout.loading_podcast_cardview;
            }
            itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(footer, viewGroup, false);
        } else {
            itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(mRes, viewGroup, false);
        }
        // Every inflated layout, footers included, must contain txtTitle, stationLogo,
        // txtStreamTitle, streamIcon, chatMessageStatus, meta_container and radioView, because the
        // holder uses them without null checks; only delFavoriteIcon may be missing.
        return new StationViewHolder(itemView);
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vName;
        protected ImageView vImage;
        protected TextView vStreamTitle;
        protected TextView vStreamTitleIcon;
        protected TextView vChatMessageIcon;
        protected View vFavoriteDelIcon;
        protected View vMetaContainer;
        protected View radioView;

        public StationViewHolder(View itemView) {
            super(itemView);
            vName = (TextView)  itemView.findViewById(R.id.txtTitle);
            vImage = (ImageView) itemView.findViewById(R.id.stationLogo);
            vStreamTitle = (TextView) itemView.findViewById(R.id.txtStreamTitle);
            vStreamTitleIcon = (TextView) itemView.findViewById(R.id.streamIcon);
            vChatMessageIcon = (TextView) itemView.findViewById(R.id.chatMessageStatus);
            // Present only in layouts with a delete button; setName and onClick check it for null.
            vFavoriteDelIcon = itemView.findViewById(R.id.delFavoriteIcon);
            vMetaContainer = itemView.findViewById(R.id.meta_container);
            radioView = itemView.findViewById(R.id.radioView);

            vName.setOnClickListener(this);
            vImage.setOnClickListener(this);
            vStreamTitle.setOnClickListener(this);
            vStreamTitleIcon.setOnClickListener(this);
            vMetaContainer.setOnClickListener(this);
            radioView.setOnClickListener(this);
        }

        public void setDescription(String desc) {
            if (desc != null) {
                vStreamTitle.setText(desc);
                vStreamTitleIcon.setText(Html.fromHtml("&#xf39e;"));
            } else {
                vStreamTitle.setText("");
                vStreamTitleIcon.setText("");
            }
        }

        public void setStreamTitle(String url) {
            String title = mFeedManager.getMetaStreamTitle(url);
            if (title != null && !title.contains("null") && !title.contains("http") && title.length() > 2) {
                vStreamTitle.setText(title);
                vStreamTitleIcon.setText(Html.fromHtml("&#xf39e;"));
            } else {
                vStreamTitle.setText("");
                vStreamTitleIcon.setText("");
            }
        }

        public void setName(String name) {
            if (name != null) {
                vName.setText(name);
            }

            // Runs even when name is null, so the settings lookup receives null in that case.
            boolean inRoom = mSettings
                    .inRoomWithMessage(name);


            if(inRoom) {
                vChatMessageIcon.setText(Html.fromHtml("&#xf266;"));
            } else {
                vChatMessageIcon.setText("");
            }


            // The delete listener is attached on each bind, not in the constructor.
            if(vFavoriteDelIcon != null) {
                vFavoriteDelIcon.setOnClickListener(this);
            }
        }

        public void setLogo(final String url) {

            if (url != null && !url.equals("")) {

                String src = url;

                // Bare file names are resolved against the fixed radio icon base URL; any value
                // containing http is used as given.
                if (!url.contains("http")) {
                    src = "http://media.example/img/radio_icon/" + url;
                }

                // The https scheme is rewritten to http before loading; on a load error the music
                // icon placeholder replaces the image.
                mPicasso.load(src.replace("https:","http:")).into(vImage, new Callback() {
                    @Override
                    public void onSuccess() {}
                    @Override
                    public void onError() { vImage.setImageResource(R.drawable.ic_music_icon); }
                });
            } else {
                vImage.setImageResource(R.drawable.ic_music_icon);
            }
        }

        @Override
        public void onClick(View view) {
            // Once the item is gone the position can be RecyclerView.NO_POSITION (-1); get then
            // throws, the catch leaves entry null and the click is ignored.
            int position = getAdapterPosition();
            Station entry = null;
            try {
                entry = mStationList.get(position);
            } catch (Exception e) {

            }
            if(entry != null) {
                // A delete tap stops here only when a listener exists; with no listener the click
                // falls through and plays the station.
                if (vFavoriteDelIcon != null && view.getId() == vFavoriteDelIcon.getId()) {
                    mSettings.removeFromFavoriteNew(entry);
                    if (mlistener != null) {
                        mlistener.onReloadList(entry);
                        return;
                    }
                }
                // Playback starts before the listener is told of the click.
                if (entry.isTv()) playTv(entry);
                else playRadio(entry);
                if (mlistener != null) {
                    mlistener.onClick(entry);
                }
            }
        }
    }

    private void playTv(Station aTv) {
        if (aTv != null) {
            Intent intent = new Intent(mContext, TVPlayerActivity.class);
            intent.putExtra("media", aTv.toMap());
            mContext.startActivity(intent);
        }
    }

    private void playRadio(Station aRadio) {
        if(aRadio != null) {
            // The map is taken before the logo is completed, so the extra carries the raw image
            // value; only the playback service receives the full URL.
            HashMap<String, String> aStation = aRadio.toMap();
            String logo = aRadio.getImage();

            if(logo != null) {
                if (!logo.contains("http://") && !logo.contains("https://")) {
                    logo = "http://media.example/img/radio_icon/" + logo;
                }
            }

            // The logo is handed over only if a PlaybackService instance already exists.
            if( PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().setCurrentStationLogo(logo);
            }

            Intent intent = new Intent(mContext, PlayerActivity.class);
            intent.putExtra("media", aStation);
            mContext.startActivity(intent);
        }
    }
}
