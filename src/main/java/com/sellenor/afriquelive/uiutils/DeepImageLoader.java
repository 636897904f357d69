package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.Bitmap;

import com.sellenor.afriquelive.uiutils.lib.ScalingUtilities;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Blocking image fetch for background work (push notifications), and the owner of the in-memory
 * bitmap map that the ImageLoaders share.
 */
public class DeepImageLoader {

    private static final ConcurrentHashMap<String, Bitmap> sCache = new ConcurrentHashMap<String, Bitmap>();
    private static final ConcurrentHashMap<String, String> sArticleImageCache = new ConcurrentHashMap<String, String>();

    private int mMaxWidth = 300;
    private int mMaxHeight = 300;

    public DeepImageLoader(Context context) {
    }

    public static ConcurrentHashMap<String, Bitmap> getCache() {
        return sCache;
    }

    public static ConcurrentHashMap<String, String> getArticleImageCache() {
        return sArticleImageCache;
    }

    public static void clearBitmapsCache() {
        sCache.clear();
    }

    public void setMax_width(int width) {
        mMaxWidth = width;
    }

    public void setMax_height(int height) {
        mMaxHeight = height;
    }

    /**
     * Downloads the image, at most max width by max height. Must not run on the UI thread.
     * Returns null for an empty URL or when the image cannot be read.
     */
    public Bitmap getBitmap(String url) {
        if (url == null || url.equals("")) {
            return null;
        }
        Bitmap bitmap = ScalingUtilities.decodeUrlResource(url, mMaxWidth, mMaxHeight, false);
        if (bitmap != null && (bitmap.getWidth() > mMaxWidth || bitmap.getHeight() > mMaxHeight)) {
            Bitmap scaled = ScalingUtilities.createScaledBitmap(bitmap, mMaxWidth, mMaxHeight, ScalingUtilities.ScalingLogic.FIT);
            bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    public void addCacheBitmap(Bitmap bitmap, String key) {
        sCache.put(key, bitmap);
    }
}
