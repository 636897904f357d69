/*
 * Binds Song objects to playlist rows that show a name line, an album image, an optional rating
 * and a duration. Taps on the icon container, the icon or the name go to the play listener, and
 * taps on the option icon go to the option listener. Before forwarding, each handler stores the
 * row's Song as the clicked view's tag so the outside listener can read it.
 */
package com.sellenor.afriquelive.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.SongsViewHolder> {

    private List<Song> mSongsList = new ArrayList<>();
    /**
     * Static, so the latest constructor's activity is used by every instance when loading images.
     */
    private static FragmentActivity mContext;
    String mSongsLabel;
    View.OnClickListener mOnPlayClickList;
    View.OnClickListener mOnOptionClickList;

    public SongsAdapter(FragmentActivity context, List<Song> songList, View.OnClickListener onPlay, View.OnClickListener onOption) {
        this.mSongsList = songList;
        mContext = context;
        mSongsLabel = mContext.getString(R.string.section_playlist);
        mOnPlayClickList = onPlay;
        mOnOptionClickList = onOption;
    }

    @Override
    public int getItemCount() {
        return mSongsList.size();
    }

    @Override
    public void onBindViewHolder(SongsViewHolder songViewHolder, int i) {
        Song song = mSongsList.get(i);

        // A duration of exactly "9999999" shows only the song name and no duration text; any other
        // value shows "artist - album - name", e.g. "A - B - C".
        if ((song.duration != null) && song.duration.equals("9999999")) {
            songViewHolder.vName.setText(song.name);
        } else {
            songViewHolder.vName.setText(song.artist + " - " + song.album + " - " + song.name);
        }
        String poster = song.albumPoster;
        // A relative poster name gets the fixed base path; a null poster stays null and takes the
        // placeholder branch below.
        if ((poster != null) && !poster.contains("http")) {
            poster = "http://media.example/img/radio_icon/" + poster;
        }

        // rewrite the poster url to plain http and replace "444" with "10444"
        if (poster != null) {
            poster = poster.replace("https:", "http:").replace("444", "10444");
        }

        // Hidden first so a recycled row does not keep an earlier rating; shown only when counter
        // is above 0.
        songViewHolder.rbRating.setVisibility(View.GONE);

        if (song.counter > 0.0f) {
            songViewHolder.rbRating.setVisibility(View.VISIBLE);
            songViewHolder.rbRating.setRating(song.counter);
        }

        if (poster != null) {
            ImageHandler.getSharedInstance(mContext).load(poster).into(songViewHolder.vImageLogo);
        } else {
            // Cancelling stops a pending load from an earlier binding of this recycled view from
            // replacing the placeholder icon.
            ImageHandler.getSharedInstance(mContext).cancelRequest(songViewHolder.vImageLogo);
            songViewHolder.vImageLogo.setImageResource(R.drawable.ic_music_icon);
        }

        // Cleared first for recycled rows; otherwise the duration string is parsed as an int and
        // formatted by Utils.getTotalDuration.
        songViewHolder.vDuration.setText("");
        if ((song.duration != null) && !song.duration.equals("9999999")) {
            songViewHolder.vDuration.setText(Utils.getTotalDuration(Integer.parseInt(song.duration)));
        }
    }

    @Override
    public SongsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.listitem_song, viewGroup, false);

        return new SongsViewHolder(itemView);
    }

    public class SongsViewHolder extends RecyclerView.ViewHolder {

        protected TextView vName;
        protected ImageView vImageOption;
        protected ImageView vImageLogo;
        protected View vImagePlay;
        protected TextView vDuration;
        protected RatingBar rbRating;


        /**
         * Drops taps while the row has no adapter position and ignores a null outside listener;
         * the Song tag is set on whichever view was tapped.
         */
        private View.OnClickListener onPlayClickLister = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                Song entry = mSongsList.get(pos);
                v.setTag(entry);
                if (mOnPlayClickList != null) {
                    mOnPlayClickList.onClick(v);
                }
            }
        };
        private View.OnClickListener onOptionClickLister = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                Song entry = mSongsList.get(pos);
                v.setTag(entry);
                if (mOnOptionClickList != null) {
                    mOnOptionClickList.onClick(v);
                }
            }
        };

        public SongsViewHolder(View v) {
            super(v);

            vName = (TextView) v.findViewById(R.id.song_name);
            vImageLogo = (ImageView) v.findViewById(R.id.album_icon);
            vImagePlay = v.findViewById(R.id.album_icon_container);
            rbRating = (RatingBar) v.findViewById(R.id.rb_rating);
            // Container, icon and name share one play handler, so a tap on any of them plays the
            // same song.
            vImagePlay.setOnClickListener(onPlayClickLister);

            vImageLogo.setOnClickListener(onPlayClickLister);
            vName.setOnClickListener(onPlayClickLister);

            vDuration = (TextView) v.findViewById(R.id.song_duration);
            vImageOption = (ImageView) v.findViewById(R.id.display_option_icon);
            vImageOption.setOnClickListener(onOptionClickLister);

        }
    }


}
