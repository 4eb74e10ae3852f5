/*
 * Lazily created shared bus for room events. The synchronized getInstance stops concurrent first
 * calls from building two instances.
 */
package com.sydania.franklysdk.service.bus;

import android.content.Context;

import com.sydania.franklysdk.model.Room;

public class RoomBus extends StoredObjectBus<Room> {

    private static RoomBus roomBus = null;

    public static synchronized RoomBus getInstance(final Context context) {
        if (roomBus == null) {
            roomBus = new RoomBus(context);
        }
        return roomBus;
    }

    private RoomBus(final Context context) {
        super(context);
    }

}
