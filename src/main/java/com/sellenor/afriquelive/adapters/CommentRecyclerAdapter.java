/*
 * Binds a list of string-keyed comment maps to RecyclerView rows, handing each row's text,
 * relative date, avatar and parsed media to CommentHolder. For each entry it decides whether the
 * comment is the current user's or someone else's, and calls a different holder method for each
 * case. The constructor reads the nickname and email from Settings and hashes the email so it can
 * be compared with each entry's "feeduser" value. It also builds the date formatters and the
 * PrettyTime instance, which sit in static fields shared with any other instance. Like and unlike
 * counts live as strings inside the same maps, so the increment methods write the new count back
 * for the next bind to show.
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

public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentHolder> implements CommentAdapterInterface {

    private static final String TAG = CommentRecyclerAdapter.class.getName();
    

    List<Map<String, String>> mData;
    static Map<String, String> mDataHolder = new HashMap<>();

    /**
     * Parses "gmtime" values, which are read as UTC.
     */
    static SimpleDateFormat mSimpleDateFormaterUTC;
    /**
     * Parses "created" values, which are read in the device's default time zone.
     */
    static SimpleDateFormat mSimpleDateFormater;

    private static PrettyTime mPrettyTime;
    private static Settings mSettings;
    /**
     * Refreshed from Settings on every bind, so a nickname saved while binding one row is seen by
     * the rows bound after it.
     */
    private String mMe;
    /**
     * Holds the SHA-1 of "me_" plus the email, or the raw value when the email is null or empty.
     */
    String mFeedUser = null;
    static Context mContext;
    private final static Gson gson = new Gson();
    private FeedManager mFeedManager;
    static CommentRecyclerAdapter mInstance = null;
    static View.OnClickListener mListener;
    static View.OnClickListener mAvatarListener;
    
    public CommentRecyclerAdapter(Context context, List<Map<String, String>> data,
                                  View.OnClickListener listener, View.OnClickListener avatarListener) {
        mContext = context;
        mData = data;
        mSettings = Settings.getInstance(mContext);

        mFeedManager = new FeedManager(mContext);
        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
        mMe = mSettings.getUserNickname();
        mFeedUser = mSettings.getUserEmail();
        // Hashing is skipped for a null or empty email, so no hash of a bare "me_" is ever
        // compared against entries.
        if (mFeedUser != null && !mFeedUser.equals("")) {
            mFeedUser = Utils.getRealSHA1("me_" + mFeedUser);
        }
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());
        mListener = listener;
        mAvatarListener = avatarListener;
        mInstance = this;
    }

    public FeedManager getFeedManager() {
        return mFeedManager;
    }

    /**
     * Empties the list in place, so the caller's list is emptied too. The size is read before the
     * loop because it shrinks with every remove(0), and a single range notification then covers
     * all removed rows.
     */
    public void clear() {
        final int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * A null argument is ignored. Observers are not notified here, so the rows change only after
     * the caller triggers a notify.
     */
    public void setData(List<Map<String, String>> data) {
        if (data != null)
            mData = data;
    }

    /**
     * Returns null rather than throwing when the position is negative, past the last index, or
     * there is no list.
     */
    public Map<String, String> getEntry(int position) {
        Map<String, String> entry;
        if (position >= 0 && mData != null && position <= (mData.size()-1)) {
            entry = mData.get(position);
        } else {
            entry = null;
        }
        return entry;
    }

    /**
     * A missing "likes" key or a non-numeric value yields 0. The position must be valid, because
     * mData.get is not guarded.
     */
    public int getLikes(int position) {
        Map<String, String> entry = mData.get(position);
        int nb = 0;
        if (entry.containsKey("likes")) {
            try {
                nb = Integer.parseInt(entry.get("likes"));
            } catch (NumberFormatException e) {

            }
        }
        return nb;
    }

    public int getUnLikes(int position) {
        int nb = 0;
        Map<String, String> entry = mData.get(position);
        if (entry.containsKey("unlikes")) {
            try {
                nb = Integer.parseInt(entry.get("unlikes"));
            } catch (NumberFormatException e) {

            }
        }
        return nb;
    }

    /**
     * Stores and returns the incremented count only when the key holds a number, so "3" becomes
     * "4" and 4 is returned. A missing key or a non-numeric value returns 0 and leaves the map
     * unchanged.
     */
    public int incrementLikes(int position) {
        int likes = 0;
        Map<String, String> entry = mData.get(position);
        if (entry.containsKey("likes")) {
            String nb = null;
            try {
                nb = entry.get("likes");
                likes = Integer.parseInt(nb);
                likes ++;
                mData.get(position).put("likes", likes+"");
            } catch (NumberFormatException e) {
            }
        }
        return likes;
    }

    /**
     * Same rules as incrementLikes applied to "unlikes": "0" is stored back as "1", while a
     * missing or non-numeric value returns 0 with no write.
     */
    public int incrementUnLikes(int position) {
        int unlikes = 0;
        Map<String, String> entry = mData.get(position);
        if (entry.containsKey("unlikes")) {
            String nb = null;
            try {
                nb = entry.get("unlikes");
                unlikes = Integer.parseInt(nb);
                unlikes ++;
                mData.get(position).put("unlikes", unlikes+"");
            } catch (NumberFormatException e) {
            }
        }
        return unlikes;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(CommentHolder viewHolder, int position) {
        Map<String, String> entry = mData.get(position);
        viewHolder.itemView.setVisibility(entry.isEmpty() ? View.GONE : View.VISIBLE);
        String name =  null;
        String avatar = null;
        String comment = null;
        String commentId = null;
        String comment_date = "";
        String created = null;
        String feeduser = null;
        String comment_gmtime = null;
        String loading = null;
        boolean is_me = false;
        boolean is_loading = false;
        HashMap<String, Object> media_data = null;

        name = entry.get("name");
        commentId = entry.get("commentID");
        comment = entry.get("comment");

        if (name == null && comment == null) {
            viewHolder.commentRoot.setVisibility(View.GONE);
            return;
        }
        if (comment != null) {
            comment = comment.replace("'", "'");
        } else {
            comment = "";
        }
        if (name == null) {
            name = "";
        }

        avatar = entry.get("avatar");
        feeduser = entry.get("feeduser");

        loading = entry.get("loading");
        mMe = mSettings.getUserNickname();
        if (name != null && mMe != null && mMe.equals(name))
            is_me = true;
        // A match on the hashed email marks the comment as the user's own even when the names
        // differ. If no nickname is stored yet, this comment's non-empty name is saved as the
        // nickname.
        if (feeduser != null && mFeedUser != null && mFeedUser.equals(feeduser)) {
            is_me = true;
            if (mMe == null || mMe.equals("")) {
                if (name != null && !name.equals(""))
                    mSettings.setUserNickname(name);
            }
        }

        // The date is taken from "created" first, then overridden by "gmtime" when that value
        // exists and is not the all-zero timestamp. A value that fails to parse leaves the
        // previous result, so comment_date stays "" when both fail.
        Date date_frmt;
        if (entry.containsKey("created")) {
            created = entry.get("created");
            try {
                date_frmt = mSimpleDateFormater.parse(created);
                comment_date = mPrettyTime.format(date_frmt);
            } catch (ParseException e) {
            }
        }
        if (entry.containsKey("gmtime")) {
            comment_gmtime = entry.get("gmtime");
            if (comment_gmtime != null && !comment_gmtime.equals("0000-00-00 00:00:00")) {
                try {
                    date_frmt = mSimpleDateFormaterUTC.parse(comment_gmtime);
                    comment_date = mPrettyTime.format(date_frmt);
                } catch (ParseException e) {
                }
            }
        }

        // The media JSON is parsed into a map, and the comment, feeduser, row index and comment id
        // are added so the holder can tie the media back to its comment. Malformed JSON is
        // swallowed and leaves media_data null.
        if (entry.containsKey("media")) {
            try {
                media_data = gson.fromJson(entry.get("media"), HashMap.class);
                if (media_data != null) {
                    media_data.put("comment", comment);
                    media_data.put("feeduser", feeduser);
                    media_data.put("index", position);
                    media_data.put("commentId", commentId);
                }
            } catch (JsonSyntaxException e) {
            } catch (ClassCastException e1) {
            }
        }
        // Any non-empty "loading" value, whatever its content, switches the row to its loading
        // state.
        if (loading != null && !loading.equals("")) {
            is_loading = true;
        }
        if (is_loading) {
            viewHolder.showCommentLoading(true);
        } else {
            viewHolder.showCommentLoading(false);
        }
        // The UserComment is passed only for other users' comments; own comments get the loading
        // flag instead.
        UserComment ucomment = UserComment.fromComment(entry);
        if (!is_me) {
            viewHolder.setOtherComment(position, name, comment, comment_date, created, avatar, media_data, ucomment);
        } else {
            viewHolder.setMyComment(position, name, comment, comment_date, created, avatar, media_data, is_loading);
        }
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        int resId = R.layout.comment_item;
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(resId, viewGroup, false);
        return new CommentHolder(mContext, this, itemView, mAvatarListener, mListener);
    }
}
