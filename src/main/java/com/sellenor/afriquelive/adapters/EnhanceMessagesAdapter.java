/*
 * Binds a list of MESSAGES objects into EnhanceCommentHolder rows and serves like and unlike
 * counts from them, reading typed getters instead of string maps. Own messages are detected by
 * nickname or by a SHA-1 of "me_" plus the stored email. Each row goes to the holder's setMedia
 * with a "me" or "not_me" tag, a hash of its identity and the decoded CommentMedia. Counts are
 * kept as strings inside each MESSAGES and parsed on demand.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class EnhanceMessagesAdapter extends RecyclerView.Adapter<EnhanceCommentHolder> implements CommentAdapterInterface {

    private static final String TAG = EnhanceMessagesAdapter.class.getName();
    ImageLoader imageLoader = null;
    String mFeedUser = null;
    /**
     * Row layout kept when the constructor receives -1 for entry_res.
     */
    int mEntryRes = R.layout.adapter_comment;
    private Map<String, String> mDataHolder = new HashMap<>();
    Settings mSettings;
    boolean mNoAvatar = false;
    boolean mOtherAvatar = false;
    boolean mContextMenu = true;
    Context mContext;
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;
    public MyBannedMediaDao mMyBannedMediaDao;
    private String mMe;
    /**
     * Held by reference, so clear and setLikes/setUnlikes change the caller's objects; a null
     * element binds as a hidden row.
     */
    List<MESSAGES> mData;
    SimpleDateFormat mSimpleDateFormaterUTC;
    SimpleDateFormat mSimpleDateFormater;
    private PrettyTime mPrettyTime;
    Picasso mPicasso;
    private Gson gson = new Gson();

    public EnhanceMessagesAdapter(
            Context context,
            List<MESSAGES> data,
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
        mMe = mSettings.getUserNickname();
        mFeedUser = mSettings.getUserEmail();
        // A null or empty email is kept unhashed. Otherwise the key is the SHA-1 of "me_" plus the
        // email, compared against each message's feeduser.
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
        if (entry_res != -1) {
            mEntryRes = entry_res;
        }
    }

    // Clean all elements of the recycler
    @Override
    public void clear() {
        // Size is captured before the loop because each remove(0) shrinks the list; one range
        // notification then covers every removed row.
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
        // Converts the message with toMap, because the interface returns string maps; null is
        // returned when the list is null or i is past the end.
        return (mData != null && i <= (mData.size() - 1) ) ? mData.get(i).toMap() : null;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(EnhanceCommentHolder viewHolder, int i) {
        MESSAGES entry = mData.get(i);
        // Set in both directions because recycled holders may have been hidden before.
        viewHolder.itemView.setVisibility(entry == null ? View.GONE : View.VISIBLE);
        if (entry == null) {
            return;
        }
        String commentId = entry.getCommentID();
        String comment = entry.getComment();
        if (comment != null) {
            comment = comment.replace("'", "\'").replace("\\\"", "\"");
        }
        else {
            comment = "";
        }
        String name = entry.getName();
        String avatar = entry.getAvatar();
        String created = null;
        String comment_date = "";
        String comment_gmtime = "";
        Date date_frmt = null;
        String remote_user = entry.getFeeduser();
        CommentMedia media_data = null;
        boolean is_me = false;
        Log.d(TAG, "onBindViewHolder: name:  "+ name);
        // Re-read on every bind, so a nickname changed after construction still matches.
        mMe = mSettings.getUserNickname();
        if (name != null && mMe!=null && mMe.equals(name)) {
            is_me = true;
        }
        // Either test alone marks the row as own; unlike the map-based adapter, a feeduser
        // mismatch does not clear a nickname match.
        if (remote_user != null && mFeedUser != null) {
            if (mFeedUser.equals(remote_user)) {
                is_me = true;
            }
        }
        if (true) {
            // created is parsed in the device zone into relative text; a parse failure leaves
            // comment_date empty.
            created = entry.getCreated();
            try {
                date_frmt = mSimpleDateFormater.parse(created);
                comment_date = mPrettyTime.format(date_frmt);
            } catch (ParseException e) {
            }
        }
        if (true) {
            if (comment_gmtime != null && ! comment_gmtime.equals("0000-00-00 00:00:00")) {
                try {
                    date_frmt = mSimpleDateFormaterUTC.parse(comment_gmtime);
                    comment_date = mPrettyTime.format(date_frmt);
                } catch (ParseException e) {
                }
            }
        }
        // The media JSON is decoded and tagged with this row's position, id, author and the
        // message itself. Malformed JSON leaves media_data null, so the holder gets no media.
        if (entry.getMedia() != null) {
            try {
                media_data = gson.fromJson(entry.getMedia(), CommentMedia.class);
                if (media_data != null) {
                    media_data.setComment(comment);
                    media_data.setFeeduser(remote_user);
                    media_data.setIndex(i);
                    media_data.setCommentId(commentId);
                    media_data.setMessage(entry);
                    media_data.setAvatar(avatar);
                    media_data.setName(name);
                }
            }
            catch (JsonSyntaxException|ClassCastException e) {

            }
        }
        // This adapter never shows the pending-send indicator.
        boolean isLoading = false;
        viewHolder.showCommentLoading(isLoading);
        // The text of position, name and created is concatenated before hashing. For example, 3,
        // "ana" and "x" give "3anax".hashCode(); a null name or created contributes the text
        // "null".
        int hash = (i+ "" + name + created).hashCode();
        if (!is_me) {
            viewHolder.setMedia("not_me", hash, i, media_data);
        } else {
            viewHolder.setMedia("me", hash ,i, media_data);
        }
    }

    @Override
    public EnhanceCommentHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every row uses the same layout; the view type i is not consulted.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(mEntryRes, viewGroup, false);
        return new EnhanceCommentHolder(mContext, view, mNoAvatar, mOtherAvatar, mContextMenu, this, mListener, mAvatarListener);
    }

    @Override
    public int getLikes(int i) {
        MESSAGES entry = mData.get(i);
        int likes = 0;
        try {
            // Integer.parseInt throws NumberFormatException for null too, so a missing or
            // non-numeric count reads as 0.
            likes = Integer.parseInt(entry.getLikes());
        }
        catch (NumberFormatException e) {

        }
        return likes;
    }

    @Override
    public int getUnLikes(int i) {
        int unlikes = 0;
        MESSAGES entry = mData.get(i);
        try {
            unlikes = Integer.parseInt(entry.getUnlikes());
        }
        catch (NumberFormatException e) {
        }
        return unlikes;
    }

    @Override
    public int incrementLikes(int i) {
        int likes = 0;
        MESSAGES entry = mData.get(i);
        // A missing or non-numeric count is not initialised here: the message stays unchanged and
        // 0 is returned. A valid "4" becomes "5", and 5 is returned.
        try {
            likes = Integer.parseInt(entry.getLikes());
            likes ++;
            mData.get(i).setLikes("" + likes);
        }
        catch (NumberFormatException e) {
        }
            return likes;
    }

    @Override
    public int incrementUnLikes(int i) {
        // Same scheme as incrementLikes, applied to the unlike count.
        int unlikes = 0;
        MESSAGES entry = mData.get(i);
        try {
            unlikes = Integer.parseInt(entry.getUnlikes());
            unlikes ++;
            mData.get(i).setUnlikes("" + unlikes);
        }
        catch (NumberFormatException e) {
        }
        return unlikes;
    }
}
