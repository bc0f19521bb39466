/*
 * Picasso transformation that redraws a bitmap at the same size, keeping only a rounded rectangle
 * inset by margin on every side and leaving the rest transparent. key() encodes both settings so
 * that Picasso caches differently shaped results separately.
 */
package com.lanvatia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {
    private final int radius;
    private final int margin;

    public RoundedTransformation(final int radius, final int margin) {

        // A radius of 100 is treated as "fully round" and widened to 300
        if (radius == 100) {
            this.radius = 300;
            this.margin = margin;
        } else {
            this.radius = radius;
            this.margin = margin;
        }
    }


    @Override
    public Bitmap transform(final Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // A 200 by 100 source with margin 10 is drawn into rect (10,10)-(190,90). A radius of 300
        // is more than half of either side, so the corners are scaled down to fit and the short
        // sides become full semicircles, or a circle for a square image.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

        // Picasso expects the source to be recycled when a transformation returns a new bitmap.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
