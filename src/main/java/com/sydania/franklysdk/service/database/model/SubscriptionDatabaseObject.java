/*
 * Records whether one room is subscribed, with primitive fields for room id and flag. The two
 * public constructors box their primitive arguments and delegate to the private ones, so roomId is
 * never null when it is unboxed.
 */
package com.sydania.franklysdk.service.database.model;

import com.dortatra.databaselibrary.model.DatabaseObject;

public class SubscriptionDatabaseObject extends DatabaseObject {
    private long roomId;
    private boolean subscribed;

    /**
     * Calls the one-argument DatabaseObject constructor, so no version is passed. The Long roomId
     * is unboxed and would throw NullPointerException if null.
     */
    private SubscriptionDatabaseObject(Long id, Long roomId, boolean subscribed) {
        super(id);

        this.roomId = roomId;
        this.subscribed = subscribed;
    }

    private SubscriptionDatabaseObject(Long id, Long version, Long roomId, boolean subscribed) {
        super(id, version);

        this.roomId = roomId;
        this.subscribed = subscribed;
    }

    /**
     * Boxes each value and delegates to the private four-argument constructor, which unboxes
     * roomId again.
     */
    public SubscriptionDatabaseObject(long id, long version, long roomId, boolean subscribed) {
        this(Long.valueOf(id), Long.valueOf(version), Long.valueOf(roomId), subscribed);
    }

    /**
     * Passes a null id through super(id).
     */
    public SubscriptionDatabaseObject(long roomId, boolean subscribed) {
        this(null, Long.valueOf(roomId), subscribed);
    }

    public long getRoomId() {
        return roomId;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
