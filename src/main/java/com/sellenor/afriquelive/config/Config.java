package com.sellenor.afriquelive.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.sellenor.afriquelive.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Static configuration: the station categories (catCodes) shown on the home screen with their
 * titles, pictures and glyphs, feed category names, flags and media types.
 *
 * catCodes: AL1 country radios, AL2 to AL4 hit lists (server codes A2, A1, A3), AL5 discover home,
 * AL6 podcasts, AL7 TV, AL8 to AL10 discover lists (server codes R1, H1, J1), AA1 most listened,
 * AA2 recently added, FAV favourites.
 */
public class Config {

    // Base categories of the home screen, in display order (catCode -> title string)
    public static final LinkedHashMap<String, Integer> CHANNELS = new LinkedHashMap<String, Integer>();
    // Categories shown once the country has stations
    public static final LinkedHashMap<String, Integer> CHANNELS_ADD = new LinkedHashMap<String, Integer>();
    // Categories listed by the discover home (AL5)
    public static final LinkedHashMap<String, Integer> CHANNELS_DISCOVER = new LinkedHashMap<String, Integer>();
    // Titles given at runtime that replace the string resource (putAltChannelName)
    public static final HashMap<String, String> CHANNELS_ALT = new HashMap<String, String>();
    // Tile picture of each catCode
    public static final HashMap<String, Integer> CHANNELS_RES = new HashMap<String, Integer>();
    // Tile glyph of each catCode, in MusicTextView's "mN:text" form
    public static final HashMap<String, String> CHANNELS_GLYPH = new HashMap<String, String>();
    // MusicTextView typeface of each catCode
    public static final HashMap<String, Integer> CHANNELS_FACE = new HashMap<String, Integer>();

    // Lower-cased feed category -> its localised label
    public static final HashMap<String, Integer> CATEGORY_STRING_RESOURCES = new HashMap<String, Integer>();
    // Lower-cased feed category as sent by the server -> the group name it is filed under
    public static final HashMap<String, String> CATEGORY_SYNONIMES = new HashMap<String, String>();
    // Lower-cased country code -> flag drawable (every R.drawable.flag_xx); -1 (no flag, the tile
    // keeps its glyph) for a country without one
    public static final HashMap<String, Integer> FLAGS_RESOURCES = new HashMap<String, Integer>() {
        @Override
        public Integer get(Object key) {
            // Only get is overridden, so containsKey is still false for a missing country. -1 is
            // never a valid resource id, so callers test for it.
            Integer id = super.get(key);
            return (id != null) ? id : -1;
        }
    };
    // File extension -> mime type of the media an article can embed
    public static final HashMap<String, String> MIME_MEDIA_TYPE = new HashMap<String, String>();
    // Feed categories (lower case, as the channels keep them) whose new articles raise a notification
    public static final List<String> NOTIF_FEED_WHITELIST = Arrays.asList("news");

    // Code of the local feeds group (FEEDS.LOCAL of the server answer)
    public static final String LOCAL_CODE = "LOCAL";
    // App files directory, set by FragmentsController at start
    public static String APP_DIR = "";
    // Store link, followed by the package name
    public static final String APP_LINK_PREFIX = "market://details?id=";

    /**
     * Drawn once and kept for the life of the process, from the resources of the first context
     * passed.
     */
    private static Bitmap sDefaultAlbumArt;

    static {
        // Insertion order is the display order, so a new category shows where it is put.
        CHANNELS.put("AL1", R.string.stations);
        CHANNELS.put("AL7", R.string.tv);
        CHANNELS.put("AL6", R.string.podcasts);
        CHANNELS.put("AL5", R.string.title_discover);
        CHANNELS.put("AA2", R.string.recent_stations);

        CHANNELS_ADD.put("AA1", R.string.most_listened);
        CHANNELS_ADD.put("AL2", R.string.hits_a2);
        CHANNELS_ADD.put("AL3", R.string.hits_a1);
        CHANNELS_ADD.put("AL4", R.string.hits_a3);

        CHANNELS_DISCOVER.put("AL8", R.string.disco_r1);
        CHANNELS_DISCOVER.put("AL9", R.string.disco_h1);
        CHANNELS_DISCOVER.put("AL10", R.string.disco_j1);

        CHANNELS_RES.put("AL1", R.drawable.broadcaster);
        CHANNELS_RES.put("AL7", R.drawable.ic_tv);
        CHANNELS_RES.put("AL6", R.drawable.audiotrack);
        CHANNELS_RES.put("AL5", R.drawable.globe_white);
        CHANNELS_RES.put("AA2", R.drawable.action_history);
        CHANNELS_RES.put("AA1", R.drawable.ic_station);
        CHANNELS_RES.put("AL2", R.drawable.ic_music_icon);
        CHANNELS_RES.put("AL3", R.drawable.ic_music_icon);
        CHANNELS_RES.put("AL4", R.drawable.ic_music_icon);
        CHANNELS_RES.put("AL8", R.drawable.ic_user_playlist);
        CHANNELS_RES.put("AL9", R.drawable.ic_user_playlist);
        CHANNELS_RES.put("AL10", R.drawable.ic_user_playlist);

        // AL2 to AL4 and AL8 to AL10 share one picture and one glyph each; only their titles tell
        // them apart.
        CHANNELS_GLYPH.put("AL1", "m0:R");
        CHANNELS_GLYPH.put("AL7", "m0:T");
        CHANNELS_GLYPH.put("AL6", "m0:P");
        CHANNELS_GLYPH.put("AL5", "m0:D");
        CHANNELS_GLYPH.put("AA2", "m0:N");
        CHANNELS_GLYPH.put("AA1", "m0:L");
        CHANNELS_GLYPH.put("AL2", "m0:H");
        CHANNELS_GLYPH.put("AL3", "m0:H");
        CHANNELS_GLYPH.put("AL4", "m0:H");
        CHANNELS_GLYPH.put("AL8", "m0:G");
        CHANNELS_GLYPH.put("AL9", "m0:G");
        CHANNELS_GLYPH.put("AL10", "m0:G");

        // Must follow the glyph puts: only codes with a glyph get a typeface, and all of them get
        // face 0.
        for (String code : CHANNELS_GLYPH.keySet()) {
            CHANNELS_FACE.put(code, 0);
        }

        // Keys are lower case, as the stored channel categories are.
        CATEGORY_STRING_RESOURCES.put("news", R.string.action_news);
        CATEGORY_STRING_RESOURCES.put("history", R.string.history);

        // Lookup is exact, so each spelling, with and without accents, singular and plural, needs
        // its own key.
        CATEGORY_SYNONIMES.put("actualite", "news");
        CATEGORY_SYNONIMES.put("actualites", "news");
        CATEGORY_SYNONIMES.put("actualité", "news");
        CATEGORY_SYNONIMES.put("actualités", "news");
        CATEGORY_SYNONIMES.put("info", "news");
        CATEGORY_SYNONIMES.put("infos", "news");
        CATEGORY_SYNONIMES.put("sport", "sports");
        CATEGORY_SYNONIMES.put("politique", "politics");
        CATEGORY_SYNONIMES.put("economie", "economy");
        CATEGORY_SYNONIMES.put("économie", "economy");

        // Flags are the drawables named flag_<country code>
        for (Field f : R.drawable.class.getFields()) {
            // Reads every public field of R.drawable; flag_xx becomes key xx. Resource file names
            // are lower case, so the keys are too, and lookups need a lower-cased code.
            if (f.getName().startsWith("flag_")) {
                try {
                    // getInt(null) because the fields are static.
                    FLAGS_RESOURCES.put(f.getName().substring(5), f.getInt(null));
                } catch (IllegalAccessException e) {
                }
            }
        }

        // Keys are lower case and carry no dot.
        MIME_MEDIA_TYPE.put("mp3", "audio/mpeg");
        MIME_MEDIA_TYPE.put("m4a", "audio/mp4");
        MIME_MEDIA_TYPE.put("aac", "audio/aac");
        MIME_MEDIA_TYPE.put("ogg", "audio/ogg");
        MIME_MEDIA_TYPE.put("wav", "audio/wav");
        MIME_MEDIA_TYPE.put("mp4", "video/mp4");
        MIME_MEDIA_TYPE.put("webm", "video/webm");
        MIME_MEDIA_TYPE.put("ogv", "video/ogg");
        MIME_MEDIA_TYPE.put("3gp", "video/3gpp");
    }

    /**
     * Gives a catCode a title that replaces its string resource, e.g. the country name for AL1.
     */
    public static void putAltChannelName(String code, String name) {
        // A later call for the same code replaces the earlier name.
        CHANNELS_ALT.put(code, name);
    }

    /**
     * The picture shown for a station without logo, drawn once from R.drawable.radio_fall_back.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        if (sDefaultAlbumArt == null) {
            Drawable d = context.getResources().getDrawable(R.drawable.radio_fall_back);
            // A drawable without intrinsic size, such as a plain colour, reports -1; 128 × 128 px
            // is used then.
            int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 128;
            int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 128;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Bounds must be set before draw; the default empty bounds draw nothing.
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
            sDefaultAlbumArt = bmp;
        }
        return sDefaultAlbumArt;
    }
}
