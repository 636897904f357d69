/*
 * Shows recently listened stations as tiles with a name and a logo. A tap copies the station's
 * fields into a string map, gives the logo to the running PlaybackService if there is one, and
 * opens PlayerActivity with that map. A long press opens a remove menu that clears the station's
 * last-listened mark through MyStationDao and then posts event code 704 to FragmentsController.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LastStationAdapter extends RecyclerView.Adapter<LastStationAdapter.StationViewHolder> {

    private List<Station> mStationList = new ArrayList<>();
    /**
     * Static, so the activity of the most recently built adapter is the one every instance uses
     * for menus, the DAO and intents.
     */
    private static FragmentActivity mContext;
    Picasso mPicasso;

    public LastStationAdapter(FragmentActivity ctxt, List<Station> stationList) {
        mStationList = stationList;
        mContext = ctxt;
        mPicasso = ImageHandler.getSharedInstance(ctxt);
    }

    @Override
    public int getItemCount() {
        return mStationList.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder stationViewHolder, int i) {
        Station station = mStationList.get(i);
        stationViewHolder.vName.setText(station.getName());
        String poster = station.getImage();
        // A value without "http" is taken as a bare file name and prefixed with the station icon
        // base path. Any https scheme is then rewritten to http before loading.
        if (poster != null && ! poster.contains("http")) {
            poster = "http://stations.example/img/radio_icon/" + poster;
        }
        mPicasso.load(poster != null ? poster.replace("https:", "http:") : null).into(stationViewHolder.vImage);
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.last_station_item, viewGroup, false);


        return new StationViewHolder(itemView);
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        protected TextView vName;
        protected ImageView vImage;

        public StationViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            vName =  (TextView) v.findViewById(R.id.title);
            vImage = (ImageView) v.findViewById(R.id.imageView);
        }

        @Override
        public void onClick(View v) {
            // Position is read at click time because rows may have moved since binding;
            // NO_POSITION means the row has no current adapter position.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Station entry = mStationList.get(position);
            playRadio(entry);
        }

        /**
         * Position captured by the long press for the menu callback to use; it stays -1 until a
         * long press happens.
         */
        int mLastSelected = -1;

        @Override
        public boolean onLongClick(View v) {
            mLastSelected = getAdapterPosition();
            ViewUtilities.showSectionMenu(mContext,v,R.menu.context_menu_remove, optionsOnClickListener);
            // Consumed, so the click does not also fire on release and start the player.
            return true;
        }

        PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The station is unmarked by name and url; the list itself is not edited here, and
                // only the 704 event follows.
                if (mLastSelected != -1) {
                    final Station entry = mStationList.get(mLastSelected);
                    if (entry != null) {
                        MyStationDao stationDao = new MyStationDao(mContext);
                        stationDao.unsetListenLast(entry.getName(), entry.getUrl());
                        // The event is posted only when a controller instance exists.
                        if (FragmentsController.getInstance() != null) {
                            FragmentsController.getInstance().postEvent(704);
                        }
                    }
                }
                return true;
            }
        };// END optionsOnClickListener
    }

    private void playRadio(Station aRadio) {
        if (aRadio != null) {
            // A HashMap is Serializable, so the copied fields can travel as the "media" intent
            // extra.
            HashMap<String, String> aStation = new HashMap<String, String>();

            aStation.put("name", aRadio.getName());
            aStation.put("br", aRadio.getBr());
            aStation.put("image", aRadio.getImage());
            aStation.put("description", aRadio.getDescription());
            aStation.put("url", aRadio.getUrl());
            aStation.put("country", aRadio.getCountry());

            String logo = aRadio.getImage();
            if (logo != null && ! logo.contains("http://") && ! logo.contains("https://")) {
                logo = "http://stations.example/img/radio_icon/" + logo;
            }
            // Set Logo
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().setCurrentStationLogo(logo);
                if (PlaybackService.getInstance().isPlaying()) {
                    PlaybackService.getInstance().getPlayedUrl();
                }
            }

            Intent i = new Intent(mContext, PlayerActivity.class);
            i.putExtra("media", aStation);
            mContext.startActivity(i);
        }
    }


}
