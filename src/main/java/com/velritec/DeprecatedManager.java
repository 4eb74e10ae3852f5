package com.velritec;

import android.app.Activity;

/**
 * Calls of deprecated platform API, kept in one place.
 */
public class DeprecatedManager {

    /**
     * Width of the screen in pixels.
     */
    @SuppressWarnings("deprecation")
    public static int getDisplayWidth(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }
}
