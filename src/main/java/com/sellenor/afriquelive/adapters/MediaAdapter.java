/*
 * Binds a list of comment entries, each a map of string fields, to MediaHolder rows and keeps
 * their like and unlike counts. The constructor puts the context, listeners and date formatters in
 * static fields, so the most recently built adapter sets them for every instance and holder. It
 * also records itself in mInstance. Each bind turns an entry's timestamps into relative text and
 * parses its "media" JSON into a map tagged with the row's comment, user, position and id. It then
 * hands all of this to the holder. The counter methods read and write the "likes" and "unlikes"
 * strings in place in the shared list.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class MediaAdapter extends RecyclerView.Adapter<MediaHolder> implements CommentAdapterInterface {

    private static final String TAG = MediaAdapter.class.getName();
    private static Settings mSettings;
    /**
     * Static, like the listeners and formatters below: constructing another MediaAdapter replaces
     * these values for all existing instances and holders.
     */
    static Context mContext;
    static View.OnClickListener mListener;
    static View.OnClickListener mAvatarListener;
    static Map<String, String> mDataHolder = new HashMap<String, String>();
    private static final Gson gson = new Gson();
    private static PrettyTime mPrettyTime;
    static SimpleDateFormat mSimpleDateFormater;
    static SimpleDateFormat mSimpleDateFormaterUTC;
    private FeedManager mFeedManager;
    List<Map<String, String>> mData;

    private String mMe;
    String mFeedUser = null;

    /**
     * Points to the most recently constructed adapter, set at the end of the constructor.
     */
    static MediaAdapter mInstance = null;


    public MediaAdapter(Context context,
                        List<Map<String, String>> data,
                        android.view.View.OnClickListener listener,
                        android.view.View.OnClickListener avatarListener
    ) {
        mContext = context;
        mData = data;
        mSettings = Settings.getInstance(mContext);
        mFeedManager = new FeedManager(mContext);

        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
        mMe = mSettings.getUserNickname();
        mFeedUser = mSettings.getUserEmail();
        if (mFeedUser != null && !mFeedUser.equals("")) {
            // Only a non-empty email is replaced; the result of Utils.getRealSHA1 on "me_" plus
            // the email is what bind compares with an entry's "feeduser". A null or empty email is
            // kept as it is.
            mFeedUser = Utils.getRealSHA1("me_" + mFeedUser);
        }
        // Both parsers use the same pattern; this one reads "gmtime" values as UTC, the one below
        // reads "created" values in the device's default zone.
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());
        mListener = listener;
        mAvatarListener = avatarListener;
        mInstance = this;

    }

    public FeedManager getFeedManager(){
        return mFeedManager;
    }


    @Override
    public Map<String, String> getEntry(int position) {
        // A null list or a position at or past the end gives null instead of an exception; with 3
        // entries, position 3 returns null.
        if (mData == null || position > mData.size() - 1) {
            return null;
        }

        return mData.get(position);
    }

    @Override
    public int getLikes(int position) {
        int likes = 0;
        Map<String, String> entry = mData.get(position);

        // A missing key and a value that is not an integer both give 0.
        if (entry.containsKey("likes")) {
            try {
                likes = Integer.parseInt(entry.get("likes"));
            } catch (NumberFormatException e) {
            }
        }
        return likes;
    }

    @Override
    public int getUnLikes(int position) {
        int unlikes = 0;
        Map<String, String> entry = mData.get(position);

        if (entry.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(entry.get("unlikes"));
            } catch (NumberFormatException e) {

            }
        }
        return unlikes;
    }

    @Override
    public int incrementLikes(int position) {
        int likes = 0;
        Map<String, String> entry = mData.get(position);

        // Only a present, numeric count is bumped and written back as a string, e.g. "4" becomes 5
        // and is stored as "5"; otherwise the entry is left alone and 0 is returned.
        if (entry.containsKey("likes")) {
            try {
                likes = Integer.parseInt(entry.get("likes"));
                likes++;
                mData.get(position).put("likes", "" + likes);
            } catch (NumberFormatException e) {

            }
        }
        return likes;
    }

    @Override
    public int incrementUnLikes(int position) {
        int unlikes = 0;
        Map<String, String> entry = mData.get(position);

        // Same rule as incrementLikes, applied to the "unlikes" string.
        if (entry.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(entry.get("unlikes"));
                unlikes++;
                mData.get(position).put("unlikes", "" + unlikes);
            } catch (NumberFormatException e) {

            }
        }
        return unlikes;
    }

    @Override
    public void clear() {

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(MediaHolder viewHolder, int position) {
        Map<String, String> entry = mData.get(position);
        // An empty map still takes a position, but its row is hidden.
        viewHolder.itemView.setVisibility(entry.isEmpty() ? View.GONE : View.VISIBLE);

        HashMap<String, Object> media_data = null;
        String name = entry.get("name");
        String commentId = entry.get("commentID");

        String comment, comment_date = "", created = null;
        comment = entry.get("comment");
        // With neither a name nor a comment, only the comment block is hidden and setMedia is not
        // called for this row.
        if ((name == null) && (comment == null)) {
            viewHolder.commentRoot.setVisibility(View.GONE);

        } else {
            if (comment != null) {
                comment = comment.replace("'", "'");
            } else {
                comment = "";
            }
            if (name == null) {
                name = "";
            }
            String avatar = entry.get("avatar");
            String remote_user = entry.get("feeduser");
            String loading = entry.get("loading");

            // Reread on every bind because the branch below can store a nickname in Settings.
            mMe = mSettings.getUserNickname();
            if ((name != null) && (mMe != null) && (mMe.equals(name))) {
            }
            // When the entry's feed user matches the local user's hash and no nickname is set yet,
            // the name on that comment becomes the stored nickname, which later binds then see in
            // mMe.
            if ((remote_user != null) && (mFeedUser != null) && mFeedUser.equals(remote_user) && ((mMe == null) || mMe.equals(""))) {
                // adopt the comment name as nickname when this feed user is the local user
                if ((name != null) && !name.equals("")) {
                    mSettings.setUserNickname(name);
                }
            }

            if (entry.containsKey("created")) {
                created = entry.get("created");
                try {
                    Date date_frmt = mSimpleDateFormater.parse(created);
                    comment_date = mPrettyTime.format(date_frmt);
                } catch (ParseException e1) {

                }
            }
            // Parsed after "created", so a valid "gmtime" overrides the date text. The all-zero
            // placeholder and parse failures keep whatever "created" produced, or "" if nothing
            // parsed.
            if (entry.containsKey("gmtime")) {
                String comment_gmtime = entry.get("gmtime");
                if (comment_gmtime != null && !comment_gmtime.equals("0000-00-00 00:00:00")) {
                    try {
                        Date date_frmt = mSimpleDateFormaterUTC.parse(comment_gmtime);
                        comment_date = mPrettyTime.format(date_frmt);
                    } catch (ParseException e2) {
                    }
                }
            }

            if (entry.containsKey("media")) {
                try {
                    // Gson yields a map for a JSON object; syntax errors or a non-map result are
                    // caught below and leave media_data null. The added keys tie the media back to
                    // this row's comment, user, position and id.
                    media_data = gson.fromJson(entry.get("media"), HashMap.class);
                    if (media_data != null) {
                        media_data.put("comment", comment);
                        media_data.put("feeduser", remote_user);
                        media_data.put("index", position);
                        media_data.put("commentId", commentId);
                    }
                } catch (JsonSyntaxException e) {
                } catch (ClassCastException e) {
                }
            }
            UserComment ucomment = UserComment.fromComment(entry);
            viewHolder.setMedia(position, name, comment, comment_date, created, avatar, media_data, ucomment);
        }
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layout = R.layout.listitem_comment;

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        // Holders get the static context and listeners, which belong to the latest constructed
        // adapter.
        return new MediaHolder(mContext, this, view, mAvatarListener, mListener);

    }

}
