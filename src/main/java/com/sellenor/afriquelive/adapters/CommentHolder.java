package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.uiutils.CirclePicassoTransform;
import com.sellenor.afriquelive.utils.OverlayTransformation;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * One chat comment row: the text with its author and date, the author's round avatar (other
 * people's on the left, mine on the right), a loading mark while my comment is being sent, and
 * the attached picture, video, sound or link, which opens on tap.
 * A tap on another user's avatar gives the avatar listener the row's UserComment as the view tag;
 * a tap on my avatar gives the listener my avatar URL (a String) as the tag.
 */
public class CommentHolder extends RecyclerView.ViewHolder {

    /**
     * Prefix for avatar names that are not already full URLs (see avatarUrl).
     */
    static final String AVATAR_URL = "http://media.example/img/profs/";
    /**
     * Prefix for media paths that are not already full URLs (see mediaUrl).
     */
    static final String MEDIA_URL = "https://media-host.example/";

    Context mContext;
    View.OnClickListener mAvatarListener;
    View.OnClickListener mListener;
    public View commentRoot;
    public TextView comment;
    public ImageView avatar;
    public ImageView my_avatar;
    public View loading;
    public ImageView media;

    public CommentHolder(Context ctx, CommentAdapterInterface instance, View vi,
                         View.OnClickListener avatar_listener,
                         View.OnClickListener listener) {
        super(vi);
        mContext = ctx;
        mAvatarListener = avatar_listener;
        mListener = listener;
        commentRoot = vi.findViewById(R.id.comment_item);
        comment = (TextView) vi.findViewById(R.id.id_comment);
        avatar = (ImageView) vi.findViewById(R.id.avatar);
        my_avatar = (ImageView) vi.findViewById(R.id.my_avatar);
        loading = vi.findViewById(R.id.loading);
        media = (ImageView) vi.findViewById(R.id.media);
    }

    public void showCommentLoading(boolean show) {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOtherComment(int position, String name, String text, String comment_date, String created,
                                String avatar_name, HashMap<String, Object> media_data, UserComment ucomment) {
        // Rows are recycled, so each bind resets what another bind may have set: the visibility,
        // the faded alpha of a comment being sent, and the other avatar view.
        commentRoot.setVisibility(View.VISIBLE);
        comment.setAlpha(1f);
        // Only the name is HTML-escaped; text and comment_date go in as given and are read as
        // HTML.
        comment.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(name) + "</b><br>" + text
                + "<br><small><font color='#9e9e9e'>" + comment_date + "</font></small>"));
        my_avatar.setVisibility(View.GONE);
        showAvatar(avatar, avatar_name, ucomment, mAvatarListener);
        showMedia(media_data);
    }

    /**
     * My own comment; while it is still being sent (is_loading) its text is shown faded.
     */
    public void setMyComment(int position, String name, String text, String comment_date, String created,
                             String avatar_name, HashMap<String, Object> media_data, boolean is_loading) {
        commentRoot.setVisibility(View.VISIBLE);
        comment.setAlpha(is_loading ? 0.5f : 1f);
        // My comments show no name, only the text and the date.
        comment.setText(Html.fromHtml(text + "<br><small><font color='#848484'>" + comment_date + "</font></small>"));
        avatar.setVisibility(View.GONE);
        // With no avatar name the tag is "", and the listener gets that as my avatar URL.
        showAvatar(my_avatar, avatar_name, avatarUrl(avatar_name), mListener);
        showMedia(media_data);
    }

    static String avatarUrl(String avatar_name) {
        // Null and empty give "", which showAvatar takes as no avatar. A name starting with "http"
        // (https too) is kept as is; any other, such as "a.jpg", becomes AVATAR_URL + "a.jpg".
        if (avatar_name == null || avatar_name.equals("")) {
            return "";
        }
        return avatar_name.startsWith("http") ? avatar_name : AVATAR_URL + avatar_name;
    }

    void showAvatar(ImageView view, String avatar_name, Object tag, View.OnClickListener listener) {
        view.setVisibility(View.VISIBLE);
        String url = avatarUrl(avatar_name);
        if (url.equals("")) {
            view.setImageResource(R.drawable.fb_no_avatar);
        } else {
            Picasso.with(mContext).load(url)
                    .placeholder(R.drawable.fb_no_avatar)
                    .transform(new CirclePicassoTransform())
                    .into(view);
        }
        // Tag and listener are set on every bind, so a recycled view never keeps the last row's.
        view.setTag(tag);
        view.setOnClickListener(listener);
    }

    /**
     * Shows the attachment described by the comment's media data (type, url, thumbnail): a
     * picture itself, a video's thumbnail under a play mark, or an icon for sound and links.
     */
    void showMedia(HashMap<String, Object> data) {
        // Reset first, so a row without usable media hides the view and drops the previous row's
        // click handler.
        media.setVisibility(View.GONE);
        media.setOnClickListener(null);
        // type and url must both be Strings; any other value, or a missing key, shows no
        // attachment.
        if (data == null || !(data.get("type") instanceof String) || !(data.get("url") instanceof String)) {
            return;
        }
        String type = (String) data.get("type");
        final String url = mediaUrl((String) data.get("url"));
        // Without a thumbnail a video shows the plain play icon below.
        String thumbnail = data.get("thumbnail") instanceof String ? mediaUrl((String) data.get("thumbnail")) : "";
        media.setVisibility(View.VISIBLE);
        // Types are mime types matched on their prefix, e.g. "image/jpeg".
        if (type.startsWith("image/")) {
            Picasso.with(mContext).load(url).placeholder(R.drawable.ic_insert_photo_white_48dp).into(media);
        } else if (type.startsWith("video/") && !thumbnail.equals("")) {
            Picasso.with(mContext).load(thumbnail).placeholder(R.drawable.ic_insert_photo_white_48dp)
                    .transform(new OverlayTransformation(mContext, R.drawable.ic_play_circle_outline_white_48dp))
                    .into(media);
        } else if (type.startsWith("video/")) {
            media.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        } else if (type.startsWith("audio/")) {
            media.setImageResource(R.drawable.audiotrack);
        } else {
            media.setImageResource(R.drawable.insert_link);
        }
        media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Needed because mContext need not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    private static String mediaUrl(String path) {
        // "http" also matches "https"; a relative path such as "up/1.jpg" becomes MEDIA_URL +
        // "up/1.jpg".
        return path.startsWith("http") ? path : MEDIA_URL + path;
    }
}
