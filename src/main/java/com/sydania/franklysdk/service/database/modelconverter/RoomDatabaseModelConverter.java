/*
 * Converts rooms between the app model Room and the database row RoomDatabaseObject. Going to the
 * model, the room row supplies every field except the subscribed flag, which comes from a separate
 * SubscriptionDatabaseObject. Going to the database, only the room row is produced. Room status is
 * the one field mapped rather than copied, through two private translate methods that pair the
 * three statuses by name and throw on anything else.
 */
package com.sydania.franklysdk.service.database.modelconverter;

import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.SubscriptionDatabaseObject;

import java.util.Date;

public final class RoomDatabaseModelConverter {

    private RoomDatabaseModelConverter () {}

    /**
     * Both arguments must be non-null, since a getter is called on each. The subscription row
     * contributes only isSubscribed. The featured and subscribed flags are held as primitive
     * booleans before being passed to the Room constructor.
     */
    public static Room convert (final RoomDatabaseObject roomDatabaseObject, final SubscriptionDatabaseObject subscriptionDatabaseObject) {
        final Long id = roomDatabaseObject.getId();
        final Long version = roomDatabaseObject.getVersion();
        final String title = roomDatabaseObject.getTitle();
        final String description = roomDatabaseObject.getDescription();
        final String avatarImagePath = roomDatabaseObject.getAvatarImagePath();
        final String featuredImagePath = roomDatabaseObject.getFeaturedImagePath();
        final RoomDatabaseObject.Status roomDatabaseObjectStatus = roomDatabaseObject.getStatus();
        final Room.Status roomStatus = translate(roomDatabaseObjectStatus);
        final boolean isFeatured = roomDatabaseObject.isFeatured();
        // This is the only value taken from the subscription row.
        final boolean isSubscribed = subscriptionDatabaseObject.isSubscribed();
        final Long listPosition = roomDatabaseObject.getListPosition();
        final Date modifiedOn = roomDatabaseObject.getModifiedOn();

        return new Room(id, version, title, description, avatarImagePath, featuredImagePath, roomStatus, isFeatured, isSubscribed, listPosition, modifiedOn);
    }

    /**
     * Writes only the room row. The Room's subscribed state is not carried into
     * RoomDatabaseObject; in the other direction it is read from a separate
     * SubscriptionDatabaseObject.
     */
    public static RoomDatabaseObject convert (final Room room) {
        final long id = room.getId();
        final Long version = room.getVersion();
        final String title = room.getTitle();
        final String description = room.getDescription();
        final String avatarImagePath = room.getAvatarImagePath();
        final String featuredImagePath = room.getFeaturedImagePath();
        final Room.Status roomStatus = room.getStatus();
        final RoomDatabaseObject.Status roomDatabaseObjectStatus = translate(roomStatus);
        final boolean isFeatured = room.isFeatured();
        final Long listPosition = room.getListPosition();
        final Date modifiedOn = room.getModifiedOn();

        return new RoomDatabaseObject(id, version, title, description, avatarImagePath, featuredImagePath, roomDatabaseObjectStatus, isFeatured, listPosition, modifiedOn);
    }

    /**
     * Maps ACTIVE, INACTIVE and UNPUBLISHED to the constants of the same name. A null status makes
     * the switch throw NullPointerException, and any other constant throws
     * IllegalArgumentException.
     */
    private static RoomDatabaseObject.Status translate (final Room.Status roomStatus) {
        final RoomDatabaseObject.Status roomDatabaseObjectStatus;

        switch (roomStatus) {
            case ACTIVE:
                roomDatabaseObjectStatus = RoomDatabaseObject.Status.ACTIVE;
                break;
            case INACTIVE:
                roomDatabaseObjectStatus = RoomDatabaseObject.Status.INACTIVE;
                break;
            case UNPUBLISHED:
                roomDatabaseObjectStatus = RoomDatabaseObject.Status.UNPUBLISHED;
                break;
            default:
                throw new IllegalArgumentException("Received Room with unknown status, '" + roomStatus + "'.");
        }

        return roomDatabaseObjectStatus;
    }

    /**
     * Mirror of the method above. It is chosen over it by argument type, so both overloads can
     * share the name translate.
     */
    private static Room.Status translate (final RoomDatabaseObject.Status roomDatabaseObjectStatus) {
        final Room.Status roomStatus;

        switch (roomDatabaseObjectStatus) {
            case ACTIVE:
                roomStatus = Room.Status.ACTIVE;
                break;
            case INACTIVE:
                roomStatus = Room.Status.INACTIVE;
                break;
            case UNPUBLISHED:
                roomStatus = Room.Status.UNPUBLISHED;
                break;
            default:
                throw new IllegalArgumentException("Received RoomDatabaseObject with unknown status, '" + roomDatabaseObjectStatus + "'.");
        }

        return roomStatus;
    }
}
