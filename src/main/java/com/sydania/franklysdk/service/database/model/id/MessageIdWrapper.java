package com.sydania.franklysdk.service.database.model.id;

import com.dortatra.databaselibrary.model.id.IdWrapper;

/**
 * Holds the ID of a message, made up of its room ID and its message ID within that room.
 */
public class MessageIdWrapper implements IdWrapper {

    /**
     * Both parts are needed to identify a message; roomMessageId alone is not used as the key
     * here. It is null until the server numbers the message.
     */
    private final long roomId;
    private final Long roomMessageId;

    public MessageIdWrapper(long roomId, Long roomMessageId) {
        this.roomId = roomId;
        this.roomMessageId = roomMessageId;
    }

    @Override
    public boolean equals (final Object o) {
        if (this == o) return true;
        // The getClass check means a subclass instance never equals a plain MessageIdWrapper.
        if (o == null || getClass() != o.getClass()) return false;

        MessageIdWrapper that = (MessageIdWrapper) o;

        if (roomId != that.roomId) return false;
        if (roomMessageId == null ? that.roomMessageId != null : !roomMessageId.equals(that.roomMessageId)) return false;

        return true;
    }

    @Override
    public int hashCode () {
        // Each long is folded to an int by XORing its high and low halves, and a null roomMessageId
        // counts as 0. For example, roomId 1 and roomMessageId 2 give 31 * 1 + 2 = 33.
        int result = (int) (roomId ^ (roomId >>> 32));
        result = 31 * result + (roomMessageId == null ? 0 : roomMessageId.hashCode());
        return result;
    }
}
