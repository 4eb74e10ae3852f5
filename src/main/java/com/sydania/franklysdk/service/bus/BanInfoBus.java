/*
 * Process-wide bus for ban info change and delete events. The synchronized getInstance creates it
 * lazily on first use, and later calls ignore their Context argument.
 */
package com.sydania.franklysdk.service.bus;

import android.content.Context;

import com.sydania.franklysdk.model.BanInfo;

public class BanInfoBus extends StoredObjectBus<BanInfo> {

    private static BanInfoBus banInfoBus = null;

    public static synchronized BanInfoBus getInstance(final Context context) {
        if (banInfoBus == null) {
            banInfoBus = new BanInfoBus(context);
        }
        return banInfoBus;
    }

    private BanInfoBus(final Context context) {
        super(context);
    }

}
