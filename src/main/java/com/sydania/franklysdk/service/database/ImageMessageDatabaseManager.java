/*
 * Stores image message records through the SDK content provider and identifies each one by its
 * room id and room message id instead of its _id. Deletes, lookups and replace all build a
 * selection on room_id and room_message_id, and they switch to IS NULL when a message has no room
 * message id. Rows are written as five columns and read back by position in the same order. It is
 * a lazily created singleton that shares the base manager's provider authority.
 */
package com.sydania.franklysdk.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.database.DatabaseUtilsCompat;

import com.sydania.franklysdk.contentprovider.FranklySdkContentProvider;
import com.sydania.franklysdk.service.database.model.ImageMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.id.MessageIdWrapper;
import com.dortatra.databaselibrary.contentprovider.StorageModificationException;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;
import com.dortatra.databaselibrary.model.id.IdWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageMessageDatabaseManager extends DatabaseManager<ImageMessageDatabaseObject> {

    private static ImageMessageDatabaseManager IMAGE_MESSAGE_DATABASE_MANAGER = null;

    public static synchronized ImageMessageDatabaseManager getInstance(final Context context) {
        if (IMAGE_MESSAGE_DATABASE_MANAGER == null) {
            IMAGE_MESSAGE_DATABASE_MANAGER = new ImageMessageDatabaseManager(context);
        }
        return IMAGE_MESSAGE_DATABASE_MANAGER;
    }

    private ImageMessageDatabaseManager(final Context context) {
        super(context);
    }

    /**
     * Deletes by the room and room message id pair, not by _id, and returns the count from the
     * inherited delete. For example, room 7 with room message id 12 gives "room_id = ? AND
     * room_message_id = ?" with the arguments 7 and 12.
     */
    @Override
    public int delete(final ImageMessageDatabaseObject imageMessageDatabaseObject) {
        final List<String> whereArgs = new ArrayList<String>();
        final long roomId = imageMessageDatabaseObject.getRoomId();
        whereArgs.add(String.valueOf(roomId));
        // A null room message id needs IS NULL, because an equality test never matches NULL.
        final Long roomMessageId = imageMessageDatabaseObject.getRoomMessageId();
        if (roomMessageId != null) {
            whereArgs.add(String.valueOf(roomMessageId));
        }
        return delete("room_id = ? AND "
                + (roomMessageId == null ? "room_message_id IS NULL" : "room_message_id = ?"), whereArgs);
    }

    /**
     * Removes every image message row of the room, whether or not the row has a room message id.
     */
    public int delete(final RoomDatabaseObject roomDatabaseObject) {
        final long roomId = roomDatabaseObject.getId();
        final List<String> whereArgs = Collections.singletonList(String.valueOf(roomId));
        return delete("room_id = ?", whereArgs);
    }

    @Override
    protected ContentValues generateContentValues(final ImageMessageDatabaseObject imageMessageDatabaseObject) {
        final ContentValues contentValues = new ContentValues();

        contentValues.put("_id", imageMessageDatabaseObject.getId());

        contentValues.put("version", imageMessageDatabaseObject.getVersion());
        contentValues.put("room_id", imageMessageDatabaseObject.getRoomId());
        // A null room message id is stored as SQL NULL, which get(Cursor) and the IS NULL
        // selections rely on.
        contentValues.put("room_message_id", imageMessageDatabaseObject.getRoomMessageId());
        contentValues.put("image_url_string", imageMessageDatabaseObject.getImageUrlString());

        return contentValues;
    }

    @Override
    protected ImageMessageDatabaseObject get(final Cursor cursor) {
        // Reads by position in this order: _id, version, room_id, room_message_id,
        // image_url_string.
        int partCounter = -1;

        final long id = cursor.getLong(++partCounter);
        final long version = cursor.getLong(++partCounter);
        final long roomId = cursor.getLong(++partCounter);
        // isNull advances the index and getLong reuses it, so both read column 3; the check keeps
        // a NULL id as null instead of reading it as a number.
        final Long roomMessageId = cursor.isNull(++partCounter) ? null : cursor.getLong(partCounter);
        final String imageUrlString = cursor.getString(++partCounter);

        return new ImageMessageDatabaseObject(id, version, roomId, roomMessageId, imageUrlString);
    }

    /**
     * Returns the first row matching the room and room message id, or null. concatenateWhere wraps
     * each part in parentheses, for example "(room_id = ?) AND (room_message_id IS NULL)", with
     * only the room id as an argument.
     */
    public ImageMessageDatabaseObject get(final long roomId, final Long roomMessageId) {
        String selection = "room_id = ?";
        final List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(roomId));
        if (roomMessageId == null) {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id IS NULL");
        } else {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id = ?");
            selectionArgs.add(String.valueOf(roomMessageId));
        }
        final List<ImageMessageDatabaseObject> imageMessageDatabaseObjects = get(selection, selectionArgs);
        final ImageMessageDatabaseObject imageMessageDatabaseObject;
        if (imageMessageDatabaseObjects.isEmpty()) {
            imageMessageDatabaseObject = null;
        } else {
            imageMessageDatabaseObject = imageMessageDatabaseObjects.get(0);
        }
        return imageMessageDatabaseObject;
    }

    /**
     * An empty id list selects the room's rows that have no room message id, not zero rows;
     * otherwise it selects only the rows whose id is in the list.
     */
    public List<ImageMessageDatabaseObject> get(final long roomId, final List<Long> roomMessageIds) {
        String selection = "room_id = ?";
        final List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(roomId));
        if (roomMessageIds.isEmpty()) {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id IS NULL");
        } else {
            // The "(?)" here is only a marker for the replace below and is never bound, so
            // selectionArgs keeps just the room id.
            String roomMessageIdSelection = "room_message_id IN (?)";

            // The numeric ids are written into the IN list directly
            final StringBuilder roomMessageIdsString = new StringBuilder();
            roomMessageIdsString.append("(");
            for (final Long roomMessageId : roomMessageIds) {
                roomMessageIdsString.append(roomMessageId.longValue());
                roomMessageIdsString.append(',');
            }
            // The list is non-empty in this branch, so the last character is always a trailing
            // comma: ids 4 and 9 build "(4,9," and then "(4,9)", giving "room_message_id IN
            // (4,9)".
            roomMessageIdsString.deleteCharAt(roomMessageIdsString.length() - 1);
            roomMessageIdsString.append(")");

            roomMessageIdSelection = roomMessageIdSelection.replace("(?)", roomMessageIdsString);
            selection = DatabaseUtilsCompat.concatenateWhere(selection, roomMessageIdSelection);
        }
        return get(selection, selectionArgs);
    }

    @Override
    protected Contract getContract() {
        return FranklySdkContentProvider.IMAGE_MESSAGE_CONTRACT;
    }

    /**
     * The identity for this type is the pair of room id and room message id, matching the delete
     * and lookup selections.
     */
    @Override
    protected IdWrapper getId(final ImageMessageDatabaseObject imageMessageDatabaseObject) {
        final Long roomId = imageMessageDatabaseObject.getRoomId();
        final Long roomMessageId = imageMessageDatabaseObject.getRoomMessageId();
        return new MessageIdWrapper(roomId, roomMessageId);
    }

    /**
     * Gives the inherited replace a selection limited to this room's rows that have a room message
     * id; rows in the room with a NULL room message id fall outside it. Storage errors propagate
     * as StorageModificationException.
     */
    public void replace(final List<ImageMessageDatabaseObject> replacementObjects, final RoomDatabaseObject roomDatabaseObject) throws StorageModificationException {
        final long roomId = roomDatabaseObject.getId();
        final List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(roomId));
        replace(replacementObjects, "room_id = ? AND room_message_id IS NOT NULL", selectionArgs);
    }

}
