/*
 * Loads a room's messages through MessageManager in the background, starting from an optional
 * offset message. The room is passed either directly or as an id. For an id, RoomManager resolves
 * it on the worker thread before the fetch.
 */
package com.sydania.franklysdk.os;

import android.content.Context;

import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.service.MessageManager;
import com.sydania.franklysdk.service.RoomManager;

import java.util.List;

public class GetMessageAsyncTask extends FranklyAsyncTask<List<Message>> {

    private final Message offsetMessage;
    private long roomId; // May very well be a zero if room was provided
    private final Room room;

    protected Exception error;

    public GetMessageAsyncTask(Context context, long roomId) {
        this(context, roomId, null);
    }

    public GetMessageAsyncTask(Context context, long roomId, Message offsetMessage) {
        super(context);
        this.roomId = roomId;
        this.offsetMessage = offsetMessage;
        // With room left null, doProcess looks the room up by roomId.
        this.room = null;
    }

    public GetMessageAsyncTask(Context context, Room room) {
        this(context, room, null);
    }

    public GetMessageAsyncTask(Context context, Room room, Message offsetMessage) {
        super(context);
        // roomId keeps its default of zero here. If the given room is itself null, doProcess then
        // looks up id zero.
        this.room = room;
        this.offsetMessage = offsetMessage;
    }

    @Override
    protected List<Message> doProcess() throws Exception {
        Context context = getContext();
        Room room;
        // Resolving by id happens here rather than in the constructor, so the lookup also runs off
        // the main thread.
        if (this.room == null) {
            RoomManager roomManager = RoomManager.getInstance(context);
            room = roomManager.get(roomId);
        }
        else {
            room = this.room;
        }
        MessageManager messageManager = MessageManager.getInstance(context);
        // The shorter constructors pass null as offsetMessage.
        return messageManager.get(room, offsetMessage);
    }
}
