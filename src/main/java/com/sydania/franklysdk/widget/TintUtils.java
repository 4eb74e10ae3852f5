/*
 * Maps an integer read from a tint-mode XML attribute to a PorterDuff blend mode for the tint
 * check box and tint image view.
 */
package com.sydania.franklysdk.widget;

import android.graphics.PorterDuff;

/**
 * Common methods for Tint objects.
 */
class TintUtils {
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        // Any value not listed below, such as the -1 those callers pass as the getInt fallback,
        // returns defaultMode unchanged.
        PorterDuff.Mode mode = defaultMode;
        switch (value) {
            case 3:
                mode = PorterDuff.Mode.SRC_OVER;
                break;
            case 5:
                mode = PorterDuff.Mode.SRC_IN;
                break;
            case 9:
                mode = PorterDuff.Mode.SRC_ATOP;
                break;
            case 14:
                mode = PorterDuff.Mode.MULTIPLY;
                break;
            case 15:
                mode = PorterDuff.Mode.SCREEN;
                break;
            case 16:
                mode = PorterDuff.Mode.ADD;
                break;
        }

        return mode;
    }
}
