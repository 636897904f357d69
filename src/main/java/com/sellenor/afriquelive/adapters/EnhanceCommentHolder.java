package com.sellenor.afriquelive.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.sellenor.afriquelive.models.CommentMedia;

import java.util.HashMap;

/**
 * Comment row of the profile and public media lists, bound from CommentMedia objects. noAvatar
 * hides every avatar, otherAvatar shows other users' avatars (hidden otherwise), and contextMenu
 * registers the row for the screen's context menu.
 */
public class EnhanceCommentHolder extends CommentHolder {

    private static final Gson gson = new Gson();
    boolean mNoAvatar;
    boolean mOtherAvatar;

    public EnhanceCommentHolder(Context ctx, View vi, boolean noAvatar, boolean otherAvatar, boolean contextMenu,
                                CommentAdapterInterface instance,
                                View.OnClickListener listener,
                                View.OnClickListener avatarListener) {
        // The base class takes the avatar listener first, the reverse of this constructor's order.
        super(ctx, instance, vi, avatarListener, listener);
        mNoAvatar = noAvatar;
        mOtherAvatar = otherAvatar;
        // registerForContextMenu belongs to Activity; with any other context the row gets no
        // context menu.
        if (contextMenu && ctx instanceof Activity) {
            ((Activity) ctx).registerForContextMenu(vi);
        }
    }

    public void setOtherComment(int position, String name, String text, String comment_date, String created,
                                String avatar_name, CommentMedia media_data) {
        // The UserComment passed is null, so a tap on another user's avatar gives the listener a
        // null tag.
        setOtherComment(position, name, text, comment_date, created, avatar_name, toMap(media_data), null);
        // The base bind always shows the avatar, so it is hidden again afterwards.
        if (mNoAvatar || !mOtherAvatar) {
            avatar.setVisibility(View.GONE);
        }
    }

    public void setMyComment(int position, String name, String text, String comment_date, String created,
                             String avatar_name, CommentMedia media_data, boolean is_loading) {
        setMyComment(position, name, text, comment_date, created, avatar_name, toMap(media_data), is_loading);
        if (mNoAvatar) {
            my_avatar.setVisibility(View.GONE);
        }
    }

    /**
     * Media-only cell (public uploads): the attachment, with the comment text it was posted with.
     */
    public void setMedia(String who, int key, int position, CommentMedia media_data) {
        HashMap<String, Object> data = toMap(media_data);
        commentRoot.setVisibility(View.VISIBLE);
        avatar.setVisibility(View.GONE);
        my_avatar.setVisibility(View.GONE);
        // Set as plain text, not as HTML.
        comment.setText(data != null && data.get("comment") instanceof String ? (String) data.get("comment") : "");
        showMedia(data);
    }

    // The media JSON fields (type, url, thumbnail, comment, ...) as the plain map CommentHolder reads.
    private static HashMap<String, Object> toMap(CommentMedia media_data) {
        if (media_data == null) {
            return null;
        }
        // Round trip through JSON: null fields are left out, so their keys are missing, and
        // numbers come back as Double.
        return gson.fromJson(gson.toJson(media_data), HashMap.class);
    }
}
