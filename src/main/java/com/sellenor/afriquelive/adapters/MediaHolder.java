/*
 * Binds the media attached to one feed entry into a RecyclerView row. The media can be a picture,
 * an MP4 video, an MP3 audio item or a link preview. The keyed setMedia caches the media map per
 * key and reads its type, url, name, thumbnail and duration. It then wires click, long-click and
 * touch listeners, and hands them the map through each view's tag. From that tag the listeners
 * rebuild the media address and either launch an ACTION_VIEW intent, open a zoomable preview
 * dialog, or ban or report the item. Like, unlike and view counts come from the adapter entry at
 * the row position. Link titles and images are fetched off the UI thread and cached in a static
 * map that all holders share.
 */
package com.sellenor.afriquelive.adapters;

import com.jakewharton.picasso.OkHttp3Downloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.net.OpenGraph;
import com.sellenor.afriquelive.net.OpenGraphData;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.OverlayTransformation;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The holder's own onClick does nothing. All behaviour comes from the listener fields below, and
 * each of them reads its data from the tag of the view that was touched.
 */
public class MediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final String TAG = MediaHolder.class.getName();
    /**
     * Static, so each new holder replaces the instance that every holder uses. It supplies the
     * user key compared against an entry's feeduser and the email sent with abuse reports.
     */
    private static Settings mSettings;
    private LayoutInflater inflater = null;
    LinearLayout.LayoutParams layoutParamsLeft = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
    );
    LinearLayout.LayoutParams layoutParamsRight = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
    /**
     * Public and static, and replaced by every constructor call. The picture and video branches of
     * setMedia ask it whether a name and address pair is banned before loading anything. The
     * picture long-press menu adds pairs to it.
     */
    public static MyBannedMediaDao mMyBannedMediaDao;
    Context mContext;
    /**
     * Adapter that owns the rows. It provides entries by position, the like and unlike counters,
     * the feed manager for posting votes, and the rebind that runs after a ban.
     */
    MediaAdapter mInstance;
    public View media_layout;
    public ImageView media;
    public TextView media_title;
    public android.widget.ImageView media_thumb;
    public LinearLayout embedded_player;
    public LinearLayout media_data_layout;
    public RelativeLayout media_stats;
    public LinearLayout comment_container;
    public View mRootView;
    public View commentRoot;

    private static HashMap<String, Object> mEmbeddedPlayData = null;
    /**
     * Per-holder cache from the key computed by the comment-level setMedia to the first media map
     * bound under that key. Later binds with the same key reuse the cached map, so fields put into
     * it, such as embeddedPlayer, persist between binds of this holder.
     */
    private Map<Integer, HashMap<String, Object>> mEmbeddedPlayDataMap =
            new HashMap<>();
    private static List<HashMap<String, Object>> mEmbeddedMediaData = new ArrayList<>();
    /**
     * Static cache from a link address to its fetched OpenGraph data, shared by all holders. An
     * entry is added only when a fetch returns non-null data, so a failed address is fetched again
     * on the next bind.
     */
    private static Map<String, OpenGraphData> mOpenGraphDataCache =
            new HashMap<>();

    PrettyTime mPrettyTime;

    static SimpleDateFormat mSimpleDateFormater;
    /**
     * Formats and parses in UTC, while mSimpleDateFormater uses the device's default zone. Both
     * are static and rebuilt by every constructor.
     */
    static SimpleDateFormat mSimpleDateFormaterUTC;
    private Dialog mAvatarDialog;
    /**
     * Static and rebuilt by every constructor with a 10 MiB memory cache. Every image load in this
     * class goes through whichever instance was built last.
     */
    static Picasso mPicasso;

    static List<String> mFailedAvatar = new ArrayList<>();
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;
    static ImageLoader imageLoader = null;
    @Override
    public void onClick(View view) {
    }

    /**
     * Gives the audio and link box pressed feedback. The media_data_layout stored in the tag map
     * gets the selected background on ACTION_DOWN, and the background is cleared on UP, CANCEL or
     * button release. Only the audio and url branches of setMedia put that layout into the map. If
     * it is missing, the lookup yields null and no highlight is drawn.
     */
    View.OnTouchListener mediaTouchEventListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // The tag must be the media HashMap that setMedia attached; any other tag type throws
            // here.
            HashMap<String, Object> audioData = (HashMap<String, Object>)v.getTag();
            LinearLayout mediaDataV = (LinearLayout)audioData.get
                    ("media_data_layout");
            int action = ev.getAction();
            switch(action) {
                case android.view.MotionEvent.ACTION_DOWN:
                    if(mediaDataV != null){
                        mediaDataV.setBackgroundResource(R.drawable.rounded_panel_bg_selected);
                    }
                    break;
                case android.view.MotionEvent.ACTION_UP:
                    if(mediaDataV != null){
                        mediaDataV.setBackgroundResource(0);
                    }
                    break;
                case android.view.MotionEvent.ACTION_CANCEL:
                case android.view.MotionEvent.ACTION_BUTTON_RELEASE:
                    if(mediaDataV != null){
                        mediaDataV.setBackgroundResource(0);
                    }
                    break;

                default:
                    break;
            }
            // Leaving the gesture unconsumed lets the same view's OnClickListener still fire, so
            // the highlight and the playback click work together.
            return false;
        }
    };

    /**
     * The tag is the adapter entry that setLikes attached. It acts only when feeduser is absent or
     * differs from the current user key, which stops a user liking their own post. Any exception,
     * including a bad tag cast, is swallowed silently.
     */
    View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Map<String, String> entry = (Map<String, String>) view.getTag();
                if (entry != null) {
                    String feed_user = entry.get("feeduser");
                    if (feed_user == null || !(feed_user.equals(mSettings.getUserKey()))) {
                        // During removal animations getAdapterPosition can return
                        // RecyclerView.NO_POSITION (-1), and that value is passed to the adapter
                        // unchanged.
                        int pos = getAdapterPosition();

                        FancyButton fb = (FancyButton) media_stats.findViewById(R.id.feed_stats_likes);
                        // The displayed count is the adapter's incremented value, set before and
                        // independent of the network call. If the identifier check below fails,
                        // only the local count changes.
                        int val = mInstance.incrementLikes(pos);
                        fb.setText("" + val);
                        String feed_id = entry.get("commentID");
                        String code = null;
                        String article = null;
                        String channel = null;
                        if(entry.containsKey("code")) {
                            code = entry.get("code");
                        }
                        if(entry.containsKey("article")) {
                            article = entry.get("article");
                        }
                        if(entry.containsKey("channel")) {
                            channel = entry.get("channel");
                        }
                        // The server is told only when all four identifiers are present in the
                        // entry. For example, an entry without "channel" still shows the new count
                        // but posts nothing.
                        if (feed_id != null && code != null && article != null
                                && channel != null) {
                            mInstance.getFeedManager().postLike(feed_id, article, code, channel);
                        }
                    }
                }
        } catch (Exception ignore) {}
        }
    };
    /**
     * Mirror of likeClickListener: it uses the unlikes button, the adapter's unlike counter and
     * postUnlike, with the same own-post check and the same four required identifiers.
     */
    View.OnClickListener unlikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Map<String, String> entry = (Map<String, String>) view.getTag();
                if (entry != null) {
                    String feed_user = entry.get("feeduser");
                    if (feed_user == null || !(feed_user.equals(mSettings.getUserKey()))) {
                        int pos = getAdapterPosition();

                        FancyButton fb = (FancyButton) media_stats.findViewById(R.id.feed_stats_unlikes);
                        int val = mInstance.incrementUnLikes(pos);
                        fb.setText("" + val);
                        String feed_id = entry.get("commentID");
                        String code = null;
                        String article = null;
                        String channel = null;
                        if(entry.containsKey("code")) {
                            code = entry.get("code");
                        }
                        if(entry.containsKey("article")) {
                            article = entry.get("article");
                        }
                        if(entry.containsKey("channel")) {
                            channel = entry.get("channel");
                        }
                        if (feed_id != null && code != null && article != null
                                && channel != null) {
                            mInstance.getFeedManager().postUnlike(feed_id, article, code, channel);
                        }
                    }
                }
            } catch (Exception ignore) {}
        }
    };
    /**
     * Long press on another user's picture. It rebuilds the media address from the tag and shows a
     * two-item menu. Item 0 bans the item locally; item 1 reports it as "abuse". Returning false
     * leaves the long press unconsumed, so the view's click listener may also run when the finger
     * lifts.
     */
    View.OnLongClickListener pictureLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            HashMap<String, Object> data = (HashMap<String, Object>)v.getTag();
            String name = null;
            String url = null;
            if(data.containsKey("name")) {
                name = (String) data.get("name");
            }
            if(data.containsKey("url")) {
                // Stored url values are relative paths, so the media host base is prepended. For
                // example, a stored "p/1.jpg" becomes the base followed by "p/1.jpg".
                url = "https://media-host.example/" + (String) data.get("url");
            }
            String commentId = null;
            if(data.containsKey("commentId")) {
                commentId = (String) data.get("commentId");
            }
            // A non-empty commentId replaces the path-based address with the per-comment media
            // endpoint, whatever the url key held.
            if(commentId != null && !commentId.equals("")) {
                url = "https://media-host.example//feedcomments//get_media/" + commentId;
            }
            final String r_name = name;
            final String r_url = url;
            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.option_menu_text)
                    .setItems(R.array.picture_long_click_items, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    // Records this name and address pair in the ban store, then
                                    // rebinds every row so the change is drawn.
                                    mMyBannedMediaDao.addSong(r_name, r_url);
                                    if(mInstance != null) {
                                        mInstance.notifyDataSetChanged();
                                    }
                                    break;
                                case 1:
                                    // Routes through notifyMediaAbuse, which reads the row index
                                    // from this same tag map.
                                    notifyMediaAbuse("abuse", data);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            // create and show the alert dialog
            builder.create();
            builder.show();

            return false;
        }
    };
    /**
     * Long press on the user's own picture. It asks for confirmation on the UI thread. Yes sends a
     * "delete" action through the same abuse-notification path, and cancel closes the dialog with
     * no other effect.
     */
    View.OnLongClickListener myPictureLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final HashMap<String, Object> data = (HashMap<String, Object>)v.getTag();
            ((Activity)(mContext)).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.delete_picture)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface
                                    .OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    notifyMediaAbuse("delete", data);
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface
                                    .OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    // Create and show the AlertDialog
                    builder.create();
                    builder.show();
                }
            });

            return false;
        }
    };
    /**
     * Used when the owner marker is neither "me" nor "not_me". The long press does nothing and
     * stays unconsumed.
     */
    View.OnLongClickListener voidLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };
    /**
     * Plays a video in an external app. It first stops any in-app playback, then builds the
     * address from the tag and launches ACTION_VIEW with the video MIME type. Only
     * ClassCastException is caught, so other failures propagate to the caller.
     */
    View.OnClickListener mp4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // stop anything that is playing
                FragmentsController.getInstance().Stop();
                HashMap<String, Object> data = (HashMap<String, Object>)
                        view.getTag();
                String url = null;
                String name = null;
                String commentId = null;
                if(data.containsKey("url")) {
                    url = "https://media-host.example/"  + (String) data.get("url");

                }

                // The host prefix is always prepended, so url is non-empty whenever the key
                // exists. In effect this check only requires the "url" key.
                if (url != null && !url.equals("")) {
                    if (data.containsKey("name")) {
                        name = (String) data.get("name");
                    }
                    if (data.containsKey("commentId")) {
                        commentId = (String) data.get("commentId");
                    }
                    if (commentId != null && !commentId.equals("")) {
                        url = "https://media-host.example//feedcomments//get_media/" + commentId;
                    }
                    Intent intent = new Intent();
                    if (name != null) {
                        intent.putExtra("title", name);
                        // The title goes under both "title" and "TITLE", so a player that reads
                        // either key can show it.
                        intent.putExtra("TITLE", name);
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url.replace("https", "http")), "video/*");
                    mContext.startActivity(intent);
                }
            } catch (ClassCastException ignore) {}
        }
    };
    /**
     * Audio counterpart of mp4ClickListener. It stops in-app playback, resolves the address the
     * same way including the commentId override, and launches ACTION_VIEW with the audio MIME
     * type.
     */
    View.OnClickListener mp3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // stop anything that is playing
                FragmentsController.getInstance().Stop();
                HashMap<String, Object> data = (HashMap<String, Object>)
                        view.getTag();
                String url = null;
                String name = null;
                if(data.containsKey("url")) {
                    url = "https://media-host.example/"  + (String) data.get("url");

                }
                if(url != null && !url.equals("")) {
                    if(data.containsKey("name")) {
                        name = (String) data.get("name");
                    }
                    String commentId = null;
                    if (data.containsKey("commentId")) {
                        commentId = (String) data.get("commentId");
                    }
                    if (commentId != null && !commentId.equals("")) {
                        url = "https://media-host.example//feedcomments//get_media/" + commentId;
                    }
                    Intent intent = new Intent();
                    if (name != null) {
                        // A third title extra is added beside "title" and "TITLE", so more player
                        // apps pick up the name.
                        intent.putExtra("com.soundcloud.android.extra.title", name);
                        intent.putExtra("title", name);
                        intent.putExtra("TITLE", name);
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url.replace("https", "http")), "audio/*");
                    mContext.startActivity(intent);
                }
            } catch (ClassCastException ignore) {}
        }
    };

    /**
     * Opens a link entry. Its url is stored as a full address, so no host prefix is added and
     * playback is not stopped. The intent has data but no MIME type, so the system picks a handler
     * by the address scheme.
     */
    View.OnClickListener urlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                HashMap<String, Object> data = (HashMap<String, Object>)
                        view.getTag();
                String url = null;
                String name = null;
                if(data.containsKey("url")) {
                    url = (String) data.get("url");

                }
                // Unlike the media listeners, this check does reject an empty stored url, because
                // no prefix is added first.
                if(url != null && !url.equals("")) {
                    if(data.containsKey("name")) {
                        name = (String) data.get("name");
                    }
                    String commentId = null;
                    if(data.containsKey("commentId")) {
                        commentId = (String) data.get("commentId");
                    }
                    if(commentId != null && !commentId.equals("")) {
                        url = "https://media-host.example//feedcomments//get_media/" + commentId;
                    }
                    Intent intent = new Intent();
                    if(name != null) {
                        intent.putExtra("title", name);
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    mContext.startActivity(intent);
                }
            } catch (ClassCastException ignore) {}
        }
    };
    /**
     * Opens the full-screen preview; a tag that is not a HashMap is ignored.
     */
    View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                HashMap<String, Object> data = (HashMap<String, Object>)view.getTag();
                previewImage(data);
            } catch (ClassCastException ignore) {}
        }
    };

    /**
     * Shared parser used only to re-serialize the media JSON of an entry when sending an abuse
     * report.
     */
    private static final Gson gson = new Gson();
    /**
     * Looks up the row's child views once. It also replaces the static settings, image loader, ban
     * store, formatters and Picasso instance that all holders share. The inflater is fetched from
     * the system service rather than from the row view.
     */
    public MediaHolder(Context ctx, MediaAdapter instance, View vi,
                       View.OnClickListener avatar_listener,
                       View.OnClickListener listener) {
        super(vi);
        mContext = ctx;
        mRootView = vi;
        media_layout = vi.findViewById(R.id.media_layout);
        comment_container = (LinearLayout)vi.findViewById(R.id.comments_container);
        commentRoot = vi.findViewById(R.id.comment_item);
        embedded_player = (LinearLayout)vi.findViewById(R.id.embedded_player);
        media_data_layout = (LinearLayout)vi.findViewById(R.id.media_data_layout);
        media_stats = (RelativeLayout)vi.findViewById(R.id.media_stats);
        media_title = (TextView)vi.findViewById(R.id.media_title);
        media_thumb = (ImageView)vi.findViewById(R.id.media_thumb);

        mSettings = Settings.getInstance(mContext);

        media = (ImageView) vi.findViewById(R.id.media);
        imageLoader = new ImageLoader(mContext);
        mAvatarListener = avatar_listener;
        mListener = listener;
        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
        mSimpleDateFormaterUTC =
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater =
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mMyBannedMediaDao = new MyBannedMediaDao(mContext);
        mInstance = instance;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Picasso.Builder builder = new Picasso.Builder(mContext);
        // 10 * 1024 * 1024 = 10,485,760 bytes of decoded bitmaps are kept in memory for this
        // Picasso instance.
        builder.memoryCache(new LruCache(10*1024*1024));
        mPicasso = builder.build();
    }
    /**
     * Both media views are hidden first, so a recycled row never shows the previous item's media.
     * A null map returns here, before the like, unlike and view counts are bound. The "who" marker
     * selects the picture long-press behaviour, and position selects the adapter entry for the
     * stats.
     */
    public void setMedia(String who, int key, int position, HashMap<String, Object> data) {
        media_layout.setVisibility(View.GONE);
        media.setVisibility(View.GONE);

        if(data == null) {
            return;
        }
        // The first map stored for a key wins. A later call with the same key and a different map
        // still renders the cached one.
        if(!mEmbeddedPlayDataMap.containsKey(key)) {
            mEmbeddedPlayDataMap.put(key, data);
        } else {
            if(mEmbeddedPlayDataMap.get(key) != null) {
                data = mEmbeddedPlayDataMap.get(key);
            }
        }
        String type = null;
        String url = null;
        String thmbUrl = null;

        String name = null;
        String time_duration = null;
        if(data != null) {
            if (data.containsKey("type")) {
                type = (String) data.get("type");
            }
            if (data.containsKey("name")) {
                name = ((String) data.get("name"));
            }
            if (data.containsKey("thumbnail")) {
                thmbUrl = ((String) data.get("thumbnail"));
            }
            if (data.containsKey("duration")) {
                // The cast requires a Double; any other boxed number type throws
                // ClassCastException. The int cast truncates, so 185.7 becomes 185 seconds before
                // Utils.getTotalDuration formats it.
                Double rawDuration = (Double)data.get("duration");
                time_duration = Utils.getTotalDuration((int)(rawDuration.doubleValue()));
            }
            if (data.containsKey("url")) {
                url = "https://media-host.example/" + (String) data.get("url");
            }
            if (data.containsKey("thumbnail")) {
                // This overwrites the raw value read a few lines above with the host-prefixed
                // form, so thmbUrl is either null or non-empty here.
                thmbUrl = "https://media-host.example/" + (String) data.get("thumbnail");
            }
        } else {
            // Disable the layouts.
            media_layout.setVisibility(View.GONE);
            media.setVisibility(View.GONE);
            media_thumb.setImageResource(0);
            media.setTag(0);
            media_title.setText("");
        }


        // Nothing is rendered unless both a url key and a type are present; the stats are still
        // bound below.
        if( (url != null) && (type != null)) {
            // The MIME types are compared exactly. A type such as "image/gif" matches none of the
            // branches and shows no media.
            if(type.equals("image/jpeg") || type.equals("image/jpg") ||
                    type.equals("image/png")) {
                // Media is a picture, display it in the media view.
                media.setOnClickListener(pictureClickListener);
                // The comment-level setMedia always passes "not_me", so rows bound through it get
                // the ban and report menu.
                if(who.equals("me")) {
                    media.setOnLongClickListener(myPictureLongClickListener);
                } else if(who.equals("not_me")) {
                    media.setOnLongClickListener(pictureLongClickListener);
                } else {
                    media.setOnLongClickListener(voidLongClickListener);
                }
                media.setTag(data);
                media.setVisibility(View.VISIBLE);
                media_stats.setVisibility(View.VISIBLE);

                // A banned item stays hidden and its image is never requested.
                if (!mMyBannedMediaDao.isBanned(name, url)) {
                    // fit() delays the load until the view has been measured. centerInside()
                    // scales the image to lie within those bounds without cropping. A failed load
                    // hides the view.
                    mPicasso.load(url)
                        .placeholder(R.drawable.ic_insert_photo_white_48dp)
                        .fit().centerInside()
                        .into(media, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                media.setVisibility(View.GONE);
                            }
                        });
                } else {
                    media.setVisibility(View.GONE);
                }
            } if(type.equals("video/mp4")) {
                // Media is video, display the thumbnail with a play overlay.
                media.setOnClickListener(mp4ClickListener);
                media_stats.setVisibility(View.VISIBLE);
                media.setTag(data);
                media.setVisibility(View.VISIBLE);

                if(!mMyBannedMediaDao.isBanned(name, url)) {
                    if((thmbUrl != null) && !(thmbUrl.equals(""))) {

                        // We display the thumbnail.
                        mPicasso.load(thmbUrl)
                                .placeholder(R.drawable.ic_insert_photo_white_48dp)
                                .transform(new OverlayTransformation(mContext,
                                        R.drawable.ic_play_circle_outline_white_48dp))
                                .fit()
                                .into(media, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        media.setVisibility(View.GONE);
                                    }
                                });
                    }
                } else {
                    media.setVisibility(View.GONE);
                }

            } else if(type.equals("audio/mp3")) {
                // These layouts are stored in the media map, which may be the cached one.
                // mediaTouchEventListener finds media_data_layout there to draw its highlight.
                data.put("embeddedPlayer", embedded_player);
                data.put("media_data_layout", media_data_layout);
                // Media is audio, display the media box.
                media_layout.setVisibility(View.VISIBLE);
                media_stats.setVisibility(View.VISIBLE);
                media_thumb.setImageResource(R.drawable.audiotrack);


                // The media view, the icon and the title share the same click listener, touch
                // listener and tag, so tapping any of them starts playback and highlights the box.
                media.setOnClickListener(mp3ClickListener);
                media.setOnTouchListener(mediaTouchEventListener);

                media.setTag(data);

                media_thumb.setOnClickListener(mp3ClickListener);
                media_thumb.setOnTouchListener(mediaTouchEventListener);
                media_thumb.setTag(data);


                // The title is HTML: the name, then the formatted duration in small grey text on
                // the next line.
                String media_text = name + "<br>" +
                        "<small><font color='#9b9b9b'>" + time_duration + "</font></small>";
                media_title.setText(Html.fromHtml(media_text));
                media_title.setOnClickListener(mp3ClickListener);
                media_title.setOnTouchListener(mediaTouchEventListener);
                media_title.setTag(data);

            } else if(type.equals("url")) {
                // Same wiring as the audio branch, but clicks open the link. The link icon stays
                // until the OpenGraph task replaces the title and thumbnail.
                data.put("embeddedPlayer", embedded_player);
                data.put("media_data_layout", media_data_layout);

                media.setOnClickListener(urlClickListener);
                media.setOnTouchListener(mediaTouchEventListener);
                media.setTag(data);

                media_thumb.setOnClickListener(urlClickListener);
                media_thumb.setOnTouchListener(mediaTouchEventListener);
                media_thumb.setTag(data);

                media_title.setOnClickListener(urlClickListener);
                media_title.setOnTouchListener(mediaTouchEventListener);
                media_title.setTag(data);
                // Media is a link, display the media box.
                media_layout.setVisibility(View.VISIBLE);
                media_thumb.setImageResource(R.drawable.insert_link);

                // The raw stored address, without the host prefix, is both the fetch target and
                // the cache key.
                String url_media = (String) data.get("url");
                loadOpenGraphData(this, url_media);
            }
        }
        // The counts come from the adapter entry at position, not from the media map, so the entry
        // must exist for this row.
        Map<String, String> entry = mInstance.getEntry(position);
        setLikes(entry);
        setUnLikes(entry);
        setViewCount(entry);
    }

    /**
     * Binds the like button only when the entry is non-empty and has a "likes" value. The entry
     * becomes the button's tag, and likeClickListener reads the ids and the owner from it. The
     * count text is shown exactly as stored.
     */
    public void setLikes(Map<String, String> entry) {
        if ((entry != null && !entry.isEmpty())) {
            if (entry.containsKey("likes")) {
                // The entry carries a likes count
                if (media_stats != null) {
                    FancyButton view = (FancyButton) media_stats.findViewById(R.id.feed_stats_likes);
                    view.setTag(entry);
                    view.setText(entry.get("likes"));
                    view.setOnClickListener(likeClickListener);
                }
            }
        }
    }

    /**
     * Same as setLikes, for the "unlikes" value and the unlike button.
     */
    public void setUnLikes(Map<String, String> entry) {
        if ((entry != null && !entry.isEmpty())) {
            if (entry.containsKey("unlikes")) {
                // The entry carries an unlikes count
                if (media_stats != null) {
                    FancyButton view = (FancyButton) media_stats.findViewById(R.id.feed_stats_unlikes);
                    view.setTag(entry);
                    view.setText(entry.get("unlikes"));
                    view.setOnClickListener(unlikeClickListener);
                }
            }
        }
    }

    /**
     * The text is set through post(), so it runs on the UI thread after the current layout pass.
     * entry is final so the Runnable can capture it.
     */
    public void setViewCount(final Map<String, String> entry) {
        if ((entry != null && !entry.isEmpty())) {
            if (entry.containsKey("viewcount")) {
                // The entry carries a view count
                if (media_stats != null) {
                    media_stats.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView view = (TextView) media_stats.findViewById(R.id.feed_view_count);
                            view.setText(entry.get("viewcount"));
                        }
                    });
                }
            }
        }
    }
    /**
     * Rotation of the image in the preview dialog, in degrees, shared by every preview this holder
     * opens. It is reset to 0 when the image finishes loading or fails.
     */
    private float mRotation = 0.0f;
    /**
     * Opens a translucent full-screen dialog with a zoomable PhotoView, 45-degree rotate buttons,
     * a set-as-wallpaper button, the viewer's avatar and the title. Nothing opens without a "url"
     * key. Unlike the other listeners, the address here ignores commentId.
     */
    private void previewImage(final HashMap<String, Object> data) {

        String name = "";
        String url = null;
        if (data.containsKey("name")) {
            name = (String) data.get("name");
        }
        if (data.containsKey("url")) {
            url = "https://media-host.example/" + (String) data.get("url");
        }

        if (url != null && !url.equals("")) {
            final String image_url = url;

            mAvatarDialog = new Dialog(mContext,
                    android.R.style.Theme_Translucent_NoTitleBar);
            mAvatarDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
            mAvatarDialog.setContentView(R.layout.picture_display_box);
            mAvatarDialog.setCancelable(true);
            LinearLayout layout =
                    (LinearLayout) mAvatarDialog.findViewById(R.id.picture_pane);
            // Clicks on the pane are consumed without action
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            TextView title = (TextView) mAvatarDialog.findViewById(R.id.picture_title);
            PhotoView photoView = (PhotoView) mAvatarDialog.findViewById(R.id.picture_box);
            // The attacher adds pinch zoom, pan and rotation to the PhotoView. The rotate buttons
            // and the load callback act through it.
            final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
            ImageView avatar = (ImageView) mAvatarDialog.findViewById(R.id.picture_avatar);
            ImageView wallpaper = (ImageView) mAvatarDialog.findViewById(R.id.picture_wallpaper);
            final ImageView rotate_left = (ImageView) mAvatarDialog.findViewById(R.id.picture_rotate_left);
            ImageView rotate_right = (ImageView) mAvatarDialog.findViewById(R.id.picture_rotate_right);

            if (rotate_left != null) {
                rotate_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap turns the image 45 degrees; for example, two left taps from 0
                        // give -90.
                        mRotation -= 45.0F;
                        mAttacher.setRotationTo(mRotation);
                    }
                });
            }
            if (rotate_right != null) {
                rotate_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mRotation += 45.0F;
                        mAttacher.setRotationTo(mRotation);

                    }
                });
            }

            if (wallpaper != null) {
                wallpaper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Downloads the full image and sets it as the wallpaper on a background
                        // thread. An IOException leaves success false, so no message is shown.
                        // AsyncTask makes the success written in doInBackground visible in
                        // onPostExecute on the UI thread.
                        new AsyncTask<String, String, String>() {
                            boolean success = false;
                            @Override
                            protected String doInBackground(String... strings) {
                                try {
                                    WallpaperManager wpm = WallpaperManager.getInstance(mContext);
                                    InputStream ins = new URL(image_url).openStream();
                                    wpm.setStream(ins);
                                    success = true;
                                } catch (IOException e) {

                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (success) {
                                    Utils.showInfo(mContext, R.string.wallpaper_success);
                                }
                                super.onPostExecute(result);
                            }
                        }.execute();
                    }
                });
            }

            if (photoView != null) {
                // After a successful load the attacher is updated, so its zoom and pan limits
                // match the new drawable.
                mPicasso.load(url)
                        .into(photoView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mRotation = 0.0f;
                                mAttacher.update();
                            }

                            @Override
                            public void onError() {
                                mRotation = 0.0f;
                            }
                        });
            }

            // The viewer's avatar is shown only when the context is a BaseActivity with a non-null
            // avatar address; a failed load hides it.
            if (avatar != null && mContext instanceof BaseActivity) {
                String avatar_url = ((BaseActivity) mContext).getAvatarUrl();
                if (avatar_url != null) {
                    mPicasso.load(avatar_url)
                            .into(avatar, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    avatar.setVisibility(View.GONE);
                                }
                            });
                }
            }
            if (title != null) {
                title.setText(name);
            }
            mAvatarDialog.show();
        }
    }
    /**
     * Sends an "abuse" or "delete" report for the entry at the row index stored under "index" in
     * the tag map. That value must be an Integer; a missing one unboxes null and throws. A new
     * FeedManager sends the fields, and mAbuseListener receives the reply.
     */
    private void notifyMediaAbuse(String action, HashMap<String, Object> ref_data) {
        if (ref_data != null && !ref_data.isEmpty()) {
            FeedManager fm = new FeedManager(mContext);
            int index = (Integer)ref_data.get("index");
            Map<String, String> entry = mInstance.getEntry(index);
            String comment = entry.get("comment");
            String name = entry.get("name");
            String channel = entry.get("channel");
            String code = entry.get("code");
            String feeduser = entry.get("feeduser");
            String article = entry.get("article");
            String media = entry.get("media");
            String user_email = mSettings.getUserEmail();
            String commentID = entry.get("commentID");
            // Check what is the actual data
            try {
                // Adds commentID into the entry's media JSON so the server can identify the item.
                // For example, {"url":"a.jpg"} with commentID "42" is sent as
                // {"url":"a.jpg","commentID":"42"}, though the key order may differ. If the JSON
                // cannot be parsed or cast, the original media string is sent unchanged.
                HashMap<String, Object> media_data = gson.fromJson(entry.get("media"), HashMap.class);
                if (media_data != null) {
                    media_data.put("commentID", commentID);
                    String tmp_media = gson.toJson(media_data);

                    if (tmp_media != null) {
                        media = tmp_media;
                    }
                }
            } catch (JsonSyntaxException jx) {
                //noop
            } catch (ClassCastException cx) {
                //noop
            }
            fm.notifyAbuse(action, code, user_email, feeduser, name, article, channel,
                    comment, media, mAbuseListener);
        }
    }

    /**
     * Entry point for comment rows. When the whole comment text is a URL, any supplied media map
     * is replaced by a link map holding that text. Then it delegates to the keyed setMedia with
     * "not_me", using index as both the row and the stats position.
     */
    public void setMedia(int index, String author, String comment, String pub_date,
                         String created, String avatar_url,
                         HashMap<String, Object> media, UserComment ucomment) {
        boolean isUrl = Utils.isURL(comment);
        String media_name = "<b><u><font color='#462e29'>" + author + "</font></u></b>";

        commentRoot.setVisibility(View.VISIBLE);

        /* Probably its a url and we need to get something to preview that URL*/
        if(isUrl) {
            /* probably a rich link*/
            media = new HashMap<>();
            media.put("type", "url");
            media.put("url", comment);
        }
        media_layout.setVisibility(View.GONE);
        this.media.setVisibility(View.GONE);
        // The key is the hash of the text formed from the index, the author markup and the created
        // value. For example, index 3 becomes "3" followed by the markup and the created string.
        // Two rows with the same index, author and created value share a key.
        int key = (index + media_name + created).hashCode();
        this.setMedia("not_me", key, index, media);
    }
    static Map<String, String> mDataHolder = new HashMap<>();
    /**
     * Fetches the OpenGraph preview for a link and fills the holder's title and thumbnail. The raw
     * address is shown at once. Data is taken from the shared cache or fetched in the background,
     * and on completion the title and domain are shown with the preview image.
     */
    public void loadOpenGraphData(final MediaHolder holder, final String url) {
        AsyncTask<String, String, String> ogTask = new AsyncTask<String, String, String>() {
            OpenGraphData data;
            OpenGraph mOg;
            @Override
            protected void onPreExecute() {
                holder.media_title.setText(url);
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                // A cache hit skips the network entirely, so a link already seen by any holder is
                // drawn from memory.
                if (mOpenGraphDataCache.containsKey(url)) {
                    data = mOpenGraphDataCache.get(url);
                } else {
                    mOg = new OpenGraph.Builder(url)
                            .logger(new OpenGraph.Logger() {
                                @Override
                                public void log(String tag, String message) {
                                    Log.d(TAG, "tag: " + " " + message);
                                }
                            }).build();
                    try {
                        data = mOg.getOpenGraph();
                        if (data != null) {
                            mOpenGraphDataCache.put(url, data);
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "errror: " + " " +  e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {

                if (data != null) {
                    String image = data.getImage();

                    // The title line is followed by the site domain in small bold grey. An empty
                    // title falls back to showing only the raw address.
                    String media_text = data.getTitle() + "<br>" +
                            "<b><small><font color='#9b9b9b'>" + data.getDomain() + "</font></b></small>";
                    if (data.getTitle().equals("")) {
                        media_text = url;
                    }
                    holder.media_title.setText(Html.fromHtml(media_text));
                    if (image != null && !image.equals("")) {
                        mPicasso.load(image)
                                .placeholder(R.drawable.ic_insert_photo_white_48dp)
                                .resize(200, 0)
                                .into(holder.media_thumb, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // Once a preview image has loaded, it is stretched to fill
                                        // the thumbnail view.
                                        holder.media_thumb.setScaleType(ImageView.ScaleType.FIT_XY);

                                    }

                                    @Override
                                    public void onError() {
                                        holder.media_thumb.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
                super.onPostExecute(s);
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time. The thread pool lets
        // previews for several rows fetch in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ogTask.execute();
        }
    }
    /**
     * The reply to an abuse or delete report is ignored, and the user sees no result.
     */
    FeedManager.NotifyAbuseRequestListener mAbuseListener =
            new FeedManager.NotifyAbuseRequestListener() {
                @Override
                public void onNotifyAbuse(Map<String, Object> resp) {
                }
            };
}
