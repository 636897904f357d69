/*
 * Shows a profile's playlist as a vertical list of songs built from a remote profile response.
 * loadFragment reads a country code and a UserComment from the bundle, then asks the feed manager
 * for either the user's own profile by stored e-mail or a public profile by the comment's feed
 * user and name, depending on what the host ProfileActivity reports. Both callbacks pass the
 * PLAYLIST entry to loadList, which turns each entry into a radio-marked Song with a scaled
 * counter and installs a SongsAdapter. Tapping a radio song opens PlayerActivity with its details,
 * and other songs go to the shared player.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.adapters.SongsAdapter;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.models.SongList;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPlaylistFragment extends BaseFragment{

    public MyPlaylistFragment() {
        // Required empty public constructor
    }

    /**
     * Reset to null on each play tap.
     */
    Song mMenuClickSong;
    /**
     * The song list built by the most recent successful loadList call.
     */
    SongList mList;

    public static BaseFragment newInstance(int title, int res, Bundle param2) {
        MyPlaylistFragment fragment = new MyPlaylistFragment();
        Bundle args = new Bundle();
        // Title and icon are set on the instance directly and are also stored in the arguments
        // under param1_int and param2_int.
        fragment.setTitle(title);
        fragment.setTitleIcon(res);
        args.putInt("param1_int", title);
        args.putInt("param2_int", res);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitle() {
        return mTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_my_playlist);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    protected void initViews() {
        super.initViews();
        // The list is looked up by the platform list id inside this fragment's own layout, after
        // the base setup has run.
        mListLayout = (RecyclerView) mainView.findViewById(android.R.id.list);
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(layoutManager);
    }

    @Override
    protected void loadFragment(Bundle bundle) {

        // A null bundle leaves the fragment empty; a missing UserComment shows only an error
        // message.
        if (bundle != null) {
            mCode = bundle.getString("code");
            mUComment = (UserComment) bundle.getSerializable("UserComment");
            if (mUComment == null) {
                Utils.showInfo(mContext, mContext.getString(R.string.error_mess));
            }else if (((ProfileActivity) getActivity()).isMyProfile()) {
                loadPlaylist(mSettings.getUserEmail(), mCode);
            } else {
                // A foreign profile is identified by the comment's feed user and name instead of
                // the e-mail stored in settings.
                loadPublicPlaylist(mUComment.getFeeduser(), mUComment.getName(), mCode);
            }
        }
    }


    private void loadPlaylist(String email, String code) {
        // The loading box stays visible until one of the listener callbacks hides it.
        showLoadingBox();
        getRoomKey(email);
        mFeedMan.get_profile(code, email, mRemoteOperationListener);
    }

    private void loadPublicPlaylist(String email, String name, String code) {
        showLoadingBox();
        getRoomKey(email);
        mFeedMan.get_public_profile(code, email, name, mRemoteOperationListener);
    }

    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {

        @Override
        public void onGetPublicProfile(Map<?, ?> data) {
            // The loading box is hidden first, so it is cleared even when the response is empty or
            // has no PLAYLIST key.
            hideLoadingBox();
            if (data == null || data.isEmpty()) {
                return;
            } else if (data == null || data.containsKey("PLAYLIST")) {
                // The PLAYLIST value is cast unchecked to a list of string maps, and loadList
                // casts each entry again.
                List<Map<String, String>> list = (List<Map<String, String>>) data.get("PLAYLIST");
                loadList(list);
            }
        }

        @Override
        public void onGetProfile(Map<?, ?> data) {
            hideLoadingBox();
            if (data == null || data.isEmpty()) {
                return;
            } else if (data == null || data.containsKey("PLAYLIST")) {
                List<Map<String, String>> list = (List<Map<String, String>>) data.get("PLAYLIST");
                loadList(list);
            }
        }
    };

    private void loadList(List<?> playlist) {
        // Nothing is built when the list is null or empty or when the fragment has no activity, so
        // any previous adapter stays in place.
        if (playlist == null || playlist.isEmpty() || mActivity == null) return;
        mList = new SongList();
        mList.songs = new ArrayList<Song>();

        /**
         * Image's counter average
         */

        int total_count = 1;
        String counter = "";

        // First pass: total_count starts at 1 and adds every count that parses as an integer,
        // while missing or non-numeric counts throw NumberFormatException and add nothing. Counts
        // of 3 and 6 give 1 + 3 + 6 = 10.
        for (Object o : playlist) {
            Map<String, Object> entry = (Map<String, Object>) o;
            counter = (String) entry.get("count");
            try {
                total_count += Integer.parseInt(counter);
            }catch (NumberFormatException e) {
            }
        }

        // A ClassCastException anywhere in this pass ends it; songs already added are kept and
        // still shown by the adapter below.
        try {

            // Because the sum starts at 1, it is zero only when the parsed counts sum to -1; this
            // reset keeps the division below from dividing by zero.
            if (total_count == 0) {
                total_count = 1;
            }
            // Second pass: one Song is built for each entry whose Globalmedia map is present and
            // non-empty, and all other entries are skipped.
            for (Object o : playlist) {
                Map<String, Object> entry = (Map<String, Object>) o;
                counter = (String) entry.get("count");
                Map<String, Object> globalmedia = (Map<String, Object>) entry.get("Globalmedia");
                if (globalmedia == null || globalmedia.isEmpty()) {
                    continue;
                }

                Song song = new Song();
                song.id = Utils.getSHA1((String) globalmedia.get("name"));
                song.name = (String) globalmedia.get("name");
                song.artist = (String) globalmedia.get("name");
                song.url = (String) globalmedia.get("url");
                song.mp3 = (String) globalmedia.get("url");
                song.albumPoster = (String) globalmedia.get("image");
                song.bitrate = "128";
                // The fixed album "radio" and duration "9999999" are the markers
                // playOnClickListener checks to treat the song as a radio station.
                song.album = "radio";
                song.releaseDateAlbum = "none";
                song.duration = "9999999";
                try {
                    song.counter = Integer.parseInt(counter);
                    // Integer division happens before the multiplication, so with total_count 10 a
                    // count of 6 gives 6 / 10 = 0 and then 0 * 5 = 0. A count that does not parse
                    // sets the counter to 1.
                    song.counter = (song.counter / total_count) * 5;
                }catch (NumberFormatException e) {
                    song.counter = 1;
                }
                mList.songs.add(song);
            }
        }catch (ClassCastException ignored) {
        }
        // The adapter receives the play and option listeners defined below.
        mAdapter = new SongsAdapter(mActivity, mList.songs, playOnClickListener, optionOnClickListener);
        mListLayout.setAdapter(mAdapter);
    }

    View.OnClickListener playOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mMenuClickSong = null;
            // The tapped view's tag must hold the Song that the adapter bound to it.
            Song song = (Song) view.getTag();
            // Radio entries open the full player screen, while anything else is sent to the shared
            // player, but only when the controller and its player both exist.
            if (song.album != null && song.album.equals("radio") && song.duration != null && song.duration.equals("9999999")) {
                // is radio
                if (FragmentsController.instance != null && FragmentsController.mPlayer != null) {
                    // Titles are pushed to the shared controller and player only when both static
                    // references are set.
                    FragmentsController.instance.setStationTitle(song.name);
                    FragmentsController.mPlayer.setCurrentTitle(song.name);
                    FragmentsController.mPlayer.setCurrentStationName(song.name);
                }

                String logo_url = song.albumPoster;
                // A poster without an http or https scheme is treated as a file name under the
                // fixed radio icon path.
                if (!logo_url.contains("http://") && !logo_url.contains("https://")) {
                    logo_url = "http://media-assets.example/img/radio_icon/" + logo_url;
                }
                HashMap<String, String> aRadio = new HashMap<String, String>();
                aRadio.put("name", song.name);
                aRadio.put("br", "128");
                aRadio.put("description", "");
                aRadio.put("image", logo_url);
                aRadio.put("url", song.url);
                // The country value is set to the stream URL and is replaced by the current mCode
                // when that URL is null or empty.
                aRadio.put("country", song.url);
                if (song.url == null || song.url.equals("")) {
                    aRadio.put("country", mCode);
                }

                Intent i = new Intent(getActivity(), PlayerActivity.class);
                // The station map is handed to PlayerActivity as the "media" extra.
                i.putExtra("media",aRadio);
                startActivity(i);
            }else {
                if (FragmentsController.instance != null && FragmentsController.mPlayer != null) {
                    FragmentsController.mPlayer.startPlayer(song.url);
                }
            }
        }
    };

    View.OnClickListener optionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Popup menu choices are forwarded to the fragment's options handling, and returning
            // true marks the item as handled.
            onOptionsItemSelected(item);
            return true;
        }
    };

}
