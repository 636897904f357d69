/*
 * Binds a list of comment rows, each a string map, into EnhanceCommentHolder views, and serves
 * like and unlike counts for them through CommentAdapterInterface. The constructor reads the
 * user's nickname, and a SHA-1 of "me_" plus the user's email, from Settings. onBindViewHolder
 * compares each row's name and feeduser against these to choose the own-comment or other-comment
 * binding. Dates come from "created", read in the device time zone, and can be replaced by
 * "gmtime", read as UTC; either is shown as relative text. The rows list is held by reference, so
 * clear and the increment methods change the caller's list directly.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.CommentMedia;
import com.sellenor.afriquelive.models.MESSAGES;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class EnhanceCommentAdapter extends RecyclerView.Adapter<EnhanceCommentHolder> implements CommentAdapterInterface {

    /**
     * One Gson shared by every instance, used here to decode each row's "media" JSON into
     * CommentMedia.
     */
    static Gson gson = new Gson();
    ImageLoader imageLoader = null;
    String mFeedUser = null;
    /**
     * Row layout kept when the constructor receives -1 for entry_res.
     */
    int mEntryRes = R.layout.activity_comments_grid;
    private static final String TAG = EnhanceCommentAdapter.class.getName();
    private Map<String, String> mDataHolder = new HashMap<>();
    Settings mSettings;
    boolean mNoAvatar = false;
    boolean mOtherAvatar = false;
    boolean mContextMenu = true;
    Context mContext;
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;
    /**
     * Static, so each newly constructed adapter replaces the instance that every other adapter
     * sees.
     */
    public static MyBannedMediaDao mMyBannedMediaDao;
    private String mMe;
    /**
     * Each map is one comment; an empty map is a placeholder row that binds as hidden.
     */
    List<Map<String, String>> mData;
    /**
     * Both formatters parse "yyyy-MM-dd HH:mm:ss"; this one reads "gmtime" as UTC, and the next
     * reads "created" in the device zone.
     */
    SimpleDateFormat mSimpleDateFormaterUTC;
    SimpleDateFormat mSimpleDateFormater;
    private PrettyTime mPrettyTime;
    Picasso mPicasso;

    public EnhanceCommentAdapter(
            Context context,
            List<Map<String, String>> data,
            boolean noAvatar,
            boolean otherAvatar,
            boolean contextMenu,
            int entry_res,
            View.OnClickListener listener,
            View.OnClickListener avatarListener
    ) {
        mContext = context;
        mNoAvatar = noAvatar;
        mOtherAvatar = otherAvatar;
        mContextMenu = contextMenu;
        mData = data;
        mSettings = Settings.getInstance(mContext);
        imageLoader = new ImageLoader(mContext);
        mPrettyTime = new PrettyTime(context.getResources().getConfiguration().locale);
        // Also re-read on every bind, so a nickname changed later still matches.
        mMe = mSettings.getUserNickname();
        mFeedUser = mSettings.getUserEmail();
        if (mFeedUser != null && ! mFeedUser.equals("")) {
            mFeedUser = Utils.getSHA1("me_" + mFeedUser);
        }
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());
        mListener = listener;
        mAvatarListener = avatarListener;
        mPicasso = ImageHandler.getSharedInstance(mContext);
        mMyBannedMediaDao = new MyBannedMediaDao(context);
        // -1 means keep the default layout.
        if (entry_res != -1) {
            mEntryRes = entry_res;
        }
    }

    // Clean all elements of the recycler
    @Override
    public void clear() {
        // Size is captured first because each remove(0) shrinks the list; removing index 0 that
        // many times empties it, and then one range notification covers every row.
        int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public Map<String, String> getEntry(int i) {
        // Returns null when the list is null or i is past the last index, instead of throwing.
        return (mData != null && i <= (mData.size() - 1) ) ? mData.get(i) : null;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(EnhanceCommentHolder viewHolder, int i) {
        Map<String, String> entry = mData.get(i);
        // Visibility is set in both directions because holders are recycled; an empty map hides
        // the row and nothing else is bound.
        viewHolder.itemView.setVisibility(entry.isEmpty() ? View.GONE : View.VISIBLE);
        if (entry.isEmpty()) {
            return;
        }
        String commentId = entry.get("commentID");
        String comment = entry.get("comment");
        if (comment != null) {
            comment = comment.replace("'", "\'").replace("\\\"", "\"");
        }
        else {
            comment = "";
        }
        String name = entry.get("name");
        String avatar = entry.get("avatar");
        String created = null;
        String comment_date = "";
        Date date_frmt = null;
        String remote_user = entry.get("feeduser");
        String loading = entry.get("loading");
        CommentMedia media_data = null;
        boolean is_me = false;
        // The nickname match is only the first test; the feeduser check below overrides it in
        // either direction.
        mMe = mSettings.getUserNickname();
        if (name != null && mMe!=null && mMe.equals(name)) {
            is_me = true;
        }
        // When both ids exist, the hash comparison alone decides, so a row with the user's
        // nickname but a different feeduser is shown as someone else's.
        if (remote_user != null && mFeedUser != null) {
            if (mFeedUser.equals(remote_user)) {
                is_me = true;
            }
            else {
                is_me = false;
            }
        }
        // An unparseable "created" leaves comment_date empty, but the raw created string is still
        // passed to the holder.
        if (entry.containsKey("created")) {
            created = entry.get("created");
            try {
                date_frmt = mSimpleDateFormater.parse(created);
                comment_date = mPrettyTime.format(date_frmt);
            } catch (ParseException e) {
            }
        }
        // A usable "gmtime" replaces the created-based text; the all-zero placeholder value and
        // parse failures keep the earlier text.
        if (entry.containsKey("gmtime")) {
            String comment_gmtime = entry.get("gmtime");
            if (comment_gmtime != null && ! comment_gmtime.equals("0000-00-00 00:00:00")) {
                try {
                    date_frmt = mSimpleDateFormaterUTC.parse(comment_gmtime);
                    comment_date = mPrettyTime.format(date_frmt);
                } catch (ParseException e) {
                }
            }
        }
        // The decoded media is stamped with this row's position, id, author, avatar and the full
        // message rebuilt from the map, so the holder can act on it. Bad JSON leaves media_data
        // null, and the row binds without media.
        if (entry.containsKey("media")) {
            try {
                media_data = gson.fromJson(entry.get("media"), CommentMedia.class);
                if (media_data != null) {
                    media_data.setComment(comment);
                    media_data.setFeeduser(remote_user);
                    media_data.setIndex(i);
                    media_data.setCommentId(commentId);
                    media_data.setMessage(MESSAGES.fromMap(entry));
                    media_data.setAvatar(avatar);
                    media_data.setName(name);
                }
            }
            catch (JsonSyntaxException|ClassCastException e) {

            }
        }
        boolean isLoading;
        // Any non-empty "loading" value marks the comment as still pending; of the two bindings,
        // only setMyComment receives the flag.
        if (loading != null && ! loading.equals("")) {
            isLoading = true;
        }
        else {
            isLoading = false;
        }
        if (isLoading) {
            viewHolder.showCommentLoading(true);
        }
        else {
            viewHolder.showCommentLoading(false);
        }
        if (!is_me) {
            viewHolder.setOtherComment(i, name, comment, comment_date, created, avatar, media_data);
        } else {
            viewHolder.setMyComment(i, name, comment, comment_date, created, avatar, media_data, isLoading);
        }
    }

    @Override
    public EnhanceCommentHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // All rows share one view type, so i plays no part in choosing the layout.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(mEntryRes, viewGroup, false);
        return new EnhanceCommentHolder(mContext, view, mNoAvatar, mOtherAvatar, mContextMenu, this, mListener, mAvatarListener);
    }

    @Override
    public int getLikes(int i) {
        // A missing or non-numeric "likes" value reads as 0.
        Map<String, String> entry = mData.get(i);
        int likes = 0;
        if (entry.containsKey("likes")) {
            try {
                likes = Integer.parseInt(entry.get("likes"));
            }
            catch (NumberFormatException e) {

            }
        }
        return likes;
    }

    @Override
    public int getUnLikes(int i) {
        int unlikes = 0;
        Map<String, String> entry = mData.get(i);
        if (entry.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(entry.get("unlikes"));
            }
            catch (NumberFormatException e) {
            }
        }
        return unlikes;
    }

    @Override
    public int incrementLikes(int i) {
        int likes = 0;
        Map<String, String> entry = mData.get(i);
        // A missing count is first stored as "0", so the parse below still runs and the first like
        // yields 1. For example, "4" becomes "5" and 5 is returned.
        if (! entry.containsKey("likes")) {
            mData.get(i).put("likes", "" + likes);
        }
        if (entry.containsKey("likes")) {
            // If the stored value is not numeric, the map is left unchanged and 0 is returned.
            try {
                likes = Integer.parseInt(entry.get("likes"));
                likes ++;
                mData.get(i).put("likes", "" + likes);
            }
            catch (NumberFormatException e) {
            }
        }
        return likes;
    }

    @Override
    public int incrementUnLikes(int i) {
        int unlikes = 0;
        Map<String, String> entry = mData.get(i);
        // Same scheme as incrementLikes, applied to the "unlikes" key.
        if (! entry.containsKey("unlikes")) {
            mData.get(i).put("unlikes", "" + unlikes);
        }
        if (entry.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(entry.get("unlikes"));
                unlikes ++;
                mData.get(i).put("unlikes", "" + unlikes);
            }
            catch (NumberFormatException e) {
            }
        }
        return unlikes;
    }
}
