package com.sydania.franklysdk.util;

import android.graphics.Color;

public class ColorUtils {
    private ColorUtils() {

    }

    /**
     * Scales the brightness (HSV value) of an ARGB color by factor, keeping its alpha; 0.8 gives a
     * color 20% darker.
     */
    public static int adjustColorBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
