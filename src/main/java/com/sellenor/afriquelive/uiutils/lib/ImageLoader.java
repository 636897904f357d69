/*
 * Fetches, caches and shows images for a news feed: article poster images, site favicons and plain
 * image URLs. DisplayImageFromActicle tries three sources in turn: an in-memory bitmap map, a
 * stored title-to-URL string, and finally a scrape of the article page for Open Graph data on a
 * new thread, with Picasso drawing the result. Three PhotosQueue lists are each drained by a
 * loader thread that starts a task calling getBitmap, getBitmapFromArticle or getFavIcon. Each of
 * those checks memory, then a file named by a hash in a cache directory, then downloads, scales,
 * writes the file and records a status in Settings. Static lists of used and rejected image hashes
 * are shared by every instance and decide which scraped image URLs are tried. Queued results are
 * posted to a view only while its tag still equals the request's URL or hash, so a row rebound to
 * other content keeps its new image.
 */
package com.sellenor.afriquelive.uiutils.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.config.Cache;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.net.OpenGraphData;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ricecode.similarity.DiceCoefficientStrategy;
import net.ricecode.similarity.SimilarityStrategy;
import net.ricecode.similarity.StringSimilarityService;
import net.ricecode.similarity.StringSimilarityServiceImpl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Normally reached through getInstance, but the public constructor also allows more instances.
 * Those share every static cache while each keeps its own queues, loader threads and settings
 * handles.
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getName();
    /**
     * Bitmap map shared with DeepImageLoader. Keys are SHA-1 hashes of image URLs or titles, or
     * hashes supplied by callers. Entries are only added or overwritten in this class, never
     * removed.
     */
    private static ConcurrentHashMap<String, Bitmap> cache=DeepImageLoader.getCache();
    private static ConcurrentHashMap<String, String> articlesImageCache = DeepImageLoader.getArticleImageCache();
    /**
     * Holds the names of files found in both cache directories at start-up, plus entries added
     * after each stored bitmap or picked image. The page scanners skip any candidate whose hash is
     * listed here.
     */
    private static List<String> cacheFiles = null;
    /**
     * Hashes of images whose size probe failed or whose declared width and height were too small.
     * Every later scan in the same process skips them.
     */
    private static List<String> cacheRejectedFiles = null;
    /**
     * Article URLs whose poster load produced no bitmap. Entries are only appended.
     */
    private static List<String> cacheArtcleWithNoImage = null;
    /**
     * Maps the key that Utils.getFaviconUrl builds from a page URL to the absolute icon href found
     * in that page's head. It is filled as a side effect of each page scan and read by
     * getFavIconUrlFromCache.
     */
    private static Map<String, String> cacheFavIcon = null;
    /**
     * Directory for getBitmap and getFavIcon files. cacheDirInstar holds article poster files, and
     * on mounted external storage both resolve to the same named folder.
     */
    private static File cacheDir;
    private static File cacheDirInstar;
    private static Typeface tf_bold= null;
    private static Typeface tf= null;
    Cache mCache;

    /**
     * Pixel height of the screen. showFeedHolderViewWithNoImage tightens line spacing when it is
     * 1184 or less.
     */
    private int SCREEN_HEIGHT;
    int stub_id = 0;
    final int REQUIRED_SIZE = 120;
    /**
     * MAX_WIDTH by MAX_HEIGHT (270 by 200) is the target size for bitmaps decoded from cache files
     * and for cropped article posters. DEF_WIDTH and DEF_HEIGHT double them to 540 by 400, which
     * bounds the poster download decode.
     */
    int MAX_WIDTH = 270;
    int MAX_HEIGHT = 200;
    int DEF_WIDTH = MAX_WIDTH*2;
    int DEF_HEIGHT = MAX_HEIGHT*2;
    /**
     * 250 is used both ways as a square: as the decode and crop size in getBitmap and as the
     * minimum probe size when accepting scraped images.
     */
    int IMG_DEF_WIDTH = 250;
    int IMG_DEF_HEIGHT = 250;
    /**
     * An img tag whose width and height attributes, after stripping px, both parse to at least 280
     * is accepted without a network probe.
     */
    final int MIN_WIDTH = 280;
    final int MIN_HEIGHT = 280;
    final boolean IMG_SCALE = false;
    /**
     * When true, the displayers hide the target view on a null bitmap. It starts false.
     */
    private boolean hideIfEmpty = false;

    private static ImageLoader instance = null;
    Settings mSettings=null;
    MyFeedDao myFeedDao;

    /**
     * Dice-coefficient string similarity, used to compare image file names with article titles
     * when choosing an image from a page.
     */
    private StringSimilarityService mSimService;
    private SimilarityStrategy mStrategy = null;
    private Context ctxt;
    boolean mScaleImages = true;
    /**
     * Available memory as reported by Utils.getAvailableMemory. A value under 1024 forces scaling
     * in setScaleImages.
     */
    long mRamSize;

    /**
     * One queue per loader thread: plain photos, feed posters and favicons.
     */
    PhotosQueue photosQueue = new PhotosQueue();
    PhotosQueue feedPhotosQueue = new PhotosQueue();
    PhotosQueue favIconQueue = new PhotosQueue();

    PhotosLoader photoLoaderThread;
    FeedPhotosLoader FeedphotoLoaderThread ;
    FavIconLoader FavIconLoaderThread;

    /**
     * Creates the three loader threads, then runs init. ctxt must be assigned first, because init
     * reads it for settings, the cache, string resources and font assets.
     */
    public ImageLoader(Context context)
    {
        this.FavIconLoaderThread = new FavIconLoader();
        this.FeedphotoLoaderThread = new FeedPhotosLoader();
        this.photoLoaderThread = new PhotosLoader();
        // Lowers the photo dispatcher to one step below normal priority, which is 4 on Java's 1 to
        // 10 scale.
        this.photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        ctxt = context;
        init(ctxt);
    }

    /**
     * Lazy singleton. The context given on the first call is kept for the life of the instance,
     * and later calls return the same object whatever context they pass.
     */
    public static ImageLoader getInstance(Context context)
    {
        if(instance==null)
            instance=new ImageLoader(context);
        return instance;
    }

    /**
     * Sets up similarity scoring, settings, cache directories, the static lists and fonts. Each
     * static is rebuilt only when it is still null, or when a directory no longer exists, so
     * creating a second instance keeps the lists already filled.
     */
    private void init(Context context)
    {
        mStrategy = new DiceCoefficientStrategy();
        mSimService = new StringSimilarityServiceImpl(mStrategy);

        mSettings=Settings.getInstance(ctxt);
        mCache = Cache.getInstance(ctxt);
        // Picks a folder named by the cache_folder string on external storage when it is mounted,
        // otherwise the app's internal cache. The choice is made again if the previously chosen
        // directory was deleted.
        if(cacheDir==null || !cacheDir.exists())
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                cacheDir=new File(Environment.getExternalStorageDirectory(), ctxt.getString(R.string.cache_folder));
            else
                cacheDir=context.getCacheDir();
        }
        // A further fallback to Utils.getStorageDir for the case where neither choice gave a
        // directory.
        if(cacheDir==null)
            cacheDir = Utils.getStorageDir(context);


        // The result of mkdirs is not checked. A directory that cannot be created leaves later
        // file writes to fail inside their own try blocks.
        if(!cacheDir.exists())
            cacheDir.mkdirs();
        if(cacheDir==null)
            cacheDir=context.getCacheDir();

        // Same choice for the poster directory, except that the internal fallback goes through the
        // application context.
        if(cacheDirInstar==null || !cacheDirInstar.exists())
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                cacheDirInstar=new File(Environment.getExternalStorageDirectory(), ctxt.getString(R.string.cache_folder));
            else
                cacheDirInstar=context.getApplicationContext().getCacheDir();

            if(!cacheDirInstar.exists())
                cacheDirInstar.mkdirs();

        }
        // Synchronized wrappers, because background tasks append to these lists while page scans
        // on other threads call contains on them.
        if(cacheArtcleWithNoImage==null)
            cacheArtcleWithNoImage = Collections.synchronizedList(new ArrayList<String>());
        if(cacheRejectedFiles==null)
            cacheRejectedFiles = Collections.synchronizedList(new ArrayList<String>());

        // Built once per process from the names already on disk. When both directories are the
        // same folder, each name is listed twice, which makes no difference to the contains checks
        // that read the list.
        if(cacheFiles==null)
        {
            try{
                if(cacheDir!=null && cacheDir.list()!=null)
                    cacheFiles = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(cacheDir.list())));
                else
                    cacheFiles = Collections.synchronizedList(new ArrayList<String>());

            }
            catch(Exception e){}

            try
            {
                if(cacheDirInstar==null)
                    cacheDirInstar=context.getApplicationContext().getCacheDir();
            }
            catch(Exception e){}
            try{
                // Appends the poster directory's file names to the same list, so one lookup covers
                // both directories.
                if(cacheDirInstar.list()!=null)
                    cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
            }
            catch(Exception e){}
        }
        // A concurrent map, because several page scans on different threads can write icon URLs at
        // the same time.
        if(cacheFavIcon==null)
            cacheFavIcon = new ConcurrentHashMap<String, String>();

        SCREEN_HEIGHT = Utils.getScreenHeight(context);

        // Recomputes the download bounds from the current MAX values, which gives 540 by 400 with
        // the initial sizes.
        DEF_WIDTH = MAX_WIDTH*2;
        DEF_HEIGHT = MAX_HEIGHT*2;

        // Both typefaces are static, so the most recent init replaces them for every instance. tf
        // is the face applied to overlay titles on image cards.
        tf_bold = Typeface.createFromAsset(ctxt.getAssets(),
                "fonts/Regular.ttf");

        tf = Typeface.createFromAsset(ctxt.getAssets(),
                "fonts/Light.ttf");

        mRamSize = Utils.getAvailableMemory(ctxt);
        myFeedDao = new MyFeedDao(ctxt);
    }

    /**
     * Returns null when the map is missing or empty. Otherwise the lookup hits only for a key
     * built the same way the scanners build it, through Utils.getFaviconUrl on a page URL.
     */
    public static String getFavIconUrlFromCache(String url)
    {
        if(cacheFavIcon!=null && !cacheFavIcon.isEmpty())
            return cacheFavIcon.get(url);
        return null;
    }

    /**
     * Low memory overrides the caller's choice. For example, setScaleImages(false) with mRamSize
     * at 512 still leaves mScaleImages true.
     */
    public void setScaleImages(boolean val)
    {
        mScaleImages = val;
        if(mRamSize < 1024)
            mScaleImages = true;
    }

    /**
     * Persists a title-to-image-URL pair in Cache so that later calls to DisplayImageFromActicle
     * can skip scraping. A null or empty title or URL is ignored.
     */
    public synchronized void addArticleImageUrlToCache(String title, String url)
    {
        if(title!=null && !title.equals("") && url!=null && !url.equals(""))
        {
            if(mCache == null)
                mCache = Cache.getInstance(ctxt);
            if(mCache != null)
                mCache.putString(title, url);
        }
    }

    /**
     * Returns null for a null or empty title, otherwise whatever Cache holds for it. Callers treat
     * the string NONE the same as having no image.
     */
    public synchronized String getArticleImageUrlFromCache(String title)
    {
        if(title!=null && !title.equals(""))
        {
            if(mCache == null)
                mCache = Cache.getInstance(ctxt);
            return mCache.getString(title);
        }
        else return null;
    }

    /**
     * Convenience overload with no listener and no view to hide.
     */
    public void DisplayImageFromActicle(final String article_url, final String title, final ImageView imageView, final String seek)
    {
        DisplayImageFromActicle(article_url, title, imageView, seek, null, null);
    }

    public void DisplayImageFromActicle(final String article_url, final String title, final ImageView imageView, final String seek, OnImageViewUpdatedListener list)
    {
        DisplayImageFromActicle(article_url, title, imageView, seek, list, null);
    }

    /**
     * Resolves and shows an article's image from three sources in order: a bitmap keyed by the
     * title's SHA-1, the stored URL for the title (loaded by Picasso), and finally a fresh scrape
     * of the article page on a new thread. The listener receives true or false from whichever
     * source finishes.
     */
    public void DisplayImageFromActicle(final String article_url, final String title, final ImageView imageView, final String seek, final OnImageViewUpdatedListener list, final View hide_on_success)
    {
        // Nothing happens, and no listener is called, when article_url is null or empty or
        // imageView is null.
        if(article_url!=null && !article_url.equals("") && imageView!=null)
        {
            // The memory key here is the hash of the title, not of the image URL. Only bitmaps
            // stored under that key are found by this check.
            if (cache.containsKey(Utils.getSHA1(title)))
            {
                final Bitmap bmp = cache.get(Utils.getSHA1(title));
                if (bmp != null) {

                    ((Activity) ctxt).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bmp);


                            // hide_on_success may briefly become visible when the tag matches, but
                            // the unconditional statement further down this same runnable leaves
                            // it GONE.
                            if(hide_on_success!=null)
                            {
                                String tag = (String) imageView.getTag();
                                if(tag!=null && tag.equals(article_url))
                                {
                                    hide_on_success.setVisibility(View.VISIBLE);
                                }

                            }
                            if(list!=null)
                                list.onUpdate(true);
                            if(hide_on_success!=null)
                                hide_on_success.setVisibility(View.GONE);
                        }
                    });

                    // Returning here skips both network sources once a memory hit has been
                    // scheduled for display.
                    return;
                }
            }


            // Second source: a URL stored for this title by an earlier scrape. NONE means a
            // previous lookup found nothing, so scraping is tried again.
            String cache_image_url = getArticleImageUrlFromCache(title);
            if(cache_image_url!=null && !cache_image_url.equals("NONE"))
            {
                // resize(400, 0) fixes the width at 400 pixels and lets Picasso derive the height
                // from the image's aspect ratio.
                Picasso.with(ctxt).load(cache_image_url)
                        .resize(400, 0)
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The extra view is shown only while the image view's tag still
                                // names this article, which protects recycled rows.
                                imageView.setVisibility(View.VISIBLE);
                                if(hide_on_success!=null)
                                {
                                    String tag = (String) imageView.getTag();
                                    if(tag!=null && tag.equals(article_url))
                                    {
                                        hide_on_success.setVisibility(View.VISIBLE);
                                    }

                                }

                                if(list!=null)
                                    list.onUpdate(true);
                            }

                            @Override
                            public void onError() {
                                // On a failed load, the image view and the extra view are both
                                // hidden and the listener receives false.
                                imageView.setVisibility(View.GONE);
                                if(list!=null)
                                    list.onUpdate(false);
                                if(hide_on_success!=null)
                                    hide_on_success.setVisibility(View.GONE);
                            }
                        });
            }
            else
            {
                // Third source: a new thread for each call, because the page fetch and the size
                // probes block on the network.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try{
                            if(seek!=null){
                                Integer i = Integer.parseInt(seek);

                            }
                        }catch(Exception e){}
                        // Returns null when the page fetch throws before any data is built.
                        // Otherwise it returns Open Graph or Twitter images, or the largest body
                        // image.
                        OpenGraphData og = getOpenGraphFromHtml(article_url, title);
                        if((og!=null)){
                            // Both getImage and a non-empty getImages list are required before
                            // anything is drawn. Otherwise the thread ends without touching the
                            // view or calling the listener.
                            if(og.getImage()!=null && !og.getImages().isEmpty())
                            {
                                final String image_url = og.getImage();
                                // The image URL is stored against the article in the DAO before
                                // the tag check, so it is kept even if the row has already been
                                // rebound.
                                myFeedDao.updateArticleImageFromUrl(article_url, og.getImage());
                                // A tag that is not a String means the view is not showing an
                                // article URL, so nothing is drawn and the listener is not called.
                                if(imageView.getTag() instanceof String)
                                {
                                    String tag = (String) imageView.getTag();
                                    if (image_url!=null && !image_url.equals("") && !image_url.equals("NONE") && (tag!=null && tag.equals(article_url)))
                                    {

                                        // With a non-Activity context there is no UI-thread hop,
                                        // so this branch is skipped without notifying the
                                        // listener.
                                        if(ctxt instanceof Activity)
                                            ((Activity) ctxt).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    // Caching the URL under the title on the UI thread
                                                    // means the next bind of the same article is served
                                                    // by the second source.
                                                    addArticleImageUrlToCache(title, image_url);

                                                    // Unlike the second source, this load is not
                                                    // resized, so Picasso fits the image to the view as
                                                    // downloaded.
                                                    Picasso.with(ctxt).load(image_url)
                                                            .into(imageView, new Callback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    imageView.setVisibility(View.VISIBLE);
                                                                    if(hide_on_success!=null)
                                                                    {
                                                                        String tag = (String) imageView.getTag();
                                                                        if(tag!=null && tag.equals(article_url))
                                                                        {
                                                                            hide_on_success.setVisibility(View.VISIBLE);
                                                                        }

                                                                    }

                                                                    if(list!=null)
                                                                        list.onUpdate(true);
                                                                }

                                                                @Override
                                                                public void onError() {
                                                                    imageView.setVisibility(View.GONE);
                                                                    if(hide_on_success!=null)
                                                                        hide_on_success.setVisibility(View.GONE);
                                                                    if(list!=null)
                                                                        list.onUpdate(false);
                                                                }
                                                            });

                                                }
                                            });
                                }
                                else
                                    ((Activity) ctxt).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reached when the chosen URL is empty or NONE, or
                                            // when the view now shows a different article. The
                                            // view is hidden and the listener is told false.
                                            imageView.setVisibility(View.GONE);
                                            if(list!=null)
                                                list.onUpdate(false);
                                        }
                                    });

                            }
                        }
                    }
                }};
                // The thread is unpooled and runs once, so each cache miss costs one new thread.
                thread.start();
            }

        }
    }

	/**
	 * Returns a bitmap for a plain image URL. It tries a file in cacheDir named by the URL's
	 * SHA-1, then, if image loading is enabled and the device is online, downloads it. A download
	 * is stored as a PNG file and returned cropped to 250 by 250. Null comes back when the URL is
	 * empty, loading is off, the device is offline or decoding fails.
	 */
	public Bitmap getBitmap(String url)
    {
        // Asks the VM to collect garbage before decoding, to leave room for the bitmaps allocated
        // below.
        System.gc();
        Bitmap scaledBitmap = null;
        if(url!=null && !url.equals(""))
        {

            // The same hash names the file, keys the memory map and keys the Settings status
            // entry.
            String filename=Utils.getSHA1(url);
            File f = null;
            try
            {
                f = new File(cacheDir, filename);

                if(f.exists()){
                    // File hits are always rescaled to 270 by 200, using FIT or CROP, by the
                    // two-argument decodeFile.
                    scaledBitmap = decodeFile(f, false);

                    if (scaledBitmap != null)
                        return scaledBitmap;
                }

            }
            catch(NullPointerException e)
            {

            }
            if(mSettings.getFeedImageStatus(filename)!=0)
            {
            }

            // Loading is skipped when the setting turns images off and when there is no
            // connection; both cases return null.
            if(!mSettings.shouldLoadImages()) {
                scaledBitmap = null;
            } else
            {
                if(!Utils.isConnected(ctxt))
                    scaledBitmap = null;
                else
                {
                    Bitmap bitmap = null;
                    try
                    {
                        bitmap = ScalingUtilities.decodeUrlResource(url, IMG_DEF_WIDTH, IMG_DEF_HEIGHT, true);

                        if(bitmap!=null)
                        {
                            // Status 1 is recorded for a stored download. getFavIcon and
                            // getBitmapFromArticle use 2 for failures.
                            mSettings.addFeedImage(filename, url, 1);
                            OutputStream outStream = new FileOutputStream(f);
                            // The file keeps the whole decoded image. As a lossless format, PNG
                            // ignores the quality value of 100.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                            outStream.close();

                            // Crops to 250 by 250 for memory, while the file keeps the uncropped
                            // decode, so a later file hit is rescaled to 270 by 200 instead. The
                            // source bitmap is recycled right after, so only the cropped copy
                            // stays usable.
                            scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, IMG_DEF_WIDTH, IMG_DEF_WIDTH, ScalingUtilities.ScalingLogic.CROP);
                            bitmap.recycle();
                            cache.put(filename, scaledBitmap);
                            cacheFiles.add(filename);

                            mSettings.addFeedImage(filename, url, 1);
                            return scaledBitmap;
                        }

                    }
                    catch(Exception e)
                    {
                    }
                    // If the decode worked but saving threw, the uncropped bitmap is still
                    // returned. If the decode failed, this is null.
                    scaledBitmap = bitmap;


                }

            }

        }

        return scaledBitmap;
    }

    /**
     * Returns a small icon bitmap for a site. It tries the memory map and a file under the given
     * hash first, then resolves the site's favicon URL, falls back to img_url or url_alt, and
     * decodes at 32 pixels. The outcome is recorded in Settings under the hash: status 1 on
     * success, 2 on failure.
     */
    private Bitmap getFavIcon(String img_url, String url_alt, String hash)
    {
        // The requested URL is kept so that Settings records what the caller asked for, even when
        // img_url is replaced by the favicon or by url_alt.
        String orig_url = img_url;
        Bitmap b = null;
        if(img_url!=null && !img_url.equals(""))
        {
            String filename=null;
            File f = null;
            filename= hash;
            if(hash!=null)
            {
                if (cache.containsKey(hash))
                {
                    b=cache.get(hash);
                    return b;
                }

            }

            try
            {

                // A null hash makes the File constructor throw NullPointerException, which the
                // catch below swallows.
                f=new File(cacheDir, filename);
                if(f.exists())
                {
                    b = decodeFile(f, false);

                    if(b!=null)
                        return b;
                }

            }
            catch(NullPointerException e)
            {

            }

            if(!mSettings.shouldLoadImages())
            {
                b=null;
            }

            else
            {
                if(!Utils.isConnected(ctxt))
                    b = null;
                else
                {
                    mSettings.getFeedImageStatus(hash);
                    try
                    {
                        // getFavIconFromUrl falls back to /favicon.ico, so it gives null or empty
                        // only when no site name can be taken from the URL. In that case img_url
                        // itself must pass a 16 by 16 probe, otherwise url_alt is used; with no
                        // url_alt, status 2 is saved and null returned.
                        String fav_img_url = getFavIconFromUrl(img_url);
                        if(fav_img_url!=null && !fav_img_url.equals(""))
                        {
                            // get web icon
                            img_url = fav_img_url;
                        }
                        else
                        {
                            if(ScalingUtilities.probeResource(img_url, 16, 16)==null)
                            {
                                if (url_alt==null || url_alt.equals("")) {
                                    mSettings.addFeedImage(hash, img_url, 2);
                                    return null;
                                } else
                                    img_url = url_alt;
                            }
                        }

                        // Decodes near 32 pixels, writes the full decode to the file, then fits it
                        // into 32 by 32 for memory and recycles the larger copy.
                        Bitmap bitmap = ScalingUtilities.decodeUrlResource(img_url, 32, 32, true);
                        if (bitmap != null) {
                            OutputStream outStream = new FileOutputStream(f);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                            outStream.close();

                            Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, 32, 32, ScalingUtilities.ScalingLogic.FIT);
                            bitmap.recycle();
                            cache.put(hash, scaledBitmap);
                            cacheFiles.add(hash);
                            mSettings.addFeedImage(hash, orig_url, 1);
                            b=scaledBitmap;
                            return b;
                        }
                    }
                    catch(Exception e)
                    {
                    }
                    // Reached when decoding returned null or any step threw. The failure is
                    // recorded under the original URL.
                    mSettings.addFeedImage(hash, orig_url, 2);
                    b = null;
                }
            }
        }
        return b;
    }

    /**
     * Puts a bitmap straight into the shared map. A null key or bitmap makes the ConcurrentHashMap
     * throw NullPointerException.
     */
    public void addCacheBitmap(Bitmap bmp, String hash)
    {
        cache.put(hash, bmp);
    }

    /**
     * Returns a poster bitmap for an article. It checks a file in cacheDirInstar named url_hash
     * first. Otherwise it verifies img_url with a size probe at min_width by min_height, scrapes
     * the article page when that fails or no URL was given, records the chosen URL and downloads
     * it. Status 2 is recorded in Settings for every failure after the connectivity checks.
     */
    public Bitmap getBitmapFromArticle(String article_url, String img_url, String url_hash, String title, int seek, int min_width, int min_height)
    {
        System.gc();
        Bitmap bitmap = null;

        if(article_url!=null && !article_url.equals(""))
        {
            // The caller's hash names the file, so the file and the memory entry use the same key
            // that FeedPosterAsyncTask uses for tags.
            String filename= url_hash;
            try
            {

                File f = new File(cacheDirInstar, filename);

                if(f.exists())
                {
                    // The one-argument decodeFile scales only when mScaleImages is set, unlike the
                    // variant used by getBitmap.
                    bitmap = decodeFile(f);

                    if (bitmap != null)
                    {
                        // On a file hit, the title is cached with the img_url argument, which is
                        // the caller's URL and not any URL scraped earlier.
                        addArticleImageUrlToCache(title, img_url);
                        return bitmap;
                    }
                }

            }
            catch(NullPointerException e)
            {

            }
        }
        // These gates also run when article_url is null or empty. In that case only the given
        // img_url can be used.
        if(!mSettings.shouldLoadImages())
            bitmap = null;
        else
        {
            if(!Utils.isConnected(ctxt))
                bitmap = null;
            else
            {
                if(mSettings.getFeedImageStatus(url_hash)!=0)
                {
                }
                try{
                    if(img_url!=null && !img_url.equals(""))
                    {
                        // A null probe result counts as unusable, which sends the method to the
                        // article page for a better image.
                        if(ScalingUtilities.probeResource(img_url, min_width, min_height)==null)
                        {
                            // Without an article page to scrape, a failed probe returns null with
                            // no status recorded.
                            if (article_url == null)
                            {
                                return null;
                            }
                            else
                            {
                                // With seek equal to 0 the page is scanned by title similarity;
                                // any other value tries Open Graph and Twitter tags, then the
                                // largest body image.
                                String image_big = getImageUrlFromHtml(article_url, img_url, title, seek);
                                if (image_big != null) {
                                    // The scraped URL goes through Utils.removeBMIShit, the same
                                    // step the page scanners apply before hashing candidates.
                                    image_big = Utils.removeBMIShit(image_big);
                                    img_url = image_big;
                                }
                            }
                        }
                    }
                    else
                    {
                        String image_big = getImageUrlFromHtml(article_url, img_url, title, seek);
                        if (image_big != null) {
                            image_big = Utils.removeBMIShit(image_big);
                            img_url = image_big;
                        }
                    }
                    // Nothing usable was found, so status 2 is recorded together with the article
                    // URL and null is returned.
                    if(img_url==null || img_url.equals(""))
                    {
                        mSettings.addFeedImage(url_hash, img_url, article_url, 2);
                        return null;
                    }
                    // The chosen URL is saved against the article before downloading, so it is
                    // kept even if the download then fails.
                    mSettings.upadateImageByUrl(article_url, img_url);
                    bitmap=decodeAndSaveBitmapFromSource(img_url, url_hash);
                    if(bitmap!=null){
                        addArticleImageUrlToCache(title, img_url);
                        return bitmap;
                    }

                }
                catch(Exception e)
                {
                }
                // Reached after any exception or a null decode. Both record status 2.
                mSettings.addFeedImage(url_hash, img_url, article_url, 2);
                bitmap = null;

            }
        }
        return bitmap;
    }

    /**
     * Uses 250 by 250 as the minimum size an image must pass before the page is scraped.
     */
    public Bitmap getBitmapFromArticle(String article_url, String img_url, String url_hash, String title, int seek) {

        return getBitmapFromArticle(article_url, img_url, url_hash, title, seek, IMG_DEF_WIDTH, IMG_DEF_WIDTH);
    }

    /**
     * Decodes an image bounded by 540 by 400 and writes it as a PNG file under url_hash. When
     * scaling is on, it crops to 270 by 200, then puts the result in memory, adds the hash to
     * cacheFiles and records status 1. Returns null for a null URL or a failed decode.
     */
    public Bitmap decodeAndSaveBitmapFromSource(String image_url, String url_hash)
    {
        Bitmap scaledBitmap = null;
        if(image_url!=null)
        {
            Bitmap bitmap = ScalingUtilities.decodeUrlResource(image_url, DEF_WIDTH, DEF_HEIGHT, false);
            if(bitmap!=null)
            {
                File f = new File(cacheDirInstar, url_hash);

                // Write failures are swallowed, so the bitmap is still cached in memory and
                // returned even when no file exists for the next run.
                try {

                    OutputStream outStream = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

                    outStream.close();

                } catch (FileNotFoundException e) {

                } catch (Exception e) {

                }

                // With scaling off, the full decode of up to 540 by 400 is what stays in memory.
                scaledBitmap = bitmap;

                if (mScaleImages) {
                    scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, MAX_WIDTH, MAX_HEIGHT, ScalingUtilities.ScalingLogic.CROP);

                }
                cache.put(url_hash, scaledBitmap);
                cacheFiles.add(url_hash);
                mSettings.addFeedImage(url_hash, image_url, 1);
            }
            return scaledBitmap;
        }
        return null;
    }

    /**
     * Finds a site's icon URL. It fetches the site's home page with a 9 second timeout and reads
     * the first shortcut or icon link. It falls back to /favicon.ico on the site when no link is
     * found, the href cannot be resolved, the fetch fails with an I/O error or memory runs out.
     */
    public String getFavIconFromUrl(String url)
    {
        String url_string = null;
        String site_url = Utils.getNameFromUrl(url);
        if(site_url!=null && !site_url.equals(""))
        {
            // Plain http is assumed when the name carries no scheme.
            if(!site_url.startsWith("http://") && !site_url.startsWith("https://"))
                site_url = "http://" + site_url;
            try
            {
                Document doc = Jsoup.connect(site_url).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36").timeout(9000).get();

                // The pattern matches a rel that is exactly shortcut, icon or "shortcut icon",
                // ignoring case, so a rel such as apple-touch-icon is not picked.
                Elements linkElements = doc.select("link[rel~=(?i)^(shortcut|icon|shortcut icon)$]");
                if(linkElements.isEmpty())
                    url_string = site_url + "/favicon.ico";
                else
                {
                    Element link ;
                    link = linkElements.get(0);
                    // Jsoup's abs: prefix resolves the href against the page URL and yields an
                    // empty string when it cannot, which triggers the fallback below.
                    url_string = link.attr("abs:href");
                    if(url_string.equals(""))
                        url_string = site_url + "/favicon.ico";
                }
            }
            catch(IOException e1)
            {
                // The fallback path is returned without checking that it exists. getFavIcon's
                // decode is what finds out.
                url_string = site_url + "/favicon.ico";
            }
            catch(OutOfMemoryError e) {
                System.gc();
                url_string = site_url + "/favicon.ico";
            }

        }

        return url_string;
    }

    /**
     * Picks one image URL from an article page. A body image whose file name scores at least 0.2
     * against the title and passes a 250 by 250 probe wins at once. An image with width and height
     * attributes of at least 280 also wins. Otherwise images without size attributes that scored
     * at least 0.17 are probed afterwards in page order. Returns null when nothing qualifies.
     */
    public String getImageUrlFromHtml(String url, String url_alt, String title)
    {
        if(url==null || url =="NONE")
            return null;
        ArrayList<String> potentialImg = new ArrayList<String>();
        try
        {
            // A 3 second timeout limits how long a loader task blocks on a slow page.
            Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36").timeout(3000).get();

            Element body = doc.body();
            String favicoUrl = Utils.getFaviconUrl(url);
            // Collecting the site icon is a side effect of the scan, done only once per site key.
            if(!cacheFavIcon.containsKey(favicoUrl))
            {
                // The pattern accepts icon as a whole word inside a space-separated rel, such as
                // "shortcut icon", but not as part of a word such as apple-touch-icon.
                Element favico = doc.head().select("link[rel~=^(.*\\s|)icon(|\\s.*)$]").first();

                if(favico!=null)
                {

                    String fav_icon= favico.attr("abs:href");
                    if(!fav_icon.startsWith("http")){
                        if(fav_icon.startsWith("//"))
                            fav_icon = "http:" + fav_icon;
                        else
                            fav_icon = "http://" + fav_icon;
                    }

                    cacheFavIcon.put(favicoUrl, fav_icon);
                }
            }

            // Jsoup's ~= selector searches the src anywhere, ignoring case, so photo.JPG?w=300
            // matches as well as photo.png.
            Elements media = body.select("img[src~=(?i)\\.(png|jpe?g)]");
            Set<String> bList = mSettings.getImagesBlacklist();
            for (Element src : media)
            {
                String img_src = src.attr("abs:src");
                if(!img_src.equals(""))
                {

                    if(src.tagName().equals("img") && !Utils.inImageBlackList(bList, img_src))
                    {
                        double score = 0;
                        String imgUrl= img_src;
                        imgUrl = Utils.removeBMIShit(imgUrl);
                        String bmp_hash = Utils.getSHA1(imgUrl);
                        // Skips images already cached or picked, and duplicates already queued as
                        // candidates on this page.
                        if(!cacheFiles.contains(bmp_hash) && !potentialImg.contains(imgUrl)){
                            if(!cacheRejectedFiles.contains(bmp_hash))
                            {
                                if(title!=null && !title.equals(""))
                                {
                                    String query = Utils.getFileFromImgUrl(imgUrl);
                                    if(query!=null){
                                        // Spaces are removed and both strings lowercased before
                                        // scoring, so "Budget Vote" and "budget-vote" are compared
                                        // as budgetvote and budget-vote. The Dice score falls
                                        // between 0 and 1.
                                        score = mSimService.score(query.replace(" ", "").toLowerCase(), title.replace(" ", "").toLowerCase());
                                        if(score>= 0.2){
                                            if(ScalingUtilities.probeResource(imgUrl, IMG_DEF_WIDTH, IMG_DEF_WIDTH)!=null) {
                                                // Recording the hash stops this image from being
                                                // picked for another article in later scans.
                                                cacheFiles.add(bmp_hash);
                                                return imgUrl;
                                            }

                                        }

                                    }
                                }

                                String width = src.attr("width");
                                String height = src.attr("height");
                                if(width.equals("") && height.equals(""))
                                {
                                    String style_str = src.attr("style");
                                    if(!style_str.equals("")){
                                        String[] styleValues = style_str.split(";");
                                        for (String value : styleValues) {

                                            if (value.contains("width")) {
                                                width = value.split(":")[1];
                                                width = width.replaceAll("px|%|em", "");
                                            }
                                            if (value.contains("height")) {
                                                height = value.split(":")[1];
                                                height = height.replaceAll("px|%|em", "");
                                            }

                                            if(!width.equals("") && !height.equals(""))
                                                break;
                                        }
                                    }
                                    // Without size attributes, an image becomes a later candidate
                                    // only if its name scored at least 0.17. The score stays 0
                                    // when the title is empty or no file name could be extracted,
                                    // so such images are then never candidates.
                                    if(score >= 0.17)
                                        potentialImg.add(imgUrl);
                                }
                                else
                                {
                                    // For example, width="640px" and height="360" become 640 and
                                    // 360, both at least 280, so the image is returned without a
                                    // probe. width="100%" fails to parse and the image is
                                    // rejected.
                                    width = width.replace("px", "");
                                    height = height.replace("px", "");
                                    if(!width.equals("") && !height.equals("") && width != null && height != null){
                                        try
                                        {
                                            if(Integer.parseInt(width) >= MIN_WIDTH && Integer.parseInt(height) >= MIN_HEIGHT){
                                                cacheFiles.add(bmp_hash);
                                                return imgUrl;
                                            }

                                        }
                                        catch (NumberFormatException e)
                                        {

                                        }
                                    }
                                    // Every image with declared size attributes that did not
                                    // qualify is rejected for the rest of the process. That
                                    // includes images with only one of the two attributes.
                                    cacheRejectedFiles.add(bmp_hash);
                                }
                            }
                        }
                    }
                }

            }
        }
        catch(MalformedURLException e){	}
        catch(IOException e){ }
        catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {}
        catch (Exception e) {}
        catch(OutOfMemoryError e) {
            // After an out-of-memory error or any swallowed exception, the scan stops, but the
            // candidates gathered so far are still tried below.
            System.gc();
        }

        // Candidates are tried in page order. GIF URLs are skipped, the first to pass a 250 by 250
        // probe is returned, and each failure is recorded as rejected.
        for(String an_imgUrl: potentialImg)
        {
            String bmp_hash = Utils.getSHA1(an_imgUrl);
            if(!cacheFiles.contains(bmp_hash) && !an_imgUrl.contains(".gif") && !cacheRejectedFiles.contains(bmp_hash))
            {

                if(ScalingUtilities.probeResource(an_imgUrl, IMG_DEF_WIDTH, IMG_DEF_WIDTH)!=null) {
                    cacheFiles.add(bmp_hash);
                    return an_imgUrl;
                }
                else
                    cacheRejectedFiles.add(bmp_hash);
            }
        }

        return null;
    }

    /**
     * Builds an OpenGraphData for a page. It returns as soon as og: meta tags give at least one
     * image, then tries twitter: tags, then keeps the largest body image found by probing. Returns
     * null only when the fetch or parse throws before the object is created.
     */
    public OpenGraphData getOpenGraphFromHtml(String url, String title)
    {

        if(url!=null && url == "NONE")
            return null;
        // The starting minimum size for the largest-image search. Each accepted probe raises it to
        // that image's size.
        int min_width = 150;
        int min_height = 150;
        String bigger_img_src = null;
        OpenGraphData og=null;
        try
        {

            Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36").timeout(3000).get();

            // og is set right after the fetch so that data gathered before a later exception is
            // still returned.
            OpenGraphData ogd = new OpenGraphData();
            og = ogd;
            // The caller's title is the default. An og:title or twitter:title found later replaces
            // it.
            ogd.setTitle(title);
            Element body = doc.body();
            String favicoUrl = Utils.getFaviconUrl(url);
            if(!cacheFavIcon.containsKey(favicoUrl))
            {
                Element favico = doc.head().select("link[rel~=^(.*\\s|)icon(|\\s.*)$]").first();

                if(favico!=null)
                {

                    String fav_icon= favico.attr("abs:href");
                    if(!fav_icon.startsWith("http")){
                        if(fav_icon.startsWith("//"))
                            fav_icon = "http:" + fav_icon;
                        else
                            fav_icon = "http://" + fav_icon;
                    }

                    cacheFavIcon.put(favicoUrl, fav_icon);
                    // The favicon is set only when this site key was not yet in cacheFavIcon, so a
                    // site scanned before returns data without one.
                    ogd.setFavicon(fav_icon);
                }
            }

            // Tags are read in document order, and every og:image is added, so several images can
            // be collected.
            Elements metaProperties = doc.head().select("meta[property^=og:]");
            if(metaProperties!=null && !metaProperties.isEmpty())
            {
                for(Element property : metaProperties)
                {
                    switch (property.attr("property"))
                    {
                        case "og:title":
                            ogd.setTitle(property.attr("content"));
                            break;
                        case "og:url":
                            ogd.setUrl(property.attr("abs:content"));
                            break;
                        case "og:description":
                            ogd.setDescription(property.attr("content"));
                            break;
                        case "og:image":
                            String image = property.attr("abs:content");
                            ogd.addImage(image);
                            break;
                        case "og:image:width":
                            ogd.setImageWidth(property.attr("abs:content"));
                            break;
                        case "og:image:height":
                            ogd.setImageWidth(property.attr("abs:content"));
                            break;
                    }
                }
                // An early return here skips the Twitter tags, the body scan and the cacheFiles
                // update at the end.
                if(!ogd.getImages().isEmpty())
                    return ogd;
            }
            // Only Twitter tags declared with a property attribute are read, because the selector
            // matches on property.
            metaProperties = doc.head().select("meta[property^=twitter:]");
            if(metaProperties!=null && !metaProperties.isEmpty())
            {
                for(Element property : metaProperties)
                {
                    switch (property.attr("property"))
                    {
                        case "twitter:title":
                            ogd.setTitle(property.attr("content"));
                            break;
                        case "twitter:url":
                            ogd.setUrl(property.attr("abs:content"));
                            break;
                        case "twitter:description":
                            ogd.setDescription(property.attr("content"));
                            break;
                        case "twitter:image:src":
                            String image = property.attr("abs:content");
                            ogd.addImage(image);
                            break;
                    }
                }
                if(!ogd.getImages().isEmpty())
                    return ogd;
            }
            // Each probe uses the previous winner's dimensions as the minimum. For example, after
            // a 600 by 400 image passes, the next candidate is probed against 600 by 400, and a
            // candidate that fails only because it is smaller than the winner is still marked
            // rejected for later scans.
            Elements media = body.select("img[src~=(?i)\\.(png|jpe?g)]");
            Set<String> bList = mSettings.getImagesBlacklist();
            for (Element src : media)
            {
                String img_src = src.attr("abs:src");
                if(!img_src.equals(""))
                {
                    if(src.tagName().equals("img") && !Utils.inImageBlackList(bList, img_src))
                    {
                        img_src = Utils.removeBMIShit(img_src);
                        String bmp_hash = Utils.getSHA1(img_src);
                        if(!cacheFiles.contains(bmp_hash) && !cacheRejectedFiles.contains(bmp_hash))
                        {
                            BitmapFactory.Options options = ScalingUtilities.probeResource(img_src, min_width, min_height);

                            if(options!=null)
                            {
                                min_width = options.outWidth;
                                min_height = options.outHeight;
                                bigger_img_src = img_src;
                            }
                            else
                                cacheRejectedFiles.add(bmp_hash);
                        }
                    }
                }
            }
            ogd.addImage(bigger_img_src);
        }
        catch (Exception e)
        {
        }
        catch(OutOfMemoryError e) {
            System.gc();
        }


        // The chosen URL is recorded in cacheFiles only on this path, not after either early
        // return.
        if(bigger_img_src!=null && !bigger_img_src.equals(""))
            cacheFiles.add(bigger_img_src);

        return og;
    }

    /**
     * Chooses the image URL used by getBitmapFromArticle. A seek of 0 uses the title-similarity
     * scan, and any other value uses Open Graph, then Twitter, then the largest-body-image search,
     * like getOpenGraphFromHtml but returning only a URL.
     */
    public String getImageUrlFromHtml(String url, String url_alt, String title, int seek)
    {
        String bigger_img_src = null;
        if(seek==0)
            bigger_img_src = getImageUrlFromHtml(url, url_alt, title);
        else {

            if (url != null && url == "NONE")
                return null;
            int min_width = 150;
            int min_height = 150;
            try
            {
                Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36").timeout(3000).get();

                Element body = doc.body();
                String favicoUrl = Utils.getFaviconUrl(url);
                // Same icon side effect as the other scanners, so any page fetch can fill the
                // favicon cache.
                if(!cacheFavIcon.containsKey(favicoUrl))
                {
                    Element favico = doc.head().select("link[rel~=^(.*\\s|)icon(|\\s.*)$]").first();

                    if(favico!=null)
                    {

                        String fav_icon= favico.attr("abs:href");
                        if(!fav_icon.startsWith("http")){
                            if(fav_icon.startsWith("//"))
                                fav_icon = "http:" + fav_icon;
                            else
                                fav_icon = "http://" + fav_icon;
                        }

                        cacheFavIcon.put(favicoUrl, fav_icon);
                    }
                }

                // A scratch object, used only to gather tag values for this call and then dropped.
                OpenGraphData og = new OpenGraphData();

                Elements metaProperties = doc.head().select("meta[property^=og:]");
                if(metaProperties!=null && !metaProperties.isEmpty())
                {
                    for(Element property : metaProperties)
                    {
                        switch (property.attr("property"))
                        {
                            case "og:title":
                                og.setTitle(property.attr("content"));
                                break;
                            case "og:url":
                                og.setUrl(property.attr("abs:content"));
                                break;
                            case "og:description":
                                og.setDescription(property.attr("content"));
                                break;
                            case "og:image":
                                String image = property.attr("abs:content");
                                og.setImage(image);
                                og.addImage(image);
                                break;
                            case "og:image:width":
                                og.setImageWidth(property.attr("abs:content"));
                                break;
                            case "og:image:height":
                                og.setImageWidth(property.attr("abs:content"));
                                break;
                        }
                    }
                    // As soon as any og:image is found, its URL is returned. cacheFiles is not
                    // updated on this return.
                    if(!og.getImages().isEmpty())
                    {
                        bigger_img_src = og.getImage();
                        return bigger_img_src;
                    }
                }
                metaProperties = doc.head().select("meta[property^=twitter:]");
                if(metaProperties!=null && !metaProperties.isEmpty())
                {
                    for(Element property : metaProperties)
                    {
                        switch (property.attr("property"))
                        {
                            case "twitter:title":
                                og.setTitle(property.attr("content"));
                                break;
                            case "twitter:url":
                                og.setUrl(property.attr("abs:content"));
                                break;
                            case "twitter:description":
                                og.setDescription(property.attr("content"));
                                break;
                            case "twitter:image:src":
                                String image = property.attr("abs:content");
                                og.setImage(image);
                                og.addImage(image);
                                break;
                        }
                    }
                    if(!og.getImages().isEmpty())
                    {
                        bigger_img_src = og.getImage();
                        return bigger_img_src;
                    }
                }

                // Fallback search for the largest JPEG or PNG body image, using the same rising
                // minimum as getOpenGraphFromHtml, starting from 150 by 150.
                Elements media = body.select("img[src~=(?i)\\.(png|jpe?g)]");
                Set<String> bList = mSettings.getImagesBlacklist();
                for (Element src : media) {

                    String img_src = src.attr("abs:src");
                    if (!img_src.equals(""))
                    {

                        if (src.tagName().equals("img") && !Utils.inImageBlackList(bList, img_src)) {
                            img_src = Utils.removeBMIShit(img_src);
                            String bmp_hash = Utils.getSHA1(img_src);
                            if (!cacheFiles.contains(bmp_hash) && !cacheRejectedFiles.contains(bmp_hash)) {
                                BitmapFactory.Options options = ScalingUtilities.probeResource(img_src, min_width, min_height);
                                if (options != null) {
                                    min_width = options.outWidth;
                                    min_height = options.outHeight;
                                    bigger_img_src = img_src;
                                }
                                else
                                    cacheRejectedFiles.add(bmp_hash);
                            }

                        }
                    }
                }
            }
            catch(Exception e) {
            }
            catch(OutOfMemoryError e) {
                System.gc();
            }

            if(bigger_img_src!=null && !bigger_img_src.equals(""))
                cacheFiles.add(bigger_img_src);
        }

        return bigger_img_src;
    }

    /**
     * Decodes a cache file bounded by 270 by 200. Images under 140 pixels in both width and height
     * are fitted instead of cropped, and scaling is applied only when mScaleImages is set. For
     * example, a 120 by 100 decode is fitted, while a 300 by 120 decode is cropped because its
     * width is at least 140.
     */
    private Bitmap decodeFile(File f)
    {
        ScalingUtilities.ScalingLogic sl = ScalingUtilities.ScalingLogic.CROP;
        Bitmap unscaledBitmap = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, ScalingUtilities.ScalingLogic.CROP,	true);

        if (unscaledBitmap!=null){
            Bitmap scaledBitmap = unscaledBitmap;
            if (unscaledBitmap.getWidth()<140 && unscaledBitmap.getHeight()<140)
                    sl = ScalingUtilities.ScalingLogic.FIT;
            if(mScaleImages)
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, MAX_WIDTH,MAX_HEIGHT,sl);

            unscaledBitmap = scaledBitmap;
        }

        return unscaledBitmap;
    }

    /**
     * Same as the one-argument variant, but it passes ignoreSmall through and always scales to 270
     * by 200 whatever mScaleImages says.
     */
    private Bitmap decodeFile(File f, boolean ignoreSmall)
    {
        ScalingUtilities.ScalingLogic sl = ScalingUtilities.ScalingLogic.CROP;
        Bitmap unscaledBitmap = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, ScalingUtilities.ScalingLogic.CROP, ignoreSmall);

        if (unscaledBitmap!=null){
            if (unscaledBitmap.getWidth()<140 && unscaledBitmap.getHeight()<140)
                sl = ScalingUtilities.ScalingLogic.FIT;
            Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, MAX_WIDTH,MAX_HEIGHT,sl);

            unscaledBitmap = scaledBitmap;
        }

        return unscaledBitmap;
    }

    /**
     * Wraps the bitmap with the view's resources, so density scaling follows the view. A null view
     * or bitmap does nothing.
     */
    public static void setImageBitmapWithFade(final ImageView imageView, final Bitmap bitmap)
    {
        if (imageView != null && bitmap != null)
        {
            final Resources resources = imageView.getResources();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
            setImageDrawableWithFade(imageView, bitmapDrawable);
        }
    }

    /**
     * Cross-fades over 250 ms from the current drawable to the new one. A view with no drawable
     * gets the new one through a posted runnable instead. The first branch touches the view
     * directly, so it must run on the UI thread.
     */
    public static void setImageDrawableWithFade(final ImageView imageView, final Drawable drawable)
    {
        final Drawable currentDrawable = imageView.getDrawable();
        if (currentDrawable != null)
        {
            Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = currentDrawable;
            arrayDrawable[1] = drawable;

            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            transitionDrawable.setCrossFadeEnabled(true);

            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(250);
        }
        else
        {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageDrawable(drawable);
                }
            });
        }

    }

    /**
     * Turns a feed card into a text-only card: the long title view shows the bold title followed
     * by the description, and the spinner is hidden. Views are changed directly, so this runs on
     * the UI thread.
     */
    public void showFeedHolderViewWithNoImage(ViewHolder holder)
    {
        if (holder != null)
        {
            if(holder.title != null)
            {
                holder.title_long.setVisibility(View.VISIBLE);
                if(holder.imageLoader != null) {
                    holder.imageLoader.setVisibility(View.GONE);
                }
                final String title = holder.title_string;
                String desc = holder.description;
                // Builds HTML and repairs entity fragments, turning "&;" into "&" and dropping
                // "amp;;". For example, "Tom &; Jerry" becomes "Tom & Jerry".
                String title_text = "<b>" + title+ "</b>.<br><br>" +desc;
                title_text = title_text.replace("&;","&");
                title_text = title_text.replace("amp;;","");
                holder.title_long.setText(Html.fromHtml(title_text));
                // Read items are dimmed, with a translucent grey filter on the image and light
                // grey text. Unread items use darker text.
                if(holder.IsReaded)
                {
                    if(holder.getFeed_image()!=null)
                        holder.getFeed_image().setColorFilter(Color.argb(155, 185, 185, 185));
                    holder.title_long.setTextColor(Color.parseColor("#b1b1b1"));
                }
                else
                {
                    holder.title_long.setTextColor(Color.parseColor("#5a5a5a"));
                }

                // Reduces the extra line spacing by 3 pixels, keeping the multiplier at 1, on
                // screens 1184 pixels tall or less.
                if(SCREEN_HEIGHT<=1184)
                        holder.title_long.setLineSpacing(-3, 1);

            }

        }
    }

    /**
     * Shows an image card: it hides the long title, overlays the short title on a gradient and
     * sets the bitmap. Every change is posted to the views' own queues, so the method can be
     * called from a background thread.
     */
    public void showFeedHolderViewWithImage(final ViewHolder holder, final Bitmap b)
    {
        if (holder != null && holder.title!= null && holder.getFeed_image()!=null)
        {
            holder.title_long.post(new Runnable() {
                @Override
                public void run() {
                    holder.title_long.setVisibility(View.GONE);
                }
            });
            holder.title.post(new Runnable() {
                @Override
                public void run() {
                    holder.title.setVisibility(View.VISIBLE);
                }
            });


            // Read items get the grey tint. Unread items clear the filter that a recycled view may
            // still carry from a read item.
            if(holder.IsReaded)
            {
                holder.getFeed_image().post(new Runnable() {
                    @Override
                    public void run() {
                        holder.getFeed_image().setColorFilter(Color.argb(155, 185, 185, 185));
                        Resources resources = holder.getFeed_image().getResources();
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, b);
                        holder.getFeed_image().setImageDrawable(bitmapDrawable);
                    }
                });

            }
            else
            {
                holder.getFeed_image().post(new Runnable() {
                    @Override
                    public void run() {
                        holder.getFeed_image().setColorFilter(null);
                        holder.getFeed_image().setVisibility(View.VISIBLE);
                        Resources resources = holder.getFeed_image().getResources();
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, b);
                        holder.getFeed_image().setImageDrawable(bitmapDrawable);
                    }
                });

            }
            holder.title.post(new Runnable() {
                @Override
                public void run() {
                    if(holder.IsReaded)
                        holder.title.setTextColor(Color.parseColor("#ffb1b1b1"));
                    else
                        holder.title.setTextColor(Color.parseColor("#ffffffff"));

                    // Same HTML build and entity repair as the text-only card, but with a single
                    // line break, white or light grey text and a black shadow for legibility over
                    // the image.
                    String title_text = "<b>" + holder.title_string + "</b>.<br>" +holder.description;
                    title_text = title_text.replace("&;","&");
                    title_text = title_text.replace("amp;;","");
                    holder.title.setText(Html.fromHtml(title_text));
                    holder.title.setTypeface(tf);

                    holder.title.setBackgroundResource(R.drawable.black_gradient);

                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setShadowLayer(1.7f, 0, 0, Color.BLACK);

                    holder.title.setLineSpacing(-3, 1);


                    holder.getFeed_image().setVisibility(View.VISIBLE);
                }
            });


        }
    }

    /**
     * Returns a copy of the bitmap clipped to a circle with radius half the height, centred in the
     * image. For example, a 100 by 60 input keeps a 60-pixel circle centred at (50, 30), and the
     * left and right edges become transparent.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        if(scaleBitmapImage==null)
            return null;
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);

        // Only the colour's alpha matters here. SRC_IN keeps source pixels where the circle is
        // opaque.
        int color = 0xff0000ff;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight());

        paint.setAntiAlias(true);

        // Clears the new bitmap to fully transparent, so everything outside the circle has alpha
        // 0.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(color);
        canvas.drawCircle(scaleBitmapImage.getWidth()/2, scaleBitmapImage.getHeight()/2, scaleBitmapImage.getHeight()/2, paint);

        // With SRC_IN, the bitmap drawn next appears only where the circle was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaleBitmapImage, rect, rect, paint);

        return targetBitmap;
    }

    /**
     * Posted to an ImageView to show a bitmap, or, on null, optionally hide the view. Either way
     * it reports the outcome to the listener when one is set.
     */
    class BitmapDisplayer implements Runnable
    {
        OnImageViewUpdatedListener mOnUpdateList;
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i)
        {
            bitmap=b;
            imageView=i;
        }
        @Override
        public void run()
        {
            if(bitmap!=null && imageView!=null)
            {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                if(mOnUpdateList!=null)
                    mOnUpdateList.onUpdate(true);

                // Requests a new layout, since the view's size may depend on the new bitmap.
                imageView.requestLayout();
            }
            else
            {
                if(hideIfEmpty && imageView!=null)
                    imageView.setVisibility(View.GONE);
                if(mOnUpdateList!=null)
                    mOnUpdateList.onUpdate(false);
            }
        }
    }

    /**
     * Posted to a feed row to show the loaded bitmap. Rows with a feed_image get the overlay card,
     * and other rows fade the bitmap into their plain image view. The holder must not be null,
     * because the constructor reads it at once.
     */
    class FeedBitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ViewHolder holder;
        ImageView imageView;
        public FeedBitmapDisplayer(Bitmap b, ViewHolder h)
        {
            bitmap=b;
            holder=h;
            imageView = holder.feed_image;
        }
        @Override
        public void run()
        {
            if(bitmap!=null)
            {
                if(holder.getFeed_image()!=null)
                    showFeedHolderViewWithImage(holder, bitmap);
                else if( holder.getImage()!=null)
                {
                    if(holder.imageLoader!=null)
                        holder.imageLoader.setVisibility(View.GONE);
                    holder.getImage().setVisibility(View.VISIBLE);
                    setImageBitmapWithFade(holder.getImage(), bitmap);
                }
            }
            else
            {
                // With no bitmap, rows with a feed_image fall back to the text-only card, and
                // other rows just hide their spinner.
                if(hideIfEmpty && holder.getImage()!=null)
                    holder.getImage().setVisibility(View.GONE);
                if(holder.getFeed_image()!=null)
                    showFeedHolderViewWithNoImage(holder);
                else if(holder.imageLoader!=null)
                    holder.imageLoader.setVisibility(View.GONE);

            }
        }
    }

    /**
     * A request for one queued load. The favicon path reads url, url_alt and urlHash. The poster
     * path reads article_url, url, urlHash, title, seek and holder. The photo path reads url,
     * urlHash, isRounded and the listener.
     */
    private class PhotoToLoad
    {
        public String url;
        public String url_alt;
        public String urlHash;
        public String title;
        public String article_url;
        public int seek;
        public ImageView imageView;
        public OnImageViewUpdatedListener onUpdateIVListener;
        boolean isRounded;
        public ViewHolder holder;
        public View root;
    }

    /**
     * The list doubles as the monitor the loader waits on. Whoever enqueues must notify on it
     * while holding its lock, or a waiting loader stays asleep.
     */
    class PhotosQueue
    {
        private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();
    }

    /**
     * Dispatcher loop: it waits while paused or while the queue is empty, then pops one request
     * and starts a PhotoLoadAsyncTask for it. It stops when interrupted.
     */
    class PhotosLoader extends Thread {

        private Object mPauseLock = new Object();
        /**
         * Pause flag, read under mPauseLock. While it is true the loop waits on the lock until
         * notified.
         */
        private boolean mPaused = false;

        public PhotosLoader() {

        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            try {
                while (true)
                {
                    synchronized (mPauseLock)
                    {
                        while (mPaused)
                        {
                            try
                            {
                                // An interrupt during a pause is swallowed and the loop keeps
                                // waiting while paused, so a pause cannot end by interruption
                                // alone.
                                mPauseLock.wait();
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }

                    //thread waits until there are images in the
                    //queue to be retrieved
                    if(photosQueue.photosToLoad.size()==0){
                        // wait releases the list's lock until a notify or an interrupt. An
                        // interrupt throws out to the outer catch and ends the thread.
                        synchronized(photosQueue.photosToLoad) {
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    //When we have some in the queue, we pop it and fetch the bitmap
                    if(photosQueue.photosToLoad.size()!=0)
                    {
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad)
                        {
                            // Removal happens under the same lock that producers use, so two
                            // threads never take the same request.
                            photoToLoad = photosQueue.photosToLoad.remove();
                        }

                        PhotoLoadAsyncTask ploader = new PhotoLoadAsyncTask(photoToLoad);
                        // On Honeycomb and later, plain execute runs tasks one at a time, so the
                        // thread pool executor is chosen to run several downloads in parallel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            ploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            ploader.execute();


                    }
                    //allow thread to exit
                    if(Thread.interrupted())
                        break;
                }
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Same dispatcher as PhotosLoader, but for feed posters. It starts a FeedPosterAsyncTask for
     * each request.
     */
    class FeedPhotosLoader extends Thread {

        private Object mPauseLock = new Object();
        private boolean mPaused = false;

        public FeedPhotosLoader() {

        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            try {
                while (true)
                {
                    synchronized (mPauseLock)
                    {
                        while (mPaused)
                        {
                            try
                            {
                                mPauseLock.wait();
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }

                    //thread waits until there are images in the
                    //queue to be retrieved
                    if(feedPhotosQueue.photosToLoad.size()==0){
                        synchronized(feedPhotosQueue.photosToLoad) {
                            feedPhotosQueue.photosToLoad.wait();
                        }
                    }

                    //When we have some in the queue, we pop it and fetch the bitmap
                    if(feedPhotosQueue.photosToLoad.size()!=0)
                    {
                        PhotoToLoad photoToLoad;
                        synchronized(feedPhotosQueue.photosToLoad)
                        {
                            photoToLoad = feedPhotosQueue.photosToLoad.remove();
                        }

                        FeedPosterAsyncTask fploader = new FeedPosterAsyncTask(photoToLoad);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            fploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            fploader.execute();


                    }
                    //allow thread to exit
                    if(Thread.interrupted())
                        break;
                }
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Same dispatcher for favicons, except that each request runs on its own new thread instead of
     * an AsyncTask executor.
     */
    class FavIconLoader extends Thread {

        private Object mPauseLock = new Object();
        private boolean mPaused = false;

        public FavIconLoader() {

        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            try {
                while (true)
                {
                    synchronized (mPauseLock)
                    {
                        while (mPaused)
                        {
                            try
                            {
                                mPauseLock.wait();
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }

                    //thread waits until there are images in the
                    //queue to be retrieved
                    if(favIconQueue.photosToLoad.size()==0){
                        synchronized(favIconQueue.photosToLoad) {
                            favIconQueue.photosToLoad.wait();
                        }
                    }

                    //When we have some in the queue, we pop it and fetch the bitmap
                    if(favIconQueue.photosToLoad.size()!=0)
                    {
                        PhotoToLoad photoToLoad;
                        synchronized(favIconQueue.photosToLoad)
                        {
                            photoToLoad = favIconQueue.photosToLoad.remove();
                        }

                        FavIconFetcher favFeatcher = new FavIconFetcher(photoToLoad);
                        new Thread(favFeatcher).start();

                    }
                    //allow thread to exit
                    if(Thread.interrupted())
                        break;
                }
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Loads one plain image. doInBackground calls getBitmap on a worker thread, and onPostExecute,
     * on the UI thread, caches the result and posts it to the view when the tag still matches.
     */
    class PhotoLoadAsyncTask  extends AsyncTask<String, Integer, Integer>
    {
        Bitmap mBmp = null;
        PhotoToLoad mPhotoToLoad;

        public PhotoLoadAsyncTask(PhotoToLoad p)
        {
            mPhotoToLoad = p;
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            mBmp = getBitmap(mPhotoToLoad.url);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if(mBmp!=null)
            {
                // Keyed by the URL's SHA-1, the same name getBitmap gives the file, so the memory
                // and disk entries line up.
                String hash = Utils.getSHA1(mPhotoToLoad.url);
                cache.put(hash, mBmp);
                cacheFiles.add(hash);

            }
            // A bitmap is shown only when urlHash and the tag are both set. The tag is cast to
            // String, so any other tag type would throw ClassCastException here.
            if(mBmp!=null && mPhotoToLoad.imageView!=null && mPhotoToLoad.urlHash!=null && mPhotoToLoad.imageView.getTag()!=null)
            {
                if(((String)mPhotoToLoad.imageView.getTag()).equals(mPhotoToLoad.url))
                {
                    // Rounding happens after caching, so the memory map keeps the square bitmap
                    // and each display rounds it again.
                    if(mPhotoToLoad.isRounded)
                        mBmp=getRoundedShape(mBmp);
                    mPhotoToLoad.imageView.post(new BitmapDisplayer(mBmp, mPhotoToLoad.imageView));
                }
                else if(((String)mPhotoToLoad.imageView.getTag()).equals(mPhotoToLoad.urlHash))
                {
                    if(mPhotoToLoad.isRounded)
                        mBmp=getRoundedShape(mBmp);
                    mPhotoToLoad.imageView.post(new BitmapDisplayer(mBmp, mPhotoToLoad.imageView));

                }
                // The listener hears true whenever a bitmap loaded and the checks above passed,
                // even if the tag matched neither url nor urlHash and nothing was drawn.
                if(mPhotoToLoad.onUpdateIVListener!=null)
                    mPhotoToLoad.onUpdateIVListener.onUpdate(true);
                if(mPhotoToLoad.root!=null)
                    mPhotoToLoad.root.post(new Runnable() {
                        @Override
                        public void run() {
                            mPhotoToLoad.root.setVisibility(View.VISIBLE);
                        }
                    });
            }
            else if(mPhotoToLoad.onUpdateIVListener!=null)
                mPhotoToLoad.onUpdateIVListener.onUpdate(false);

            super.onPostExecute(result);
        }
    }

    /**
     * Loads one favicon on its own thread. It caches a non-null result and posts it to the view
     * only when the view's tag is a String equal to the request's hash. No listener is called.
     */
    class FavIconFetcher implements Runnable {
        Bitmap mBmp = null;
        PhotoToLoad mPhotoToLoad;

        public FavIconFetcher(PhotoToLoad p)
        {
            mPhotoToLoad = p;
        }

        @Override
        public void run()
        {
            mBmp = getFavIcon(mPhotoToLoad.url, mPhotoToLoad.url_alt, mPhotoToLoad.urlHash);
            if(mBmp!=null)
            {
                cache.put(mPhotoToLoad.urlHash, mBmp);
                cacheFiles.add(mPhotoToLoad.urlHash);
            }
            if (mPhotoToLoad.imageView!=null && mPhotoToLoad.urlHash!=null && mPhotoToLoad.imageView.getTag()!=null)
            {
                if(mPhotoToLoad.imageView.getTag() instanceof  String && ((String) mPhotoToLoad.imageView.getTag()).equals(mPhotoToLoad.urlHash))
                {
                    mPhotoToLoad.imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the view's thread, because the fetch thread must not touch
                            // the view directly.
                            mPhotoToLoad.imageView.setImageBitmap(mBmp);
                            mPhotoToLoad.imageView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads one article poster. doInBackground calls getBitmapFromArticle, and onPostExecute
     * caches the bitmap and posts a FeedBitmapDisplayer when the row still shows this hash.
     */
    class FeedPosterAsyncTask extends AsyncTask<String, Integer, Integer>
    {
        Bitmap mBmp = null;
        PhotoToLoad mPhotoToLoad;

        public FeedPosterAsyncTask(PhotoToLoad p)
        {
            mPhotoToLoad = p;
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            mBmp = getBitmapFromArticle(mPhotoToLoad.article_url, mPhotoToLoad.url, mPhotoToLoad.urlHash, mPhotoToLoad.title, mPhotoToLoad.seek);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result)
        {

            if(mBmp!=null)
            {
                cache.put(mPhotoToLoad.urlHash, mBmp);
                cacheFiles.add(mPhotoToLoad.urlHash);
                // The root view is made visible once the tag is a String, even when it names
                // another request and no image was posted.
                if(mPhotoToLoad.imageView!=null && mPhotoToLoad.urlHash!=null && mPhotoToLoad.imageView.getTag()!=null)
                {
                    if (mPhotoToLoad.imageView.getTag() instanceof  String)
                    {
                        if(((String)mPhotoToLoad.imageView.getTag()).equals(mPhotoToLoad.urlHash))
                            mPhotoToLoad.imageView.post(new FeedBitmapDisplayer(mBmp, mPhotoToLoad.holder));

                        if(mPhotoToLoad.root!=null)
                            mPhotoToLoad.root.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPhotoToLoad.root.setVisibility(View.VISIBLE);
                                }
                            });
                    }
                }
            }
            else if(mPhotoToLoad.article_url!=null)
                cacheArtcleWithNoImage.add(mPhotoToLoad.article_url);

            super.onPostExecute(result);
        }
    }
}
