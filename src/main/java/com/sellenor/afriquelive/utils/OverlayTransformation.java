/*
 * Picasso transformation that copies the source into a mutable ARGB_8888 bitmap and paints the
 * drawable resource centred on the copy. key() includes the resource id, so Picasso caches
 * overlaid images apart from plain ones.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that draws a drawable (e.g. a play icon) centred over the image, at its
 * own size but never larger than the image.
 */
public class OverlayTransformation implements Transformation {

    private final Context mContext;
    private final int mOverlayRes;

    public OverlayTransformation(Context context, int overlayRes) {
        mContext = context;
        mOverlayRes = overlayRes;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The copy is taken first because Picasso expects the source recycled when a new bitmap is
        // returned.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();
        int w = result.getWidth();
        int h = result.getHeight();
        Drawable overlay = mContext.getResources().getDrawable(mOverlayRes);
        // A drawable with no intrinsic size gets half the shorter side: a 300x200 image gives
        // 100x100.
        int ow = overlay.getIntrinsicWidth() > 0 ? Math.min(overlay.getIntrinsicWidth(), w) : Math.min(w, h) / 2;
        int oh = overlay.getIntrinsicHeight() > 0 ? Math.min(overlay.getIntrinsicHeight(), h) : Math.min(w, h) / 2;
        int left = (w - ow) / 2;
        int top = (h - oh) / 2;
        overlay.setBounds(left, top, left + ow, top + oh);
        overlay.draw(new Canvas(result));
        return result;
    }

    @Override
    public String key() {
        return "overlay(" + mOverlayRes + ")";
    }
}
