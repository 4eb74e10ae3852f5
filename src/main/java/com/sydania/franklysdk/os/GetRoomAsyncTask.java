/*
 * Fetches one room by id through RoomManager on the worker thread and delivers it to onResult, or
 * any thrown exception to onException.
 */
package com.sydania.franklysdk.os;

import android.content.Context;

import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.service.RoomManager;

public class GetRoomAsyncTask extends FranklyAsyncTask<Room> {
    
    private final long roomId;
    
    public GetRoomAsyncTask(Context context, long roomId) {
        super(context);
        this.roomId = roomId;
    }
    
    @Override
    protected Room doProcess() throws Exception {
        RoomManager roomManager = RoomManager.getInstance(getContext());
        return roomManager.get(roomId);
    }
    
}
