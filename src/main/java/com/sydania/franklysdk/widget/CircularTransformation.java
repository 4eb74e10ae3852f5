/*
 * Picasso transformation that turns an image into a circle of a fixed pixel size. It paints a
 * circle filled with the source bitmap, scaled from the source's shorter side to the target size,
 * into a new square bitmap, and recycles the source. The key includes the size, so each size is
 * cached apart.
 */
package com.sydania.franklysdk.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircularTransformation implements Transformation {

    private final int targetImageSize;

    public CircularTransformation(int targetImageSize) {
        this.targetImageSize = targetImageSize;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        int w = source.getWidth();
        int h = source.getHeight();

        // The circle covers the top-left square of the source, since the shader is drawn from its
        // origin: a 200x300 source uses its top 200x200.
        int srcSize = Math.min(w, h);
        int radius = srcSize / 2;

        Bitmap output = Bitmap.createBitmap(targetImageSize, targetImageSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        int saveCount = canvas.save();
        // A 200 px side with a 100 px target scales by 0.5, so the circle at (100, 100) with
        // radius 100 fills the 100x100 output.
        float linearScale = (float) targetImageSize / srcSize;
        canvas.scale(linearScale, linearScale);
        canvas.drawCircle(radius, radius, radius, paint);

        canvas.restoreToCount(saveCount);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "circular-" + targetImageSize;
    }
}
