/*
 * Loads the room list from RoomManager's no-argument get on the worker thread and delivers it to
 * onResult, or a thrown exception to onException.
 */
package com.sydania.franklysdk.os;

import android.content.Context;

import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.service.RoomManager;

import java.util.List;

public class GetRoomListAsyncTask extends FranklyAsyncTask<List<Room>> {

    public GetRoomListAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected List<Room> doProcess() throws Exception {
        RoomManager roomManager = RoomManager.getInstance(getContext());
        return roomManager.get();
    }

}
