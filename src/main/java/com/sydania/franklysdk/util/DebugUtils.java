/*
 * Enables StrictMode logging of disk, network and leaked-resource use, only when the app is
 * debuggable.
 */
package com.sydania.franklysdk.util;

import android.content.Context;
import android.os.StrictMode;

public class DebugUtils {
    private DebugUtils() {

    }

    /**
     * Turns on StrictMode in debuggable builds only. Violations are logged, never fatal.
     */
    public static void setStrictMode(Context context) {
        if (!SystemUtils.isDebuggable(context)) {
            return;
        }
        // A thread policy covers only the calling thread, so this must run on the thread to be
        // checked.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());
        // The VM policy applies process-wide and reports SQLite objects and closeables that are
        // never closed.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build());
    }
}
