package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.sellenor.afriquelive.R;
import com.sellenor.afriquelive.uiutils.lib.ScalingUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small URL image loader for logos and avatars: memory (the map shared with DeepImageLoader, keyed
 * by URL), then the disk copy named after the URL's hashCode in the app folder, then the network.
 * Bitmaps are decoded to at most max width by max height. The stub image shows while loading.
 */
public class ImageLoader {

    private static final Map<String, Bitmap> cache = DeepImageLoader.getCache();
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
    // Last URL asked for each view, so a recycled view only gets its latest image.
    private static final Map<ImageView, String> sViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final Context mContext;
    private final int mStubId;
    private final File mCacheDir;
    private float mMaxWidth = 300.0f;
    private float mMaxHeight = 300.0f;

    public ImageLoader(Context context) {
        this(context, 0);
    }

    public ImageLoader(Context context, int stubId) {
        mContext = context;
        mStubId = stubId;
        // Same folder FeedAgent uploads the saved avatar from.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mCacheDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_dir));
        } else {
            mCacheDir = context.getCacheDir();
        }
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    public void setMax_width(float width) {
        mMaxWidth = width;
    }

    public void setMax_height(float height) {
        mMaxHeight = height;
    }

    public void DisplayImage(String url, Activity activity, ImageView imageView) {
        DisplayImage(url, activity, imageView, mStubId);
    }

    /**
     * Shows the image at once when it is in memory; otherwise shows the stub and loads the image
     * in the background. With no view (PlayerActivity's avatar before its profile dialog made one)
     * there is nothing to show.
     */
    public void DisplayImage(final String url, Activity activity, final ImageView imageView, int stubId) {
        if (imageView == null) {
            return;
        }
        Bitmap bitmap = url == null ? null : cache.get(url);
        if (bitmap != null) {
            sViews.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (stubId != 0) {
            imageView.setImageResource(stubId);
        }
        if (url == null || url.equals("")) {
            return;
        }
        sViews.put(imageView, url);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = getBitmap(url);
                if (loaded != null) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(sViews.get(imageView))) {
                                sViews.remove(imageView);
                                imageView.setImageBitmap(loaded);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The image from memory or disk, or null when it was never loaded. Does no network access.
     */
    public Drawable getDrawableFromUrl(String url) {
        if (url == null || url.equals("")) {
            return null;
        }
        Bitmap bitmap = cache.get(url);
        if (bitmap == null) {
            bitmap = decodeFile(fileFor(url));
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
        }
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /**
     * The image from memory or disk; when it is not there yet, the stub (null without one),
     * while the image is fetched into the cache for the next call.
     */
    public Drawable getUrlDrawable(final String url) {
        Drawable drawable = getDrawableFromUrl(url);
        if (drawable != null || url == null || url.equals("")) {
            return drawable;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getBitmap(url);
            }
        });
        return mStubId != 0 ? mContext.getResources().getDrawable(mStubId) : null;
    }

    /**
     * Decodes a picture from a local file path at the loader's size.
     */
    public Bitmap getLocalUrlBitmap(String path) {
        return decodeFile(new File(path));
    }

    public void updateCacheBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    /**
     * Writes the bitmap in the app folder under the name (PNG for a .png name, JPEG otherwise).
     * Returns the file, or null when it could not be written.
     */
    public File saveCompressBitmap(Bitmap bitmap, String name) {
        File f = new File(mCacheDir, name);
        Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            OutputStream out = new FileOutputStream(f);
            boolean written = bitmap.compress(format, 85, out);
            out.close();
            return written ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The drawable resource cropped to a circle, size pixels across (its own size when size is
     * not positive). Null when the resource is not a bitmap.
     */
    public Bitmap getRoundedShapeFromResource(int resId, int size) {
        Bitmap source = BitmapFactory.decodeResource(mContext.getResources(), resId);
        if (source == null) {
            return null;
        }
        if (size <= 0) {
            size = Math.min(source.getWidth(), source.getHeight());
        }
        Bitmap squared = ScalingUtilities.createScaledBitmap(source, size, size, ScalingUtilities.ScalingLogic.CROP);
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        squared.recycle();
        source.recycle();
        return rounded;
    }

    private File fileFor(String url) {
        return new File(mCacheDir, String.valueOf(url.hashCode()));
    }

    private Bitmap decodeFile(File f) {
        if (!f.exists()) {
            return null;
        }
        return ScalingUtilities.decodeResource(f, (int) mMaxWidth, (int) mMaxHeight, ScalingUtilities.ScalingLogic.FIT, false);
    }

    /**
     * Memory, then disk, then download (kept on disk). Runs off the UI thread.
     */
    private Bitmap getBitmap(String url) {
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        File f = fileFor(url);
        bitmap = decodeFile(f);
        if (bitmap == null) {
            try {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(f);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.close();
                in.close();
            } catch (IOException e) {
                f.delete();
                return null;
            }
            bitmap = decodeFile(f);
        }
        if (bitmap != null) {
            cache.put(url, bitmap);
        }
        return bitmap;
    }
}
