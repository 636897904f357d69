package com.sellenor.afriquelive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the image's corners and draws a border of the given width
 * and colour along its edge (profile avatars).
 */
public class BitmapBorderTransformation implements Transformation {

    private final int mBorderWidth;
    private final int mCornerRadius;
    private final int mColor;

    public BitmapBorderTransformation(int borderWidth, int cornerRadius, int color) {
        mBorderWidth = borderWidth;
        mCornerRadius = cornerRadius;
        mColor = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
        image.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, w, h), mCornerRadius, mCornerRadius, image);

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(mBorderWidth);
        border.setColor(mColor);
        float half = mBorderWidth / 2f;
        canvas.drawRoundRect(new RectF(half, half, w - half, h - half), mCornerRadius, mCornerRadius, border);

        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "border(" + mBorderWidth + "," + mCornerRadius + "," + mColor + ")";
    }
}
