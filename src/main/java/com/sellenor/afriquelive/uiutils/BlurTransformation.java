/*
 * Picasso transformation that uses BlurTransform's box blur and always recycles its input, so
 * Picasso must own that bitmap. The key carries the radius, so cached results differ per radius.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the image (profile header backgrounds).
 */
public class BlurTransformation implements Transformation {

    private final int mRadius;

    public BlurTransformation(Context context, int radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap blurred = BlurTransform.blur(source, mRadius);
        source.recycle();
        return blurred;
    }

    @Override
    public String key() {
        return "blurTransformation(" + mRadius + ")";
    }
}
