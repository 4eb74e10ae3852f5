/*
 * Background task that subscribes the current user to a room or unsubscribes them, depending on
 * the flag, through the shared `RoomManager` singleton.
 */
package com.sydania.franklysdk.os;

import android.content.Context;

import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.service.RoomManager;

public class SubscribeRoomAsyncTask extends FranklyAsyncTask<Boolean> {

    private final Room room;
    private final boolean subscribe;

    public SubscribeRoomAsyncTask(final Context context, final Room room, final boolean subscribe) {
        super(context);
        this.room = room;
        this.subscribe = subscribe;
    }

    @Override
    protected Boolean doProcess() throws Exception {
        final RoomManager roomManager = RoomManager.getInstance(getContext());
        if (subscribe) {
            roomManager.subscribe(room);
        } else {
            roomManager.unsubscribe(room);
        }
        
        // A failing call throws out of `doProcess`, so a result of true only signals that the call
        // returned.
        return true;
    }

}
