/*
 * Stores sticker messages through the selection-based operations of DatabaseManager, keyed like
 * chat messages by room id plus a nullable room message id. generateContentValues and get(Cursor)
 * map the six columns in one fixed order, and getId supplies the composite key. The single-message
 * delete and get switch to IS NULL when the room message id is null. The list lookup writes the
 * requested ids straight into an IN clause instead of binding them as arguments.
 */
package com.sydania.franklysdk.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.database.DatabaseUtilsCompat;

import com.sydania.franklysdk.contentprovider.FranklySdkContentProvider;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.StickerMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.id.MessageIdWrapper;
import com.dortatra.databaselibrary.contentprovider.StorageModificationException;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;
import com.dortatra.databaselibrary.model.id.IdWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the storage of sticker messages in the underlying storage schema.
 * <p/>
 * Singleton.
 */
public class StickerMessageDatabaseManager extends DatabaseManager<StickerMessageDatabaseObject> {

    //region Fields
    private static StickerMessageDatabaseManager STICKER_MESSAGE_DATABASE_MANAGER = null;
    //endregion

    //region Singleton
    public static synchronized StickerMessageDatabaseManager getInstance(Context context) {
        // The same lazy singleton: synchronized creation on the first call, with later contexts
        // ignored.
        if (STICKER_MESSAGE_DATABASE_MANAGER == null) {
            STICKER_MESSAGE_DATABASE_MANAGER = new StickerMessageDatabaseManager(context);
        }
        return STICKER_MESSAGE_DATABASE_MANAGER;
    }

    private StickerMessageDatabaseManager(Context context) {
        super(context);
    }
    //endregion

    //region Methods

    public int delete(RoomDatabaseObject roomDatabaseObject) {
        // Removes every sticker row in the room, whatever its room message id.
        final long roomId = roomDatabaseObject.getId();
        final List<String> whereArgs = Collections.singletonList(String.valueOf(roomId));

        return delete("room_id = ?", whereArgs);
    }

    @Override
    public int delete(StickerMessageDatabaseObject stickerMessageDatabaseObject) {
        // Arguments follow the clauses: for room 9 and room message id 31, the selection is
        // "room_id = ? AND room_message_id = ?" with arguments ["9", "31"].
        List<String> whereArgs = new ArrayList<>();

        long roomId = stickerMessageDatabaseObject.getRoomId();
        whereArgs.add(String.valueOf(roomId));

        // A null room message id needs IS NULL, because an equality test never matches NULL.
        Long roomMessageId = stickerMessageDatabaseObject.getRoomMessageId();
        if (roomMessageId != null) {
            whereArgs.add(String.valueOf(roomMessageId));
        }

        return delete("room_id = ? AND " +
                (roomMessageId == null ? "room_message_id IS NULL" : "room_message_id = ?"), whereArgs);
    }

    @Override
    protected ContentValues generateContentValues(StickerMessageDatabaseObject
                                                          stickerMessageDatabaseObject) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", stickerMessageDatabaseObject.getId());
        contentValues.put("version", stickerMessageDatabaseObject
                .getVersion());
        contentValues.put("room_id", stickerMessageDatabaseObject.getRoomId());
        contentValues.put("room_message_id",
                stickerMessageDatabaseObject.getRoomMessageId());
        contentValues.put("image_url_string",
                stickerMessageDatabaseObject.getImageUrlString());
        contentValues.put("sticker_name",
                stickerMessageDatabaseObject.getStickerName());

        return contentValues;
    }

    @Override
    protected StickerMessageDatabaseObject get(Cursor cursor) {
        // Columns are read by position in the order _id, version, room_id, room_message_id,
        // image_url_string, sticker_name; the projection must keep this order.
        int i = -1;

        long id = cursor.getLong(++i);
        long version = cursor.getLong(++i);
        long roomId = cursor.getLong(++i);
        // Checking isNull first keeps a missing room message id as null.
        Long roomMessageId = cursor.isNull(++i) ? null : cursor.getLong(i);
        String imageUrlString = cursor.getString(++i);
        String stickerName = cursor.getString(++i);

        return new StickerMessageDatabaseObject(id,
                version,
                roomId, roomMessageId, imageUrlString,
                stickerName);
    }

    /**
     * Returns the first matching sticker, or null; with a null roomMessageId it only looks at rows
     * whose column is NULL.
     */
    public StickerMessageDatabaseObject get(long roomId, Long roomMessageId) {
        String selection = "room_id = ?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(roomId));
        if (roomMessageId == null) {
            selection = DatabaseUtilsCompat.concatenateWhere(selection,
                    "room_message_id IS NULL");
        } else {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id = ?");
            selectionArgs.add(String.valueOf(roomMessageId));
        }

        List<StickerMessageDatabaseObject> stickerMessageDatabaseObjects = get(selection, selectionArgs);

        final StickerMessageDatabaseObject stickerMessageDatabaseObject;
        if (stickerMessageDatabaseObjects.isEmpty()) {
            stickerMessageDatabaseObject = null;
        } else {
            stickerMessageDatabaseObject = stickerMessageDatabaseObjects.get(0);
        }

        return stickerMessageDatabaseObject;
    }

    /**
     * Returns Sticker Messages with the given roomId, and whose roomMessageId is an element of roomMessageIds.
     * If roomMessageIds is empty, returns those without a roomMessageId.
     *
     * @return a list of messages. May be empty.
     */
    public List<StickerMessageDatabaseObject> get(long roomId, List<Long> roomMessageIds) {
        String selection = "room_id = ?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(roomId));
        if (roomMessageIds.isEmpty()) {
            selection = DatabaseUtilsCompat.concatenateWhere(selection,
                    "room_message_id IS NULL");
        } else {
            // The ids are written into the SQL text as decimal numbers, replacing the "(?)"
            // placeholder, so the room id is the only bound argument. For ids 3 and 7 the builder
            // holds "(3,7," until the trailing comma is cut, which gives "room_message_id IN
            // (3,7)". A null element throws NullPointerException at longValue.
            String roomMessageIdSelection = "room_message_id IN (?)";
            StringBuilder roomMessageIdsString = new StringBuilder();
            roomMessageIdsString.append("(");
            for (Long roomMessageId : roomMessageIds) {
                roomMessageIdsString.append(roomMessageId.longValue());
                roomMessageIdsString.append(',');
            }
            // Remove last comma
            roomMessageIdsString.deleteCharAt(roomMessageIdsString.length() - 1);
            roomMessageIdsString.append(")");
            roomMessageIdSelection = roomMessageIdSelection.replace("(?)", roomMessageIdsString);
            selection = DatabaseUtilsCompat.concatenateWhere(selection, roomMessageIdSelection);
        }

        return get(selection, selectionArgs);
    }

    @Override
    protected Contract getContract() {
        return FranklySdkContentProvider.STICKER_MESSAGE_CONTRACT;
    }

    @Override
    protected IdWrapper getId(StickerMessageDatabaseObject stickerMessageDatabaseObject) {
        final Long roomId = stickerMessageDatabaseObject.getRoomId();
        final Long roomMessageId = stickerMessageDatabaseObject.getRoomMessageId();

        return new MessageIdWrapper(roomId, roomMessageId);
    }

    public void replace(List<StickerMessageDatabaseObject> replacementObjects,
                        RoomDatabaseObject roomDatabaseObject) throws StorageModificationException {
        // The selection limits the replacement to the room's rows that have a room message id, so
        // rows with NULL are left alone; a StorageModificationException from the base replace
        // reaches the caller.
        final long roomId = roomDatabaseObject.getId();
        final List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(roomId));

        replace(replacementObjects,
                "room_id = ? AND room_message_id IS NOT NULL",
                selectionArgs);
    }

    //endregion
}
