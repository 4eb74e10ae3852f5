/*
 * Fetches the counts for one room through RoomManager in the background. An
 * IllegalArgumentException from getRoomCounts is read as the room being gone: roomDeleted is set,
 * the result is null, and the task ends through onResult rather than onException.
 */
package com.sydania.franklysdk.os;

import android.content.Context;

import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.RoomCounts;
import com.sydania.franklysdk.service.RoomManager;

public class GetRoomCountsAsyncTask extends FranklyAsyncTask<RoomCounts> {

    private final Room room;
    protected boolean roomDeleted = false;

    /**
     * Protected, so only subclasses or code in the same package can create this task.
     */
    protected GetRoomCountsAsyncTask(Context context, Room room) {
        super(context);
        this.room = room;
    }

    @Override
    protected RoomCounts doProcess() throws Exception {
        Context context = getContext();
        RoomManager roomManager = RoomManager.getInstance(context);
        RoomCounts roomCounts = null;
        Room room = getRoom();
        try {
            roomCounts = roomManager.getRoomCounts(room);
        }
        catch (IllegalArgumentException e) {
            roomDeleted = true;
        }

        return roomCounts;
    }

    public Room getRoom() {
        return room;
    }

}
