/*
 * Reports whether the app is debuggable by testing the FLAG_DEBUGGABLE bit in its application info
 * flags.
 */
package com.sydania.franklysdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class SystemUtils {
    private SystemUtils() {

    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
