package com.sellenor.afriquelive.uiutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that adds below the image a mirrored strip of its lower third, fading
 * out downwards (station logos in the player and the notification).
 */
public class ReflectionTransform implements Transformation {

    private static final int GAP = 4;

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int stripHeight = Math.max(1, h / 3);
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap strip = Bitmap.createBitmap(source, 0, h - stripHeight, w, stripHeight, flip, false);

        Bitmap result = Bitmap.createBitmap(w, h + GAP + stripHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.drawBitmap(strip, 0, h + GAP, null);

        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, h + GAP, 0, result.getHeight(),
                0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, h + GAP, w, result.getHeight(), fade);

        strip.recycle();
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "reflection";
    }
}
