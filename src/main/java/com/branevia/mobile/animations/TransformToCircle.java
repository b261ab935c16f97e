/*
 * Picasso transformation that paints a bitmap into a circle, centred, with a diameter equal to its
 * shorter side. The corners stay transparent.
 */
package com.branevia.mobile.animations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class TransformToCircle implements Transformation {
    @Override public Bitmap transform(Bitmap source) {
        Bitmap bitmap;
        // A missing or recycled source gives null instead of a bitmap.
        if (source == null || source.isRecycled()) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();

        bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Canvas canvas = new Canvas(bitmap);

        // Half the shorter side; e.g. 200x100 gives radius 50 centred at (100,50).
        float radius = width > height ? height / 2.0f: width / 2.0f;
        canvas.drawCircle(width / 2, height / 2, radius, paint);
        // Picasso expects the source recycled when a new bitmap is returned.
        if (bitmap != source) {
            source.recycle();
        }
        return bitmap;
    }

    /**
     * Picasso uses this in its cache key.
     */
    @Override public String key() {
        return "circle";
    }
}
