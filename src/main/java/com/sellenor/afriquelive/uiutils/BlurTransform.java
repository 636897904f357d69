package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Box blur of the given radius in pixels, used for the player's blurred background. As a Picasso
 * Transformation it recycles its input; transform(source, false) leaves the source alone, for
 * bitmaps Picasso still holds.
 */
public class BlurTransform implements Transformation {

    private final int mRadius;

    public BlurTransform(Context context, int radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        return transform(source, true);
    }

    public Bitmap transform(Bitmap source, boolean recycle) {
        Bitmap blurred = blur(source, mRadius);
        if (recycle) {
            source.recycle();
        }
        return blurred;
    }

    @Override
    public String key() {
        // The radius is part of the key, so Picasso caches each radius separately.
        return "blur(" + mRadius + ")";
    }

    /**
     * Returns a blurred copy: each channel is averaged over a (2 * radius + 1) wide window, first
     * along the rows, then along the columns; pixels past the edges repeat the edge pixel.
     */
    static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        // The row pass writes into rows, and the column pass writes back into pixels, which
        // becomes the result.
        int[] pixels = new int[w * h];
        int[] rows = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of 0 or less returns an unblurred copy.
        if (radius > 0) {
            boxPass(pixels, rows, w, h, radius, true);
            boxPass(rows, pixels, w, h, radius, false);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void boxPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        // Window width; a radius of 2 averages 5 pixels.
        int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int start = horizontal ? l * w : l;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            // Seeds the sum for pixel 0 with the window -r..r, edges repeated. With r=2, pixel 0
            // counts three times, plus pixels 1 and 2.
            for (int i = -r; i <= r; i++) {
                int c = in[start + clamp(i, len) * step];
                // Unsigned shift keeps alpha in 0..255, so opaque pixels do not add up to negative
                // sums.
                sa += c >>> 24;
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Integer division truncates, so each channel stays within 0..255.
                out[start + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                // Slides the window one step: the pixel entering at i+r+1 is added and the one
                // leaving at i-r is dropped.
                int add = in[start + clamp(i + r + 1, len) * step];
                int rem = in[start + clamp(i - r, len) * step];
                sa += (add >>> 24) - (rem >>> 24);
                sr += ((add >> 16) & 0xff) - ((rem >> 16) & 0xff);
                sg += ((add >> 8) & 0xff) - ((rem >> 8) & 0xff);
                sb += (add & 0xff) - (rem & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        // Repeats the edge pixel for indexes outside 0..len-1.
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
