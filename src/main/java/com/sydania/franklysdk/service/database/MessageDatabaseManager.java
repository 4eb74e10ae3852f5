/*
 * Maps message rows to and from MessageDatabaseObject, and adds room-level queries on top of the
 * selection-based get, delete, getCount and replace that it inherits from DatabaseManager. Writes
 * go through generateContentValues and reads go through get(Cursor), which reads columns by
 * position, so the cursor it receives must list the columns in the order written here. A message
 * is keyed by its room id plus a room message id that may be null, and the single-message delete
 * and get switch to IS NULL for that case. The four room-based get overloads all lead into one
 * private query that adds an optional sent_on offset and an optional newest-first limit.
 */
package com.sydania.franklysdk.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.database.DatabaseUtilsCompat;
import android.util.Pair;

import com.sydania.franklysdk.contentprovider.FranklySdkContentProvider;
import com.sydania.franklysdk.service.database.model.MessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.id.MessageIdWrapper;
import com.dortatra.databaselibrary.contentprovider.StorageModificationException;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;
import com.dortatra.databaselibrary.model.Order;
import com.dortatra.databaselibrary.model.id.IdWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Manages the storage of Message implementations in the underlying storage schema.
 * <p/>
 * Singleton.
 */
public class MessageDatabaseManager extends DatabaseManager<MessageDatabaseObject> {

    //region Fields
    private static MessageDatabaseManager MESSAGE_DATABASE_MANAGER = null;
    //endregion

    //region Singleton
    public static synchronized MessageDatabaseManager getInstance(Context context) {
        // Creates one shared instance on the first call; the method is synchronized so that two
        // concurrent first calls cannot build two instances. Later calls return that instance and
        // ignore their context.
        if (MESSAGE_DATABASE_MANAGER == null) {
            MESSAGE_DATABASE_MANAGER = new MessageDatabaseManager(context);
        }
        return MESSAGE_DATABASE_MANAGER;
    }

    private MessageDatabaseManager(Context context) {
        super(context);
    }
    //endregion

    //region Methods
    @Override
    public int delete(MessageDatabaseObject messageDatabaseObject) {
        // Arguments are added in the order the clauses use them: the room id, then the room
        // message id only when it is non-null. For room 4 with a null room message id, the
        // selection is "room_id = ? AND room_message_id IS NULL" with arguments ["4"].
        List<String> whereArgs = new ArrayList<>();

        long roomId = messageDatabaseObject.getRoomId();
        whereArgs.add(String.valueOf(roomId));

        // A null room message id needs IS NULL, because an equality test never matches NULL.
        Long roomMessageId = messageDatabaseObject.getRoomMessageId();
        if (roomMessageId != null) {
            whereArgs.add(String.valueOf(roomMessageId));
        }

        return delete("room_id = ? AND " +
                (roomMessageId == null ? "room_message_id IS NULL" : "room_message_id = ?"), whereArgs);
    }

    /**
     * Deletes every message row in the room by room id alone, whatever its room message id, and
     * returns the base delete's result.
     */
    public int delete(RoomDatabaseObject roomDatabaseObject) {
        final long roomId = roomDatabaseObject.getId();
        final List<String> whereArgs = Collections.singletonList(String.valueOf(roomId));

        return delete("room_id = ?", whereArgs);
    }

    @Override
    protected ContentValues generateContentValues(MessageDatabaseObject messageDatabaseObject) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", messageDatabaseObject.getId());
        contentValues.put("version", messageDatabaseObject.getVersion());
        contentValues.put("room_id", messageDatabaseObject.getRoomId());
        contentValues.put("room_message_id", messageDatabaseObject.getRoomMessageId());
        contentValues.put("sender_id", messageDatabaseObject.getSenderId());
        // A null sticky value is stored as 0, the same as false.
        contentValues.put("sticky", messageDatabaseObject.isSticky() == Boolean.TRUE ? 1 : 0);
        contentValues.put("status_string", messageDatabaseObject.getStatus().toString());
        // Times are stored as epoch milliseconds; getStatus, getSentOn, getModifiedOn and getType
        // must all be non-null here.
        contentValues.put("sent_on", messageDatabaseObject.getSentOn().getTime());
        contentValues.put("modified_on", messageDatabaseObject.getModifiedOn()
                .getTime());
        contentValues.put("type", messageDatabaseObject.getType().name());

        return contentValues;
    }

    @Override
    protected MessageDatabaseObject get(Cursor cursor) {
        // Columns are read by position with a pre-incremented index, in the order _id, version,
        // room_id, room_message_id, sender_id, sticky, status_string, sent_on, modified_on, type;
        // a reordered projection would shift every value.
        int i = -1;

        Long id = cursor.getLong(++i);
        Long version = cursor.getLong(++i);
        Long roomId = cursor.getLong(++i);
        // Checking isNull first keeps a missing room message id as null rather than a number.
        Long roomMessageId = cursor.isNull(++i) ? null : cursor.getLong(i);
        Long senderId = cursor.getLong(++i);

        int stickyInteger = cursor.getInt(++i);
        // Any nonzero stored value reads back as true.
        Boolean sticky = stickyInteger == 0 ? Boolean.FALSE : Boolean.TRUE;

        String statusString = cursor.getString(++i);
        // valueOf throws IllegalArgumentException when the stored text matches no constant; the
        // same holds for type below.
        MessageDatabaseObject.Status status = MessageDatabaseObject.Status.valueOf(statusString);

        Date sentOn = new Date(cursor.getLong(++i));
        Date modifiedOn = new Date(cursor.getLong(++i));

        String typeString = cursor.getString(++i);
        MessageDatabaseObject.Type type = MessageDatabaseObject.Type.valueOf(typeString);

        return new MessageDatabaseObject(id,
                version,
                roomId, roomMessageId, senderId,
                sticky,
                status,
                sentOn, modifiedOn,
                type);
    }

    /**
     * All of the room's messages, with no offset and no count.
     */
    public List<MessageDatabaseObject> get(RoomDatabaseObject roomDatabaseObject) {
        final MessageDatabaseObject offsetMessageDatabaseObject = null;
        final Integer count = null;

        return get(
                roomDatabaseObject,
                offsetMessageDatabaseObject,
                count);
    }

    /**
     * The room's newest count messages, returned oldest first.
     */
    public List<MessageDatabaseObject> get(
            RoomDatabaseObject roomDatabaseObject,
            int count) {
        final MessageDatabaseObject offsetMessageDatabaseObject = null;

        return get(
                roomDatabaseObject,
                offsetMessageDatabaseObject,
                Integer.valueOf(count));
    }

    /**
     * All of the room's messages sent at or before the offset message, without the offset message
     * itself.
     */
    public List<MessageDatabaseObject> get(
            RoomDatabaseObject roomDatabaseObject,
            MessageDatabaseObject offsetMessageDatabaseObject) {
        final Integer count = null;

        return get(
                roomDatabaseObject,
                offsetMessageDatabaseObject,
                count);
    }

    /**
     * Up to count of the newest messages at or before the offset, returned oldest first.
     */
    public List<MessageDatabaseObject> get(
            RoomDatabaseObject roomDatabaseObject,
            MessageDatabaseObject offsetMessageDatabaseObject,
            int count) {

        return get(
                roomDatabaseObject,
                offsetMessageDatabaseObject,
                Integer.valueOf(count));
    }

    /**
     * A null offset or a null count switches that part of the query off.
     */
    private List<MessageDatabaseObject> get(
            RoomDatabaseObject roomDatabaseObject,
            MessageDatabaseObject offsetMessageDatabaseObject,
            Integer count) {
        long roomId = roomDatabaseObject.getId();

        String selection = "room_id = ?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(roomId));

        // Keeps rows whose sent_on is at or before the offset's time and drops the offset message
        // by its room message id, so paging back from the oldest shown message returns earlier
        // ones plus any that share its timestamp. Under SQL rules, rows with a NULL
        // room_message_id fail the != test, so they are left out whenever an offset is given.
        if (offsetMessageDatabaseObject != null) {
            Date sentOn = offsetMessageDatabaseObject.getSentOn();
            long sentOnInMilliseconds = sentOn.getTime();
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "sent_on <= ?");
            selectionArgs.add(String.valueOf(sentOnInMilliseconds));

            Long roomMessageId = offsetMessageDatabaseObject.getRoomMessageId();
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id != ?");
            selectionArgs.add(String.valueOf(roomMessageId));
        }

        List<MessageDatabaseObject> messageDatabaseObjects;
        // Without a count no order is requested, so rows come back in whatever order the base get
        // yields.
        if (count == null) {
            messageDatabaseObjects = get(selection, selectionArgs);
        } else {
            // Take the newest messages, then return them oldest first
            List<Pair<String, Order>> orderBys = new ArrayList<>();
            // Example: for sent_on values 1 to 5 and a count of 2, the descending query returns 5
            // and 4, and the reversal yields 4, 5.
            Pair<String, Order> orderBy = new Pair<>("sent_on", Order.DESCENDING);
            orderBys.add(orderBy);

            messageDatabaseObjects = get(selection, selectionArgs,
                    orderBys, count.intValue());

            Collections.reverse(messageDatabaseObjects);
        }

        return messageDatabaseObjects;
    }

    /**
     * Returns the first matching row, or null when none match; a null roomMessageId matches only
     * rows stored with NULL.
     */
    public MessageDatabaseObject get(long roomId, Long roomMessageId) {
        String selection = "room_id = ?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(roomId));
        if (roomMessageId == null) {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id IS NULL");
        } else {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id = ?");
            selectionArgs.add(String.valueOf(roomMessageId));
        }

        List<MessageDatabaseObject> messageDatabaseObjects = get(selection, selectionArgs);

        final MessageDatabaseObject messageDatabaseObject;
        if (messageDatabaseObjects.isEmpty()) {
            messageDatabaseObject = null;
        } else {
            messageDatabaseObject = messageDatabaseObjects.get(0);
        }

        return messageDatabaseObject;
    }

    @Override
    protected Contract getContract() {
        return FranklySdkContentProvider.MESSAGE_CONTRACT;
    }

    /**
     * Counts every message row in the room, whether or not it has a room message id.
     */
    public int getCount(RoomDatabaseObject roomDatabaseObject) {
        final long roomId = roomDatabaseObject.getId();
        final List<String> selectionArgs = Collections.singletonList(String.valueOf(roomId));

        return getCount("room_id = ?", selectionArgs);
    }

    @Override
    protected IdWrapper getId(MessageDatabaseObject messageDatabaseObject) {
        // The base class gets the pair of room id and room message id as the message's identity,
        // not the _id column.
        final Long roomId = messageDatabaseObject.getRoomId();
        final Long roomMessageId = messageDatabaseObject.getRoomMessageId();

        return new MessageIdWrapper(roomId, roomMessageId);
    }

    /**
     * Matches status against UNREAD's toString text, the same form that generateContentValues
     * writes.
     */
    public int getUnreadMessageCount(RoomDatabaseObject roomDatabaseObject) {
        final List<String> selectionArgs = new ArrayList<>();

        final Long roomDatabaseObjectId = roomDatabaseObject.getId();
        selectionArgs.add(roomDatabaseObjectId.toString());

        selectionArgs.add(MessageDatabaseObject.Status.UNREAD.toString());

        return getCount(
                "room_id = ? AND status_string = ?",
                selectionArgs);
    }

    public void replace(List<MessageDatabaseObject> replacementObjects,
                        RoomDatabaseObject roomDatabaseObject) throws StorageModificationException {
        // Rows in the room with a NULL room message id fall outside the selection and are left
        // alone; a StorageModificationException from the base replace passes to the caller.
        final long roomId = roomDatabaseObject.getId();
        final List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(roomId));

        // Replaces all of the room's messages that have a room message id
        replace(replacementObjects,
                "room_id = ? AND room_message_id IS NOT NULL",
                selectionArgs);
    }
    //endregion
}
